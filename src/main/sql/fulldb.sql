CREATE TABLE IF NOT EXISTS state (
    Id INTEGER PRIMARY KEY,
    State TEXT
);

CREATE TABLE IF NOT EXISTS CustodianPoint (
    ID INTEGER PRIMARY KEY,
    Name TEXT,
    stateId INTEGER
);

CREATE TABLE IF NOT EXISTS Centre (
    Id INTEGER PRIMARY KEY,
    Center TEXT,
    CentreCode TEXT,
    CustodianPointId INTEGER
);

CREATE TABLE IF NOT EXISTS Paper (
    PaperCode TEXT,
    PaperName TEXT,
    PaperType TEXT,
    SubjectCode TEXT
);

CREATE TABLE IF NOT EXISTS Candidates (
    Id INTEGER PRIMARY KEY,
    Candid INTEGER,
    Name TEXT,
    ExamNum TEXT,
    Gender TEXT,
    Dob TEXT,
    CentreID INTEGER,
    Subject1 TEXT,
    Subject2 TEXT,
    Subject3 TEXT,
    Subject4 TEXT,
    Subject5 TEXT,
    Subject6 TEXT,
    Subject7 TEXT,
    Subject8 TEXT,
    Subject9 TEXT,
    Passport TEXT,
    LeftfingerPrint BLOB,
    RightfingerPrint BLOB
);

CREATE TABLE IF NOT EXISTS subjects (
    SubjectCode TEXT,
    Subject TEXT
);

CREATE TABLE IF NOT EXISTS AttendanceRecord (
    Id INTEGER,
    ExamNo TEXT,
    CandidateName TEXT,
    SubjectCode TEXT,
    PaperCode TEXT,
    ExamYear TEXT,
    DateTime TEXT,
    CountryId TEXT,
    ExamType TEXT,
    SynchStatus INTEGER,
    SynchDate TEXT
);

CREATE TABLE IF NOT EXISTS Malpractice (
    Examno TEXT,
    PaperCode TEXT,
    Invigilator TEXT,
    Detail TEXT,
    Offence TEXT,
    EvidencePixUrl TEXT,
    Centercode TEXT,
    IsSync INTEGER,
    Loggeddate TEXT
);

CREATE TABLE IF NOT EXISTS MalpracticeRecord (
    Id INTEGER,
    ExamNo TEXT,
    CandidateName TEXT,
    SubjectCode TEXT,
    PaperCode TEXT,
    ExamYear TEXT,
    OffenceCode TEXT,
    OffenceDetails TEXT,
    DateTime TEXT,
    CountryId TEXT,
    ExamType TEXT,
    SynchStatus INTEGER,
    SynchDate TEXT
);

CREATE TABLE IF NOT EXISTS MalpracticeImages (
    Id INTEGER,
    MalpracticeId INTEGER,
    Filename TEXT,
    SynchStatus INTEGER,
    SynchDate TEXT
);

CREATE TABLE IF NOT EXISTS Attendance (
    Stateid TEXT,
    SubjectCode TEXT,
    ExamNumber TEXT,
    Logdate TEXT,
    CentreCode TEXT,
    IsSubjectRegistered TEXT,
    PaperCode TEXT,
    IsServerSynched INTEGER
);

CREATE TABLE IF NOT EXISTS LastSynchDate (
    SyncDate TEXT
);

INSERT INTO LastSynchDate (SyncDate)
    SELECT '2000-01-01 00:00:00'
    WHERE NOT EXISTS (SELECT 1 FROM LastSynchDate);

CREATE TABLE IF NOT EXISTS offence (
    code TEXT,
    name TEXT
);

CREATE TABLE IF NOT EXISTS DeviceTracker (
    DeviceId TEXT,
    IsDbAvail INTEGER,
    IsAppInstalled INTEGER,
    AppInstalledDate TEXT,
    DbAvailDate TEXT,
    Client TEXT,
    Version TEXT,
    SerialNumber TEXT,
    DbVersion TEXT
);

INSERT INTO DeviceTracker (rowid, DeviceId, IsDbAvail, IsAppInstalled, AppInstalledDate, DbAvailDate, Client, Version, SerialNumber, DbVersion)
    SELECT 1, '', 0, 0, '', '', '', '', '', ''
    WHERE NOT EXISTS (SELECT 1 FROM DeviceTracker WHERE rowid = 1);

CREATE TABLE IF NOT EXISTS Settings (
    CountryID INTEGER,
    ExamType INTEGER,
    ExamYear INTEGER
);
