CREATE TABLE book_record (t_uid varchar(50), book_id INT, level_id INT, expire_time varchar(50));
CREATE TABLE client_version (local_version varchar(20));
CREATE TABLE client_version_temp (dir_path varchar(200));
CREATE TABLE group_ranking_record (class_id varchar(50), record_info varchar(1500), online_time varchar(10), create_time varchar(50));
CREATE TABLE download_record (id varchar(50), download_info varchar(500), progress INT, uid varchar(50), lesson_id INT);
