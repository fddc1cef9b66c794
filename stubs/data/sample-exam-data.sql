-- Stand-in for the exam body's exam data: one state, one custodian point, two centres, two subjects with their papers, offences and three candidates.

INSERT INTO Settings (CountryID, ExamType, ExamYear) VALUES (1, 1, 2026);

INSERT INTO state (Id, State) VALUES (25, 'Lagos');

INSERT INTO CustodianPoint (ID, Name, stateId) VALUES (1, 'Ikeja Custodian Point', 25);

INSERT INTO Centre (Id, Center, CentreCode, CustodianPointId) VALUES (1, 'Lagoon View Secondary School, Ikeja', '2510101', 1);
INSERT INTO Centre (Id, Center, CentreCode, CustodianPointId) VALUES (2, 'Harbour Road College, Ikeja', '2510102', 1);

INSERT INTO subjects (SubjectCode, Subject) VALUES ('101', 'English Language');
INSERT INTO subjects (SubjectCode, Subject) VALUES ('102', 'Mathematics');

INSERT INTO Paper (PaperCode, PaperName, PaperType, SubjectCode) VALUES ('1011', 'English Language 1 (Objective)', 'Objective', '101');
INSERT INTO Paper (PaperCode, PaperName, PaperType, SubjectCode) VALUES ('1012', 'English Language 2 (Essay)', 'Essay', '101');
INSERT INTO Paper (PaperCode, PaperName, PaperType, SubjectCode) VALUES ('1021', 'Mathematics 1 (Objective)', 'Objective', '102');
INSERT INTO Paper (PaperCode, PaperName, PaperType, SubjectCode) VALUES ('1022', 'Mathematics 2 (Essay)', 'Essay', '102');

INSERT INTO offence (code, name) VALUES ('01', 'Impersonation');
INSERT INTO offence (code, name) VALUES ('02', 'Unauthorised material in the examination hall');
INSERT INTO offence (code, name) VALUES ('03', 'Copying from another candidate');
INSERT INTO offence (code, name) VALUES ('04', 'Use of a mobile phone in the hall');

INSERT INTO Candidates (Id, Candid, Name, ExamNum, Gender, Dob, CentreID, Subject1, Subject2, Subject3, Subject4, Subject5, Subject6, Subject7, Subject8, Subject9, Passport, LeftfingerPrint, RightfingerPrint)
    VALUES (1, 1001, 'Adaeze Okafor', '2510101001', 'F', '2008-03-14', 1, '101', '102', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO Candidates (Id, Candid, Name, ExamNum, Gender, Dob, CentreID, Subject1, Subject2, Subject3, Subject4, Subject5, Subject6, Subject7, Subject8, Subject9, Passport, LeftfingerPrint, RightfingerPrint)
    VALUES (2, 1002, 'Tunde Balogun', '2510101002', 'M', '2007-11-02', 1, '101', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO Candidates (Id, Candid, Name, ExamNum, Gender, Dob, CentreID, Subject1, Subject2, Subject3, Subject4, Subject5, Subject6, Subject7, Subject8, Subject9, Passport, LeftfingerPrint, RightfingerPrint)
    VALUES (3, 1003, 'Ngozi Eze', '2510102001', 'F', '2008-07-21', 2, '101', '102', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);

INSERT OR REPLACE INTO DeviceTracker (rowid, DeviceId, IsDbAvail, IsAppInstalled, AppInstalledDate, DbAvailDate, Client, Version, SerialNumber, DbVersion)
    VALUES (1, '', 1, 0, '', '2026-01-05 08:00:00', '', '', '', '0.0.0.1');
