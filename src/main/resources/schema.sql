-- Database, user and tables of the kibubu USSD service (MariaDB); the settings in KigaConnections name them.
CREATE DATABASE IF NOT EXISTS nangaien_users;
CREATE USER IF NOT EXISTS 'kiga'@'localhost' IDENTIFIED BY 'kiga';
GRANT ALL PRIVILEGES ON nangaien_users.* TO 'kiga'@'localhost';

USE nangaien_users;

CREATE TABLE IF NOT EXISTS directdp_users (
    unique_id VARCHAR(100) PRIMARY KEY,
    firstname VARCHAR(50),
    lastname VARCHAR(50),
    phone_no VARCHAR(20),
    registration_location VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS directdp_access (
    unique_id VARCHAR(100),
    u_pin VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS directdp_fdRecords (
    unique_id VARCHAR(100),
    fd_id VARCHAR(20),
    fd_term VARCHAR(10),
    fd_term_def VARCHAR(20),
    fd_purpose VARCHAR(50),
    fd_start_date DATETIME,
    fd_end_date DATETIME,
    fd_balance INT,
    fd_target VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS directdp_deposits (
    unique_id VARCHAR(100),
    fd_id VARCHAR(20),
    deposit_amount INT,
    deposit_medium VARCHAR(50)
);
