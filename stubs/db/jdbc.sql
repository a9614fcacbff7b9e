-- Seed for the generic JDBC connector and the SQL loader (stubs/apps/jdbc.json, stubs/apps/sqlloader.json):
-- accounts, groups and memberships in schema "jdbc", and a change table for delta aggregation.
-- Dropped and made again on every run, so a re-seed starts from the same rows.
SET client_min_messages = warning;
DROP SCHEMA IF EXISTS jdbc CASCADE;
CREATE SCHEMA jdbc;

CREATE TABLE jdbc.users (
  username   varchar(64) PRIMARY KEY,
  first_name varchar(64),
  last_name  varchar(64),
  email      varchar(128),
  department varchar(64),
  status     varchar(16) NOT NULL DEFAULT 'active',
  password   varchar(128)
);

CREATE TABLE jdbc.groups (
  name        varchar(64) PRIMARY KEY,
  description varchar(256)
);

CREATE TABLE jdbc.memberships (
  username   varchar(64) NOT NULL REFERENCES jdbc.users (username) ON DELETE CASCADE,
  group_name varchar(64) NOT NULL REFERENCES jdbc.groups (name) ON DELETE CASCADE,
  PRIMARY KEY (username, group_name)
);

-- Delta aggregation reads the identity from the first column and the action from the second.
CREATE TABLE jdbc.user_changes (
  username varchar(64) NOT NULL,
  action   varchar(16) NOT NULL
);

INSERT INTO jdbc.users (username, first_name, last_name, email, department, status, password) VALUES
  ('alice', 'Alice', 'Archer', 'alice@corp.example', 'Sales',       'active',   'alice-pw'),
  ('bob',   'Bob',   'Baker',  'bob@corp.example',   'Engineering', 'active',   'bob-pw'),
  ('carol', 'Carol', 'Cruz',   'carol@corp.example', 'Sales',       'active',   'carol-pw'),
  ('erin',  'Erin',  'Evans',  'erin@corp.example',  'Finance',     'disabled', 'erin-pw'),
  ('frank', 'Frank', 'Fox',    'frank@corp.example', 'Engineering', 'active',   'frank-pw');

INSERT INTO jdbc.groups (name, description) VALUES
  ('admins',     'Administrators'),
  ('auditors',   'Auditors'),
  ('developers', 'Developers'),
  ('finance',    'Finance staff'),
  ('sales',      'Sales staff');

INSERT INTO jdbc.memberships (username, group_name) VALUES
  ('alice', 'admins'), ('alice', 'sales'),
  ('bob',   'developers'),
  ('carol', 'auditors'), ('carol', 'sales'),
  ('erin',  'finance'),
  ('frank', 'developers');

INSERT INTO jdbc.user_changes (username, action) VALUES
  ('bob',  'Modify'),
  ('gina', 'Delete');

-- The SQL loader reads one row an account with its groups as comma-separated text, as a data file holds them.
CREATE VIEW jdbc.accounts AS
  SELECT u.username, u.first_name, u.last_name, u.email, u.department, u.status,
         string_agg(m.group_name, ',' ORDER BY m.group_name) AS groups
  FROM jdbc.users u LEFT JOIN jdbc.memberships m ON m.username = u.username
  GROUP BY u.username;
