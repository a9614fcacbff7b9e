-- Stand-in data for two user databases of the Sybase server (see 1-master.sql): sales and hr, each
-- with its users, groups and aliases.
CREATE SCHEMA sales;
CREATE TABLE sales.sysusers (suid INT NOT NULL, uid INT PRIMARY KEY, gid INT NOT NULL, name VARCHAR(30) NOT NULL UNIQUE, environ VARCHAR(255));
CREATE TABLE sales.sysalternates (suid INT PRIMARY KEY, altsuid INT NOT NULL);
CREATE TABLE sales.sysroles (id INT NOT NULL, lrid INT NOT NULL, type SMALLINT, status SMALLINT);
INSERT INTO sales.sysusers (suid, uid, gid, name) VALUES
    (-2, 0, 0, 'public'), (-2, 16390, 16390, 'sales_staff'), (-2, 16391, 16391, 'sales_mgr'),
    (1, 1, 0, 'dbo'), (3, 3, 16390, 'alice'), (4, 4, 0, 'bob'), (6, 5, 16390, 'dave');

CREATE SCHEMA hr;
CREATE TABLE hr.sysusers (suid INT NOT NULL, uid INT PRIMARY KEY, gid INT NOT NULL, name VARCHAR(30) NOT NULL UNIQUE, environ VARCHAR(255));
CREATE TABLE hr.sysalternates (suid INT PRIMARY KEY, altsuid INT NOT NULL);
CREATE TABLE hr.sysroles (id INT NOT NULL, lrid INT NOT NULL, type SMALLINT, status SMALLINT);
INSERT INTO hr.sysusers (suid, uid, gid, name) VALUES
    (-2, 0, 0, 'public'), (-2, 16390, 16390, 'hr_admins'),
    (1, 1, 0, 'dbo'), (5, 3, 16390, 'carol'), (6, 4, 0, 'dave');
-- bob works in hr as the database owner (an alias of sa)
INSERT INTO hr.sysalternates VALUES (4, 1);
