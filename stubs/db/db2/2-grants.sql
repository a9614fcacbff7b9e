-- Stand-in data for DB2's catalog: the roles and the authorities granted to users (Windows accounts,
-- GRANTEETYPE 'U'), one Windows group ('G', not an account) and one role granted to a role ('R').
INSERT INTO SYSCAT.ROLES (ROLENAME, ROLEID, CREATE_TIME, REMARKS) VALUES
    ('DEVELOPER', 1001, TIMESTAMP '2024-01-10 09:00:00', 'Application developers'),
    ('ANALYST', 1002, TIMESTAMP '2024-01-10 09:05:00', 'Report readers'),
    ('AUDITOR', 1003, TIMESTAMP '2024-01-10 09:10:00', 'Audit, reads what analysts read'),
    ('CONTRACTOR', 1004, TIMESTAMP '2024-02-01 08:00:00', 'Temporary staff');

INSERT INTO SYSCAT.DBAUTH (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE, CONNECTAUTH, CREATETABAUTH, BINDADDAUTH,
        DBADMAUTH, SECURITYADMAUTH, LOADAUTH) VALUES
    ('SYSIBM', 'S', 'DB2ADMIN', 'U', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y'),
    ('DB2ADMIN', 'U', 'ALICE', 'U', 'Y', 'Y', 'N', 'N', 'N', 'N'),
    ('DB2ADMIN', 'U', 'BOB', 'U', 'Y', 'N', 'N', 'N', 'N', 'N'),
    ('DB2ADMIN', 'U', 'CAROL', 'U', 'Y', 'N', 'N', 'N', 'N', 'N'),
    ('DB2ADMIN', 'U', 'DAVE', 'U', 'Y', 'N', 'Y', 'N', 'N', 'N'),
    ('DB2ADMIN', 'U', 'DB2USERS', 'G', 'Y', 'N', 'N', 'N', 'N', 'N');

INSERT INTO SYSCAT.ROLEAUTH (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE, ROLENAME, ADMIN) VALUES
    ('DB2ADMIN', 'U', 'ALICE', 'U', 'DEVELOPER', 'N'),
    ('DB2ADMIN', 'U', 'BOB', 'U', 'ANALYST', 'N'),
    ('DB2ADMIN', 'U', 'CAROL', 'U', 'AUDITOR', 'N'),
    ('DB2ADMIN', 'U', 'CAROL', 'U', 'CONTRACTOR', 'N'),
    ('DB2ADMIN', 'U', 'AUDITOR', 'R', 'ANALYST', 'N');

INSERT INTO SYSCAT.TABAUTH (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE, TABSCHEMA, TABNAME, SELECTAUTH, UPDATEAUTH, INSERTAUTH) VALUES
    ('DB2ADMIN', 'U', 'ALICE', 'U', 'HR', 'EMPLOYEE', 'Y', 'Y', 'N'),
    ('DB2ADMIN', 'U', 'DAVE', 'U', 'HR', 'PAYROLL', 'G', 'N', 'Y'),
    ('DB2ADMIN', 'U', 'ANALYST', 'R', 'HR', 'EMPLOYEE', 'Y', 'N', 'N');

INSERT INTO SYSCAT.SCHEMAAUTH (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE, SCHEMANAME, CREATEINAUTH) VALUES
    ('DB2ADMIN', 'U', 'DAVE', 'U', 'HR', 'Y');

INSERT INTO SYSCAT.ROUTINEAUTH (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE, SCHEMA, SPECIFICNAME, ROUTINETYPE, EXECUTEAUTH) VALUES
    ('DB2ADMIN', 'U', 'DAVE', 'U', 'HR', 'RAISE_SALARY', 'P', 'Y');
