-- The server-level catalog of the SQL Server stand-in (targets.mssql.MSSQLDatabase): the views of
-- master's sys schema that the SQL Server connectors read, as plain tables in the H2 schema
-- "master.sys", with SQL Server's names and column types. A login's password sits in
-- sql_logins.password_hash as the SHA-256 of its text.
CREATE SCHEMA "master.sys";
SET SCHEMA "master.sys";

CREATE TABLE servers (server_id INT PRIMARY KEY, name VARCHAR(128) NOT NULL, product VARCHAR(128),
    is_linked TINYINT DEFAULT 0);
INSERT INTO servers VALUES (0, 'SQLSRV01', 'SQL Server', 0);

CREATE TABLE databases (name VARCHAR(128) NOT NULL UNIQUE, database_id INT PRIMARY KEY, owner_sid VARBINARY(85),
    create_date TIMESTAMP, state TINYINT DEFAULT 0, state_desc VARCHAR(60) DEFAULT 'ONLINE');
INSERT INTO databases VALUES
    ('master', 1, X'01', TIMESTAMP '2003-04-08 09:13:36', 0, 'ONLINE'),
    ('Payroll', 5, X'01', TIMESTAMP '2023-02-01 08:00:00', 0, 'ONLINE'),
    ('Sales', 6, X'01', TIMESTAMP '2023-02-01 08:05:00', 0, 'ONLINE');

CREATE TABLE server_principals (name VARCHAR(128) NOT NULL UNIQUE, principal_id INT PRIMARY KEY,
    sid VARBINARY(85) UNIQUE, type CHAR(1) NOT NULL, type_desc VARCHAR(60) NOT NULL, is_disabled TINYINT DEFAULT 0,
    create_date TIMESTAMP, modify_date TIMESTAMP, default_database_name VARCHAR(128),
    default_language_name VARCHAR(128), credential_id INT, owning_principal_id INT, is_fixed_role TINYINT DEFAULT 0);
INSERT INTO server_principals VALUES
    ('sa', 1, X'01', 'S', 'SQL_LOGIN', 0, TIMESTAMP '2003-04-08 09:10:35', TIMESTAMP '2023-01-10 10:00:00', 'master', 'us_english', NULL, NULL, 0),
    ('public', 2, X'02', 'R', 'SERVER_ROLE', 0, TIMESTAMP '2009-04-13 12:59:06', TIMESTAMP '2009-04-13 12:59:06', NULL, NULL, NULL, 1, 0),
    ('sysadmin', 3, X'03', 'R', 'SERVER_ROLE', 0, TIMESTAMP '2009-04-13 12:59:06', TIMESTAMP '2009-04-13 12:59:06', NULL, NULL, NULL, 1, 1),
    ('securityadmin', 4, X'04', 'R', 'SERVER_ROLE', 0, TIMESTAMP '2009-04-13 12:59:06', TIMESTAMP '2009-04-13 12:59:06', NULL, NULL, NULL, 1, 1),
    ('serveradmin', 5, X'05', 'R', 'SERVER_ROLE', 0, TIMESTAMP '2009-04-13 12:59:06', TIMESTAMP '2009-04-13 12:59:06', NULL, NULL, NULL, 1, 1),
    ('dbcreator', 9, X'09', 'R', 'SERVER_ROLE', 0, TIMESTAMP '2009-04-13 12:59:06', TIMESTAMP '2009-04-13 12:59:06', NULL, NULL, NULL, 1, 1),
    ('auditors', 256, X'0C2F6E3A9B1D4E5F8A7B6C5D4E3F2A10', 'R', 'SERVER_ROLE', 0, TIMESTAMP '2023-02-01 09:00:00', TIMESTAMP '2023-02-01 09:00:00', NULL, NULL, NULL, 1, 0),
    ('alice', 259, X'5A1B2C3D4E5F60718293A4B5C6D7E8F9', 'S', 'SQL_LOGIN', 0, TIMESTAMP '2023-02-02 10:00:00', TIMESTAMP '2023-02-02 10:00:00', 'Payroll', 'us_english', NULL, NULL, 0),
    ('bob', 260, X'6B2C3D4E5F60718293A4B5C6D7E8F90A', 'S', 'SQL_LOGIN', 0, TIMESTAMP '2023-02-02 10:05:00', TIMESTAMP '2023-03-15 16:20:00', 'Sales', 'us_english', NULL, NULL, 0),
    ('CORP\carol', 261, X'010500000000000515000000A1B2C3D4E5F60718293A4B5C5F040000', 'U', 'WINDOWS_LOGIN', 0, TIMESTAMP '2023-02-03 11:00:00', TIMESTAMP '2023-02-03 11:00:00', 'master', 'us_english', NULL, NULL, 0),
    ('dave', 262, X'7C3D4E5F60718293A4B5C6D7E8F90A1B', 'S', 'SQL_LOGIN', 1, TIMESTAMP '2023-02-04 12:00:00', TIMESTAMP '2023-06-30 17:45:00', 'master', 'us_english', NULL, NULL, 0),
    ('svc_report', 263, X'8D4E5F60718293A4B5C6D7E8F90A1B2C', 'S', 'SQL_LOGIN', 0, TIMESTAMP '2023-02-05 13:00:00', TIMESTAMP '2023-02-05 13:00:00', 'Sales', 'us_english', NULL, NULL, 0);

CREATE TABLE sql_logins (name VARCHAR(128) NOT NULL UNIQUE, principal_id INT PRIMARY KEY
    REFERENCES server_principals (principal_id) ON DELETE CASCADE, password_hash VARBINARY(256));
INSERT INTO sql_logins SELECT name, principal_id, HASH('SHA-256', CAST(CASE name WHEN 'sa' THEN 'Sa-pass-1'
    WHEN 'alice' THEN 'Alice-pass-1' WHEN 'bob' THEN 'Bob-pass-1' WHEN 'dave' THEN 'Dave-pass-1'
    ELSE 'Report-pass-1' END AS VARBINARY)) FROM server_principals WHERE type = 'S';

CREATE TABLE server_role_members (role_principal_id INT NOT NULL REFERENCES server_principals (principal_id) ON DELETE CASCADE,
    member_principal_id INT NOT NULL REFERENCES server_principals (principal_id) ON DELETE CASCADE,
    PRIMARY KEY (role_principal_id, member_principal_id));
INSERT INTO server_role_members VALUES (3, 1), (4, 259), (9, 260), (256, 261), (256, 263);
