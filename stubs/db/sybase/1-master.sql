-- Stand-in for a Sybase server's master database as read by branobex.connector.SybaseDirectConnector:
-- the system tables in their plainest form, with Sybase's column names. Each Sybase database is an H2
-- schema (master, sales, hr). Passwords are kept as SHA-256 hashes. The system procedures and the
-- statements H2 can't parse (sp_addlogin, sp_locklogin, GRANT ROLE, DROP LOGIN, use ...) are carried
-- out on these tables by targets.sybase.SybaseDriver. Loaded by targets.sybase.SybaseServer.
CREATE SCHEMA master;

CREATE TABLE master.sysdatabases (
    name VARCHAR(30) PRIMARY KEY,
    dbid SMALLINT NOT NULL,
    suid INT NOT NULL,
    status SMALLINT DEFAULT 0 NOT NULL,
    status2 SMALLINT DEFAULT 0 NOT NULL,
    crdate TIMESTAMP NOT NULL
);

-- status: 2 locked, 4 password expired. lockreason: 0 locked by an administrator, 2 failed logins.
-- passwdexp is the login's password expiration interval in days (0: none); the real server keeps it
-- elsewhere, the stand-in keeps it here.
CREATE TABLE master.syslogins (
    suid INT PRIMARY KEY,
    status SMALLINT DEFAULT 0 NOT NULL,
    dbname VARCHAR(30) DEFAULT 'master' NOT NULL,
    name VARCHAR(30) NOT NULL UNIQUE,
    password VARBINARY(32),
    language VARCHAR(30),
    pwdate TIMESTAMP,
    fullname VARCHAR(30),
    lastlogindate TIMESTAMP,
    crdate TIMESTAMP NOT NULL,
    locksuid INT,
    lockreason INT,
    lockdate TIMESTAMP,
    passwdexp SMALLINT DEFAULT 0 NOT NULL
);

CREATE TABLE master.syssrvroles (
    srid INT PRIMARY KEY,
    status SMALLINT DEFAULT 0 NOT NULL,
    name VARCHAR(30) NOT NULL UNIQUE,
    password VARBINARY(32),
    pwdate TIMESTAMP
);

-- Server roles granted to logins.
CREATE TABLE master.sysloginroles (
    suid INT NOT NULL REFERENCES master.syslogins (suid) ON DELETE CASCADE,
    srid INT NOT NULL REFERENCES master.syssrvroles (srid) ON DELETE CASCADE,
    status SMALLINT DEFAULT 1 NOT NULL,
    PRIMARY KEY (suid, srid)
);

-- The stand-in's own: roles granted to roles (role srid is contained in role grantee_srid).
CREATE TABLE master.sysrolegrants (
    grantee_srid INT NOT NULL REFERENCES master.syssrvroles (srid) ON DELETE CASCADE,
    srid INT NOT NULL REFERENCES master.syssrvroles (srid) ON DELETE CASCADE,
    PRIMARY KEY (grantee_srid, srid)
);

CREATE TABLE master.syslanguages (
    langid SMALLINT PRIMARY KEY,
    name VARCHAR(30) NOT NULL UNIQUE,
    alias VARCHAR(30)
);

-- The stand-in's own: the server's password policy (sp_passwordpolicy, sp_displaylogin, sp_addlogin)
-- and the configuration sp_monitorconfig reports.
CREATE TABLE master.syspasswordpolicy (
    policy_option VARCHAR(40) PRIMARY KEY,
    curr_value INT NOT NULL
);

CREATE TABLE master.sysmonitorconfig (
    option_name VARCHAR(40) PRIMARY KEY,
    config_value INT NOT NULL,
    num_free INT,
    num_active INT
);

-- Every database, master too, has these: users (uid <> gid) and groups (uid = gid: public is 0,
-- others from 16384), aliases (login suid used as the database user of altsuid), local roles.
CREATE TABLE master.sysusers (suid INT NOT NULL, uid INT PRIMARY KEY, gid INT NOT NULL, name VARCHAR(30) NOT NULL UNIQUE, environ VARCHAR(255));
CREATE TABLE master.sysalternates (suid INT PRIMARY KEY, altsuid INT NOT NULL);
CREATE TABLE master.sysroles (id INT NOT NULL, lrid INT NOT NULL, type SMALLINT, status SMALLINT);

