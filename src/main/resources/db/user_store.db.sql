CREATE TABLE teacher (t_uid varchar(50), t_name varchar(50), t_sex INT, last_select_book INT, last_select_level INT, last_select_lesson INT);
CREATE TABLE class (t_uid varchar(50), class_id varchar(10), class_name varchar(50), last_select_book INT, last_select_level INT, last_select_lesson INT);
CREATE TABLE class_student (class_id varchar(10), s_uid varchar(50), s_name varchar(10), s_sex INT, s_icon varchar(100) default '', new_s_icon varchar(100) default '');
CREATE TABLE book (book_id INT, book_name varchar(50), level_id INT, lesson_id INT, part_id INT, status INT, sort INT);
