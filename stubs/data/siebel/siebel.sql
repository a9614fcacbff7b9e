-- Seed of the Siebel server stand-in (targets.siebel.SiebelServer). Each business component is a
-- table whose columns are its fields; "Id" is the row id. The repository tables name the business
-- objects and components and the multi-value fields (values linked through an intersection table,
-- the primary one kept in the primary-id field).
CREATE TABLE S_REPOSITORY_BC (BUSOBJ VARCHAR(75), BUSCOMP VARCHAR(75), TBL VARCHAR(30), PRIMARY KEY (BUSOBJ, BUSCOMP));
CREATE TABLE S_REPOSITORY_MVG (BUSCOMP VARCHAR(75), FIELD VARCHAR(75), MVG_BUSCOMP VARCHAR(75), INTERSECTION VARCHAR(30),
  PRIMARY_FIELD VARCHAR(75), VALUE_FIELD VARCHAR(75), PRIMARY KEY (BUSCOMP, FIELD));
CREATE SEQUENCE S_ROW_ID START WITH 50000;

CREATE TABLE S_EMPLOYEE ("Id" VARCHAR(15) PRIMARY KEY, "Login Name" VARCHAR(50) NOT NULL UNIQUE, "First Name" VARCHAR(50),
  "Last Name" VARCHAR(50) NOT NULL, "EMail Addr" VARCHAR(100), "Job Title" VARCHAR(75), "Employment Status" VARCHAR(30),
  "Password" VARCHAR(50), "Verify Password" VARCHAR(50), "Primary Position Id" VARCHAR(15));
CREATE TABLE S_POSTN ("Id" VARCHAR(15) PRIMARY KEY, "Name" VARCHAR(75) NOT NULL UNIQUE, "Division" VARCHAR(75), "Position Type" VARCHAR(30));
CREATE TABLE S_RESP ("Id" VARCHAR(15) PRIMARY KEY, "Name" VARCHAR(75) NOT NULL UNIQUE, "Description" VARCHAR(100));
CREATE TABLE S_EMP_POSTN ("Parent Id" VARCHAR(15), "Child Id" VARCHAR(15), PRIMARY KEY ("Parent Id", "Child Id"));
CREATE TABLE S_EMP_RESP ("Parent Id" VARCHAR(15), "Child Id" VARCHAR(15), PRIMARY KEY ("Parent Id", "Child Id"));

INSERT INTO S_REPOSITORY_BC VALUES ('Employee', 'Employee', 'S_EMPLOYEE'), ('Position', 'Position', 'S_POSTN'),
  ('Responsibility', 'Responsibility', 'S_RESP');
INSERT INTO S_REPOSITORY_MVG VALUES ('Employee', 'Position', 'Position', 'S_EMP_POSTN', 'Primary Position Id', 'Name'),
  ('Employee', 'Responsibility', 'Responsibility', 'S_EMP_RESP', NULL, 'Name');

INSERT INTO S_POSTN VALUES ('1-P1', 'Siebel Administrator', 'Corporate', 'Administrator'),
  ('1-P2', 'Sales Representative', 'Sales', 'Sales Rep'), ('1-P3', 'Sales Manager', 'Sales', 'Manager'),
  ('1-P4', 'Support Engineer', 'Support', 'Engineer'), ('1-P5', 'Field Service Lead', 'Service', 'Lead');
INSERT INTO S_RESP VALUES ('1-R1', 'Siebel Administrator', 'All views'), ('1-R2', 'Sales Rep', 'Opportunities and accounts'),
  ('1-R3', 'Sales Manager', 'Team views'), ('1-R4', 'Universal', 'Common views'), ('1-R5', 'Service Agent', 'Service requests');

INSERT INTO S_EMPLOYEE VALUES
  ('0-1', 'SADMIN', 'Siebel', 'Administrator', 'sadmin@example.com', 'Administrator', 'Active', 'Sadmin-1', 'Sadmin-1', '1-P1'),
  ('1-E1', 'JSMITH', 'Jane', 'Smith', 'jane.smith@example.com', 'Sales Representative', 'Active', 'Jsmith-1', 'Jsmith-1', '1-P2'),
  ('1-E2', 'BJONES', 'Bob', 'Jones', 'bob.jones@example.com', 'Sales Manager', 'On Leave', 'Bjones-1', 'Bjones-1', '1-P3'),
  ('1-E3', 'CWHITE', 'Carol', 'White', 'carol.white@example.com', 'Support Engineer', 'Terminated', 'Cwhite-1', 'Cwhite-1', NULL);
INSERT INTO S_EMP_POSTN VALUES ('0-1', '1-P1'), ('1-E1', '1-P2'), ('1-E1', '1-P4'), ('1-E2', '1-P3');
INSERT INTO S_EMP_RESP VALUES ('0-1', '1-R1'), ('0-1', '1-R4'), ('1-E1', '1-R2'), ('1-E1', '1-R4'), ('1-E2', '1-R3');
