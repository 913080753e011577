CREATE TABLE user_record_log (time varchar(20), data text);
