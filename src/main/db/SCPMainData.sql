-- Schema and seed rows of the app's database. The build turns this file into the asset SCPMainData.db.
PRAGMA user_version = 13;
PRAGMA journal_mode = DELETE;

CREATE TABLE settings (id INTEGER PRIMARY KEY, server TEXT, api_key TEXT, token TEXT, timestamp TEXT);
CREATE TABLE useraccount (id INTEGER PRIMARY KEY, username TEXT, firstname TEXT, lastname TEXT,
  sex TEXT, logtime TEXT, isactive INTEGER NOT NULL DEFAULT 1);
CREATE TABLE gender (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE agegroup (id INTEGER PRIMARY KEY, name TEXT NOT NULL, min_age INTEGER NOT NULL, max_age INTEGER NOT NULL);
CREATE TABLE province (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE muncity (id INTEGER PRIMARY KEY, province_id INTEGER NOT NULL, name TEXT NOT NULL);
CREATE TABLE brgy (id INTEGER PRIMARY KEY, muncity_id INTEGER NOT NULL, name TEXT NOT NULL);
CREATE TABLE participtype (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE org (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE occupation (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE `group` (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE orgunit (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE personchar (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE questionstat (id INTEGER PRIMARY KEY, descrip TEXT);
CREATE TABLE response (id INTEGER PRIMARY KEY, descrip TEXT);
CREATE TABLE bendistribtype (id INTEGER PRIMARY KEY, name TEXT);

CREATE TABLE event (id INTEGER PRIMARY KEY, title TEXT, descrip TEXT, date_start TEXT, date_end TEXT,
  venue TEXT, orgunit_id INTEGER, orgunit_name TEXT, remarks_lbl TEXT, province_id INTEGER,
  muncity_id INTEGER, timestamp TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE event_personchar (event_id INTEGER NOT NULL, personchar_id INTEGER NOT NULL);
CREATE TABLE event_requiredfield (id INTEGER, event_id INTEGER NOT NULL, requiredfield_id INTEGER NOT NULL, descrip TEXT);
CREATE TABLE invitee (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, person_id INTEGER NOT NULL);

CREATE TABLE person (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER NOT NULL DEFAULT 0,
  registerdate TEXT, firstname TEXT, middlename TEXT, lastname TEXT, sex TEXT, gender TEXT,
  birthdate TEXT, pcn TEXT, child_idno TEXT, family_idno TEXT, address TEXT, phoneno TEXT, email TEXT,
  org TEXT, org_id INTEGER, occupation TEXT, occupation_id INTEGER, `group` TEXT,
  province_id INTEGER DEFAULT 0, muncity_id INTEGER DEFAULT 0, brgy_id INTEGER DEFAULT 0,
  agegroup_id INTEGER DEFAULT 0, photo BLOB, timestamp TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE person_personchar (person_id INTEGER NOT NULL, personchar_id INTEGER NOT NULL);
CREATE TABLE profile_washington (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER NOT NULL,
  questionstat_id INTEGER NOT NULL, response_id INTEGER NOT NULL);

CREATE TABLE attendance (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL DEFAULT 0,
  code TEXT, date TEXT, descrip TEXT, venue TEXT, facilitator TEXT, remarks TEXT,
  letter_start TEXT DEFAULT 'A', letter_end TEXT DEFAULT 'Z', lat REAL, lng REAL,
  province_id INTEGER DEFAULT 0, muncity_id INTEGER DEFAULT 0, brgy_id INTEGER DEFAULT 0,
  uploaded_on TEXT DEFAULT NULL, uploaded_by TEXT DEFAULT NULL,
  timestamp TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE attendance_photo (id INTEGER PRIMARY KEY AUTOINCREMENT, attendance_id INTEGER NOT NULL,
  title TEXT, photo BLOB, timestamp TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE attendee (id INTEGER PRIMARY KEY AUTOINCREMENT, attendance_id INTEGER NOT NULL,
  person_id INTEGER NOT NULL, participtype_id INTEGER, agegroup_id INTEGER, age_attended INTEGER DEFAULT 0,
  code TEXT, remarks TEXT, photo BLOB, signature BLOB, lat REAL, lng REAL,
  datetime TEXT DEFAULT (datetime('now','localtime')),
  timestamp TEXT DEFAULT CURRENT_TIMESTAMP, is_posted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE attendee_personchar (id INTEGER PRIMARY KEY AUTOINCREMENT, attendee_id INTEGER NOT NULL,
  personchar_id INTEGER NOT NULL);
CREATE TABLE attendee_questionstat (id INTEGER PRIMARY KEY AUTOINCREMENT, attendee_id INTEGER NOT NULL,
  questionstat_id INTEGER NOT NULL, response_id INTEGER NOT NULL);

CREATE TABLE bendistrib (id INTEGER PRIMARY KEY AUTOINCREMENT, bendistribtype_id INTEGER, code TEXT,
  date TEXT, descrip TEXT, venue TEXT, letter_start TEXT, letter_end TEXT, lat REAL, lng REAL,
  province_id INTEGER DEFAULT 0, muncity_id INTEGER DEFAULT 0, brgy_id INTEGER DEFAULT 0,
  uploaded_on TEXT, uploaded_by TEXT, timestamp TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE benreg (id INTEGER PRIMARY KEY AUTOINCREMENT, bendistrib_id INTEGER NOT NULL,
  person_id INTEGER NOT NULL, code TEXT, age_registered INTEGER DEFAULT 0,
  children_0to5_m INTEGER DEFAULT 0, children_0to5_f INTEGER DEFAULT 0,
  children_6to17_m INTEGER DEFAULT 0, children_6to17_f INTEGER DEFAULT 0,
  adults_m INTEGER DEFAULT 0, adults_f INTEGER DEFAULT 0, plws INTEGER DEFAULT 0, pwds INTEGER DEFAULT 0,
  remarks TEXT, signature BLOB, lat REAL, lng REAL, timestamp TEXT DEFAULT CURRENT_TIMESTAMP);

INSERT INTO settings (server, api_key, token, timestamp) VALUES ('', '', NULL, NULL);
INSERT INTO `gender` (id, name) VALUES (1,'Male'),(2,'Female'),(3,'Genderqueer'),(4,'Genderfluid'),
  (5,'Nonbinary'),(6,'Transgender'),(7,'Other');
INSERT INTO agegroup (id, name, min_age, max_age) VALUES (1,'17 and below',0,17),(2,'18 to 59',18,59),(3,'60 and above',60,150);
INSERT INTO province (id, name) VALUES (1,'Benguet'),(2,'Cebu'),(3,'Davao del Sur');
INSERT INTO muncity (id, province_id, name) VALUES (1,1,'Baguio City'),(2,1,'La Trinidad'),(3,2,'Cebu City'),
  (4,2,'Mandaue City'),(5,3,'Davao City'),(6,3,'Digos City');
INSERT INTO brgy (id, muncity_id, name) VALUES (1,1,'Irisan'),(2,1,'Loakan'),(3,2,'Betag'),(4,2,'Poblacion'),
  (5,3,'Lahug'),(6,3,'Mabolo'),(7,4,'Banilad'),(8,4,'Centro'),(9,5,'Buhangin'),(10,5,'Talomo'),
  (11,6,'Aplaya'),(12,6,'Zone I');
INSERT INTO questionstat (id, descrip) VALUES
  (1,'Do you have difficulty seeing, even if wearing glasses?'),
  (2,'Do you have difficulty hearing, even if using a hearing aid?'),
  (3,'Do you have difficulty walking or climbing steps?'),
  (4,'Do you have difficulty remembering or concentrating?'),
  (5,'Do you have difficulty with self-care, such as washing all over or dressing?'),
  (6,'Using your usual language, do you have difficulty communicating?');
INSERT INTO response (id, descrip) VALUES (1,'No difficulty'),(2,'Some difficulty'),(3,'A lot of difficulty'),(4,'Cannot do at all');
INSERT INTO participtype (id, name) VALUES (1,'BenReg'),(2,'Participant'),(3,'Facilitator'),(4,'Resource Person');
