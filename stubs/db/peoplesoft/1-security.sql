-- Stand-in for PeopleSoft's security tables (user profiles, roles, role members), as read by the
-- PeopleSoft Direct connector's SQL in stubs/apps/peoplesoft-direct.json and by the sign-on of the
-- component interface stand-in. Passwords are kept in plain text here (the stand-in compares them).
CREATE TABLE PSOPRDEFN (
    OPRID VARCHAR(30) PRIMARY KEY,
    OPRDEFNDESC VARCHAR(30),
    EMPLID VARCHAR(11),
    EMAILID VARCHAR(70),
    OPERPSWD VARCHAR(32),
    ACCTLOCK SMALLINT DEFAULT 0 NOT NULL,
    LASTUPDDTTM TIMESTAMP
);
CREATE TABLE PSROLEDEFN (
    ROLENAME VARCHAR(30) PRIMARY KEY,
    DESCR VARCHAR(30),
    ROLETYPE CHAR(1)
);
CREATE TABLE PSROLEUSER (
    ROLEUSER VARCHAR(30) NOT NULL,
    ROLENAME VARCHAR(30) NOT NULL,
    DYNAMIC_SW CHAR(1) DEFAULT 'N',
    PRIMARY KEY (ROLEUSER, ROLENAME)
);

INSERT INTO PSOPRDEFN (OPRID, OPRDEFNDESC, EMPLID, EMAILID, OPERPSWD, ACCTLOCK, LASTUPDDTTM) VALUES
    ('PSADMIN', 'PeopleSoft Administrator', NULL, 'psadmin@example.com', 'psadmin1', 0, TIMESTAMP '2024-01-02 08:00:00'),
    ('JSMITH', 'John Smith', 'E1001', 'john.smith@example.com', 'smith123', 0, TIMESTAMP '2024-02-03 09:30:00'),
    ('MJONES', 'Mary Jones', 'E1002', 'mary.jones@example.com', 'jones123', 0, TIMESTAMP '2024-03-04 10:15:00'),
    ('KLEE', 'Kim Lee', 'E1003', 'kim.lee@example.com', 'lee12345', 1, TIMESTAMP '2024-04-05 11:45:00'),
    ('TEMPCONS', 'Temporary Contractor', NULL, 'temp@example.com', 'temp1234', 0, TIMESTAMP '2024-05-06 12:00:00');

INSERT INTO PSROLEDEFN (ROLENAME, DESCR, ROLETYPE) VALUES
    ('PeopleSoft User', 'Base access', 'U'),
    ('Employee', 'Employee self service', 'U'),
    ('Manager', 'Manager self service', 'U'),
    ('Security Administrator', 'Maintains user security', 'U');

INSERT INTO PSROLEUSER (ROLEUSER, ROLENAME, DYNAMIC_SW) VALUES
    ('PSADMIN', 'PeopleSoft User', 'N'),
    ('PSADMIN', 'Security Administrator', 'N'),
    ('JSMITH', 'PeopleSoft User', 'N'),
    ('JSMITH', 'Employee', 'N'),
    ('MJONES', 'Employee', 'N'),
    ('MJONES', 'Manager', 'N'),
    ('KLEE', 'Employee', 'N'),
    ('TEMPCONS', 'PeopleSoft User', 'N');
