-- The database and user that config.yml's defaults name.
CREATE DATABASE IF NOT EXISTS arcartx;
CREATE USER IF NOT EXISTS 'arcartx'@'localhost' IDENTIFIED BY 'arcartx';
CREATE USER IF NOT EXISTS 'arcartx'@'127.0.0.1' IDENTIFIED BY 'arcartx';
GRANT ALL ON arcartx.* TO 'arcartx'@'localhost';
GRANT ALL ON arcartx.* TO 'arcartx'@'127.0.0.1';