INSERT INTO master.syspasswordpolicy VALUES ('expire login', 0), ('minimum password length', 6);

INSERT INTO master.sysmonitorconfig VALUES
    ('number of open databases', 12, NULL, NULL),
    ('number of open objects', 500, NULL, NULL),
    ('aux scan descriptors', 256, 256, 0);

INSERT INTO master.syslanguages VALUES (1, 'french', 'French'), (2, 'german', 'German');

INSERT INTO master.syssrvroles (srid, name) VALUES
    (0, 'sa_role'), (1, 'sso_role'), (2, 'oper_role'), (3, 'sybase_ts_role'), (5, 'replication_role');
INSERT INTO master.syssrvroles (srid, name, pwdate) VALUES
    (40, 'app_reader', TIMESTAMP '2024-03-01 09:00:00'),
    (41, 'app_writer', TIMESTAMP '2024-03-01 09:05:00'),
    (42, 'auditor', TIMESTAMP '2024-03-01 09:10:00'),
    (43, 'legacy_role', TIMESTAMP '2023-06-01 12:00:00');
INSERT INTO master.sysrolegrants VALUES (41, 40), (42, 40);

INSERT INTO master.syslogins (suid, status, dbname, name, password, language, pwdate, fullname, crdate,
        locksuid, lockreason, lockdate, passwdexp) VALUES
    (1, 0, 'master', 'sa', HASH('SHA-256', STRINGTOUTF8('Sybase-sa-1')), NULL,
        TIMESTAMP '2024-01-02 08:00:00', NULL, TIMESTAMP '2024-01-02 08:00:00', NULL, NULL, NULL, 0),
    (2, 0, 'master', 'probe', HASH('SHA-256', STRINGTOUTF8('Probe-pass-1')), NULL,
        TIMESTAMP '2024-01-05 08:00:00', 'Monitoring probe', TIMESTAMP '2024-01-05 08:00:00', NULL, NULL, NULL, 0),
    (3, 0, 'sales', 'alice', HASH('SHA-256', STRINGTOUTF8('Alice-pass-1')), NULL,
        TIMESTAMP '2024-02-01 09:00:00', 'Alice Archer', TIMESTAMP '2024-02-01 09:00:00', NULL, NULL, NULL, 0),
    (4, 2, 'sales', 'bob', HASH('SHA-256', STRINGTOUTF8('Bob-pass-1')), NULL,
        TIMESTAMP '2024-02-01 09:10:00', 'Bob Baker', TIMESTAMP '2024-02-01 09:10:00', 1, 0, TIMESTAMP '2024-04-01 10:00:00', 0),
    (5, 0, 'hr', 'carol', HASH('SHA-256', STRINGTOUTF8('Carol-pass-1')), 'french',
        TIMESTAMP '2024-02-02 11:00:00', 'Carol Chen', TIMESTAMP '2024-02-02 11:00:00', NULL, NULL, NULL, 90),
    (6, 2, 'sales', 'dave', HASH('SHA-256', STRINGTOUTF8('Dave-pass-1')), NULL,
        TIMESTAMP '2024-02-03 12:00:00', 'Dave Dunn', TIMESTAMP '2024-02-03 12:00:00', 6, 2, TIMESTAMP '2024-04-02 07:30:00', 0);

INSERT INTO master.sysloginroles (suid, srid) VALUES (1, 0), (1, 1), (1, 2), (3, 40), (4, 41), (5, 42);

INSERT INTO master.sysdatabases (name, dbid, suid, crdate) VALUES
    ('master', 1, 1, TIMESTAMP '2024-01-02 08:00:00'),
    ('sales', 4, 1, TIMESTAMP '2024-01-03 08:00:00'),
    ('hr', 5, 1, TIMESTAMP '2024-01-03 08:10:00');

INSERT INTO master.sysusers (suid, uid, gid, name) VALUES (-2, 0, 0, 'public'), (1, 1, 0, 'dbo'), (2, 3, 0, 'probe');
