-- The catalog views of one database's sys schema that the SQL Server connectors read, as plain
-- tables (sysusers, SQL Server's compatibility view, is a view here too). targets.mssql.MSSQLDatabase
-- runs this in the H2 schema "<database>.sys" of each row of "master.sys".databases, then the
-- database's rows from db-<database>.sql.
CREATE TABLE database_principals (name VARCHAR(128) NOT NULL UNIQUE, principal_id INT PRIMARY KEY,
    type CHAR(1) NOT NULL, type_desc VARCHAR(60) NOT NULL, default_schema_name VARCHAR(128),
    create_date TIMESTAMP, modify_date TIMESTAMP, owning_principal_id INT, sid VARBINARY(85),
    is_fixed_role TINYINT DEFAULT 0, authentication_type_desc VARCHAR(60));

CREATE TABLE database_role_members (role_principal_id INT NOT NULL REFERENCES database_principals (principal_id) ON DELETE CASCADE,
    member_principal_id INT NOT NULL REFERENCES database_principals (principal_id) ON DELETE CASCADE,
    PRIMARY KEY (role_principal_id, member_principal_id));

CREATE VIEW sysusers AS SELECT principal_id AS uid, name, sid, create_date AS createdate, modify_date AS updatedate,
    CASE WHEN type IN ('S', 'U', 'G') THEN 1 ELSE 0 END AS hasdbaccess,
    CASE WHEN type = 'R' THEN 1 ELSE 0 END AS issqlrole, CASE WHEN type = 'A' THEN 1 ELSE 0 END AS isapprole,
    CASE WHEN type = 'S' THEN 1 ELSE 0 END AS issqluser, CASE WHEN type IN ('U', 'G') THEN 1 ELSE 0 END AS isntuser,
    CASE WHEN type IN ('S', 'U', 'G') AND sid IS NOT NULL THEN 1 ELSE 0 END AS islogin
    FROM database_principals;
