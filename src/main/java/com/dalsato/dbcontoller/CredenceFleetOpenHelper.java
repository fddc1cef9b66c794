/*
 * Reads and writes one SQLite database file for exam-centre work: lookup lists (states, custodian
 * points, centres, subjects, papers, offences), candidate details, attendance, malpractice records
 * with image files, sync flags and a device tracker row. Each constructor opens the file in
 * read-write mode into the shared db field and records its path in dbPath. Most methods close db
 * when they finish, so one instance usually serves a single call. Only the methods that test
 * db.isOpen() reopen it from dbPath. Lookup lists begin with a "-1" placeholder entry so callers
 * can bind them straight to a selection control.
 */
package com.dalsato.dbcontoller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dalsato.models.MalpracticeApiRequest;
import com.dalsato.neurotecfleet.NueroFleetUtil;
import com.dalsato.util.Common;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CredenceFleetOpenHelper {

    /**
     * Shared handle for every query. It is closed at the end of most methods, so calling a second
     * method on the same instance fails unless that method reopens the handle from dbPath first.
     */
    SQLiteDatabase db;
    SQLiteDatabase dbfinger;
    static final String TAG = CredenceFleetOpenHelper.class.getSimpleName();
    public String getDbLocation() {
        return dbLocation;
    }

    public void setDbLocation(String dbLocation) {
        this.dbLocation = dbLocation;
    }

    String dbLocation;

    /**
     * Opens the file at the given path directly. If opening throws, the error is only logged at
     * info level and db stays null.
     */
    public CredenceFleetOpenHelper(String path) {
        try {
            if (db != null) {
                db.close();
                db = null;
            }
            // dbPath is stored before opening, so the reopen branches in later methods have a path
            // even when this open fails.
            dbPath = path;
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Resolves the database file for a centre through DbFileManager.fetchDynamicPixDbfile and
     * opens it in read-write mode. The local dbLocation shadows the field of the same name, so
     * only dbPath records the resolved path.
     */
    public CredenceFleetOpenHelper(String centreId, int port) {
        try {
            if (db != null) {
                db.close();
                db = null;
            }
            String dbLocation = DbFileManager.fetchDynamicPixDbfile(centreId);
            dbPath = dbLocation;
            db = SQLiteDatabase.openDatabase(dbLocation, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }


    /**
     * Builds one map per row of the state table and closes both the cursor and db. Under the key
     * "StateID" it stores the Id column, and under the key "Id" it stores the State column, so
     * callers must read the keys in that pairing.
     */
    public List<HashMap<String, String>> getStates() {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        String fetchStateQuery = "select * from state";
        Cursor cursor = db.rawQuery(fetchStateQuery, null);
        if (cursor.moveToFirst()) {
            do {

                HashMap<String, String> map = new HashMap<String, String>();

                map.put("StateID", cursor.getString(cursor.getColumnIndex("Id")));
                map.put("Id", cursor.getString(cursor.getColumnIndex("State")));
                list.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns every CustodianPoint row sorted by name, after a "-1" placeholder. The stateid
     * argument plays no part in the query. getCenterCustodiansByStateId is the filtered form.
     */
    public List<CustodianPoint> getCenterCustodians(String stateid) {
        List<CustodianPoint> list = new ArrayList<CustodianPoint>();
        list.add(new CustodianPoint("-1", "-select item-"));

        String sql = "select * from CustodianPoint order by name asc";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {

                list.add(new CustodianPoint(cursor.getString(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("Name"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;

    }


    public List<CustodianPoint> getCenterCustodiansByStateId(String stateId) {
        List<CustodianPoint> list = new ArrayList<CustodianPoint>();
        // The state id is bound as a parameter, so the list holds only the placeholder when no
        // custodian point matches.
        String sql = "SELECT * FROM CustodianPoint WHERE stateId = ? ORDER BY name asc";
        list.add(new CustodianPoint("-1", "-select item-"));
        Cursor cursor = db.rawQuery(sql, new String[]{stateId});
        if (cursor.moveToFirst()) {
            do {

                list.add(new CustodianPoint(cursor.getString(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("Name"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;

    }

    public List<ExamCenter> getCenter(String custodianID) {
        List<ExamCenter> list = new ArrayList<ExamCenter>();
        // The "-1" placeholder id returns a list holding only the placeholder, without querying or
        // closing db. Any other id queries Centre and closes db.
        if (custodianID.equals("-1")) {
            return InitializeCenter(list);
        }


        String sql = "select * from Centre where CustodianPointId = ? order by Center asc";
        list.add(new ExamCenter("-1", "-select item-","0"));

        Cursor cursor = db.rawQuery(sql, new String[]{custodianID});
        if (cursor.moveToFirst()) {
            do {

                list.add(new ExamCenter(cursor.getString(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Center")),cursor.getString(cursor.getColumnIndex("CentreCode")) ));
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
        return list;

    }

    public List<Paper> getPapersBySubject(String subjectCode) {
        List<Paper> list = new ArrayList<Paper>();
        // As in getCenter, the "-1" code returns only the placeholder paper and leaves db open.
        if (subjectCode.equals("-1")) {
            return InitializePaper(list);
        }

        String sql = "select * from Paper where SubjectCode = ? order by PaperCode asc";
        list.add(new Paper("-1", "-select item-","0","-1"));

        Cursor cursor = db.rawQuery(sql, new String[]{subjectCode});
        if (cursor.moveToFirst()) {
            do {

                list.add(new Paper(cursor.getString(cursor.getColumnIndex("PaperCode")), cursor.getString(cursor.getColumnIndex("PaperName")),
                        cursor.getString(cursor.getColumnIndex("PaperType")),
                        cursor.getString(cursor.getColumnIndex("SubjectCode"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;

    }

    /**
     * Looks up a centre by its exact CentreCode and attaches its CustodianPointId. If several rows
     * match, the loop overwrites center each time, so the last row wins. With no match it returns
     * null.
     */
    public ExamCenter getCustid(String centerCode) {
        ExamCenter center = null;
        String sql = "select * from Centre where CentreCode = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(centerCode)});

        if (cursor.moveToFirst()) {
            do {

                center = new ExamCenter(cursor.getString(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Center")),cursor.getString(cursor.getColumnIndex("CentreCode")));
                center.setCustid(cursor.getString(cursor.getColumnIndex("CustodianPointId")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return center;

    }


    /**
     * The placeholder helpers append one "-1" entry to the caller's list and return that same
     * list, so the caller's list is changed in place.
     */
    public List<ExamCenter> InitializeCenter(List<ExamCenter> list) {

        list.add(new ExamCenter("-1", "-select item-","0"));
        return list;
    }

    public List<Paper> InitializePaper(List<Paper> list) {

        list.add(new Paper("-1", "-select item-","0","-1"));
        return list;
    }

    public List<State> InitializeState(List<State> list) {

        list.add(new State("-1", "-select item-"));
        return list;
    }


    /**
     * Fetches a candidate by Id. Only the nine subject columns replace a null value with "N/A";
     * the other fields keep whatever the cursor returns, including null. With no match it returns
     * null, and with several matches the last row wins.
     */
    public CandidateDetail getCandidateDetail(String candno) {
        CandidateDetail detail = null;
        String fetchCandidateQuery = "select * from Candidates where Id = ?";
        Cursor cursor = db.rawQuery(fetchCandidateQuery, new String[]{candno});

        if (cursor.moveToFirst()) {
            do {

                detail = new CandidateDetail();
                detail.setId(cursor.getString(cursor.getColumnIndex("Id")));
                detail.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
                detail.setName(cursor.getString(cursor.getColumnIndex("Name")));
                detail.setExamNum(cursor.getString(cursor.getColumnIndex("ExamNum")));
                detail.setGender(cursor.getString(cursor.getColumnIndex("Gender")));
                detail.setDob(cursor.getString(cursor.getColumnIndex("Dob")));
                detail.setCentreID(cursor.getString(cursor.getColumnIndex("CentreID")));
                String sub1 = cursor.getString(cursor.getColumnIndex("Subject1")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1"));
                detail.setSubject1(sub1);
                String sub2 = cursor.getString(cursor.getColumnIndex("Subject2")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2"));
                detail.setSubject2(sub2);
                String sub3 = cursor.getString(cursor.getColumnIndex("Subject3")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3"));
                detail.setSubject3(sub3);
                String sub4 = cursor.getString(cursor.getColumnIndex("Subject4")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4"));
                detail.setSubject4(sub4);
                String sub5 = cursor.getString(cursor.getColumnIndex("Subject5")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5"));
                detail.setSubject5(sub5);
                String sub6 = cursor.getString(cursor.getColumnIndex("Subject6")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6"));
                detail.setSubject6(sub6);
                String sub7 = cursor.getString(cursor.getColumnIndex("Subject7")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7"));
                detail.setSubject7(sub7);
                String sub8 = cursor.getString(cursor.getColumnIndex("Subject8")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8"));
                detail.setSubject8(sub8);
                String sub9 = cursor.getString(cursor.getColumnIndex("Subject9")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9"));
                detail.setSubject9(sub9);
                detail.setPassport(cursor.getString(cursor.getColumnIndex("Passport")));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return detail;

    }

    /**
     * Fetches a candidate by exam number, which is trimmed first, so leading or trailing spaces in
     * the input still match. Null columns are mapped to placeholders, then registered subject
     * details are loaded before db is closed.
     */
    public CandidateDetail getCandidateDetailByExamnumber(String candno) {
        CandidateDetail detail = null;
        String fetchCandidateQuery = "select * from Candidates where ExamNum = ?";

        Cursor cursor = db.rawQuery(fetchCandidateQuery, new String[]{candno.trim()});

        if (cursor.moveToFirst()) {
            do {

                detail = new CandidateDetail();
                detail.setId(cursor.getString(cursor.getColumnIndex("Id")));
                detail.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
                detail.setName(cursor.getString(cursor.getColumnIndex("Name")));
                detail.setCentreID(cursor.getString(cursor.getColumnIndex("CentreID")));
                // TextUtils.isEmpty is true for null, so the combined test holds only when the
                // column is null. An empty string passes through unchanged, and a null exam number
                // becomes "NA" rather than the "N/A" used for the other columns.
                String fetchedExamNumber = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ExamNum"))) && cursor.getString(cursor.getColumnIndex("ExamNum")) == null ? "NA" : cursor.getString(cursor.getColumnIndex("ExamNum"));

                detail.setExamNum(fetchedExamNumber);
                String gender = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Gender"))) && cursor.getString(cursor.getColumnIndex("Gender")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Gender"));
                detail.setGender(gender);
                String dob = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Dob"))) && cursor.getString(cursor.getColumnIndex("Dob")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Dob"));
                detail.setDob(dob);
                String sub1 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject1"))) && cursor.getString(cursor.getColumnIndex("Subject1")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1"));
                detail.setSubject1(sub1);
                String sub2 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject2"))) && cursor.getString(cursor.getColumnIndex("Subject2")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2"));
                detail.setSubject2(sub2);
                String sub3 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject3"))) && cursor.getString(cursor.getColumnIndex("Subject3")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3"));
                detail.setSubject3(sub3);
                String sub4 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject4"))) && cursor.getString(cursor.getColumnIndex("Subject4")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4"));
                detail.setSubject4(sub4);
                String sub5 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject5"))) && cursor.getString(cursor.getColumnIndex("Subject5")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5"));
                detail.setSubject5(sub5);
                String sub6 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject6"))) && cursor.getString(cursor.getColumnIndex("Subject6")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6"));
                detail.setSubject6(sub6);
                String sub7 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject7"))) && cursor.getString(cursor.getColumnIndex("Subject7")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7"));
                detail.setSubject7(sub7);
                String sub8 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject8"))) && cursor.getString(cursor.getColumnIndex("Subject8")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8"));
                detail.setSubject8(sub8);
                String sub9 = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Subject9"))) && cursor.getString(cursor.getColumnIndex("Subject9")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9"));

                detail.setSubject9(sub9);

                String passport = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("Passport"))) && cursor.getString(cursor.getColumnIndex("Passport")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Passport"));

                detail.setPassport(passport);


            } while (cursor.moveToNext());
        }
        cursor.close();
        // Registered subject details are requested only when a row matched, so a missing candidate
        // returns null without this call.
        if (detail != null) {
            detail.getRegisteredSubjectDetails();
        }
        db.close();
        return detail;

    }

    /**
     * Prefix search on exam number. For example, input "4250" becomes the pattern "4250%" and
     * matches "4250123". Any % or _ already inside candno also act as LIKE wildcards. Unlike the
     * single-candidate lookups, each result also carries both fingerprint blobs.
     */
    public List<CandidateDetail> getCandidates(String candno) {
        List<CandidateDetail> list = new ArrayList<CandidateDetail>();
        CandidateDetail detail;
        String fetchCandidateQuery = "select * from Candidates  where ExamNum like ?";
        Cursor cursor = db.rawQuery(fetchCandidateQuery, new String[]{candno + "%"});

        if (cursor.moveToFirst()) {
            do {

                detail = new CandidateDetail();
                detail.setId(cursor.getString(cursor.getColumnIndex("Id")));
                detail.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
                detail.setName(cursor.getString(cursor.getColumnIndex("Name")));
                detail.setExamNum(cursor.getString(cursor.getColumnIndex("ExamNum")));
                detail.setGender(cursor.getString(cursor.getColumnIndex("Gender")));
                detail.setDob(cursor.getString(cursor.getColumnIndex("Dob")));
                String sub1 = cursor.getString(cursor.getColumnIndex("Subject1")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1"));
                detail.setSubject1(sub1);
                String sub2 = cursor.getString(cursor.getColumnIndex("Subject2")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2"));
                detail.setSubject2(sub2);
                String sub3 = cursor.getString(cursor.getColumnIndex("Subject3")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3"));
                detail.setSubject3(sub3);
                String sub4 = cursor.getString(cursor.getColumnIndex("Subject4")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4"));
                detail.setSubject4(sub4);
                String sub5 = cursor.getString(cursor.getColumnIndex("Subject5")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5"));
                detail.setSubject5(sub5);
                String sub6 = cursor.getString(cursor.getColumnIndex("Subject6")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6"));
                detail.setSubject6(sub6);
                String sub7 = cursor.getString(cursor.getColumnIndex("Subject7")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7"));
                detail.setSubject7(sub7);
                String sub8 = cursor.getString(cursor.getColumnIndex("Subject8")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8"));
                detail.setSubject8(sub8);
                String sub9 = cursor.getString(cursor.getColumnIndex("Subject9")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9"));
                detail.setSubject9(sub9);
                detail.setPassport(cursor.getString(cursor.getColumnIndex("Passport")));


                detail.setLeftFinger(cursor.getBlob(cursor.getColumnIndex("LeftfingerPrint")));

                detail.setRightFinger(cursor.getBlob(cursor.getColumnIndex("RightfingerPrint")));

                list.add(detail);

            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
        return list;
    }


    /**
     * Integer.parseInt runs before any query, so a non-numeric id throws NumberFormatException.
     * Leading zeros are dropped, so "007" is compared as 7. Each candidate carries its fingerprint
     * blobs, so a large centre yields a large list in memory.
     */
    public List<CandidateDetail> getCandidatesByCentreID(String id) {
        List<CandidateDetail> list = new ArrayList<CandidateDetail>();
        CandidateDetail detail;
        String fetchCandidateQuery = "select * from Candidates where CentreID =" + Integer.parseInt(id);
        Cursor cursor = db.rawQuery(fetchCandidateQuery, null);

        if (cursor.moveToFirst()) {
            do {

                detail = new CandidateDetail();
                detail.setId(cursor.getString(cursor.getColumnIndex("Id")));
                detail.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
                detail.setName(cursor.getString(cursor.getColumnIndex("Name")));
                detail.setExamNum(cursor.getString(cursor.getColumnIndex("ExamNum")));
                detail.setGender(cursor.getString(cursor.getColumnIndex("Gender")));
                detail.setDob(cursor.getString(cursor.getColumnIndex("Dob")));
                String sub1 = cursor.getString(cursor.getColumnIndex("Subject1")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1"));
                detail.setSubject1(sub1);
                String sub2 = cursor.getString(cursor.getColumnIndex("Subject2")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2"));
                detail.setSubject2(sub2);
                String sub3 = cursor.getString(cursor.getColumnIndex("Subject3")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3"));
                detail.setSubject3(sub3);
                String sub4 = cursor.getString(cursor.getColumnIndex("Subject4")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4"));
                detail.setSubject4(sub4);
                String sub5 = cursor.getString(cursor.getColumnIndex("Subject5")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5"));
                detail.setSubject5(sub5);
                String sub6 = cursor.getString(cursor.getColumnIndex("Subject6")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6"));
                detail.setSubject6(sub6);
                String sub7 = cursor.getString(cursor.getColumnIndex("Subject7")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7"));
                detail.setSubject7(sub7);
                String sub8 = cursor.getString(cursor.getColumnIndex("Subject8")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8"));
                detail.setSubject8(sub8);
                String sub9 = cursor.getString(cursor.getColumnIndex("Subject9")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9"));
                detail.setSubject9(sub9);
                detail.setPassport(cursor.getString(cursor.getColumnIndex("Passport")));


                detail.setLeftFinger(cursor.getBlob(cursor.getColumnIndex("LeftfingerPrint")));

                detail.setRightFinger(cursor.getBlob(cursor.getColumnIndex("RightfingerPrint")));

                list.add(detail);

            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
        return list;
    }


    /**
     * Returns the "-1" placeholder followed by every row of the subjects table, read as
     * SubjectCode and Subject.
     */
    public List<Subject> getSubjects() {
        List<Subject> list = new ArrayList<Subject>();
        String fetchSubjectsQuery = "select * from  subjects";

        Cursor cursor = db.rawQuery(fetchSubjectsQuery, null);
        list.add(new Subject("-1", "-select item-"));
        if (cursor.moveToFirst()) {
            do {
                list.add(new Subject(cursor.getString(cursor.getColumnIndex("SubjectCode")), cursor.getString(cursor.getColumnIndex("Subject"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    /**
     * This is the only method that reopens when db is null. A handle closed by an earlier call is
     * not null, so the null test does not catch that case.
     */
    public List<State> getAllStates() {
        List<State> list = new ArrayList<State>();
        if (db == null) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        String fetchStateQuery = "select * from state";

        Cursor cursor = db.rawQuery(fetchStateQuery, null);
        list.add(new State("-1", "-select item-"));
        if (cursor.moveToFirst()) {
            do {
                // Columns are read by position, so this depends on the state table keeping its id
                // first and its name second, as "select *" returns them.
                list.add(new State(cursor.getString(0), cursor.getString(1)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Lists every AttendanceRecord row. It uses the Attendance constructor that takes the sync
     * status as a String, while the two filtered lists below read it as an int.
     */
    public List<Attendance> getAttendanceList() {
        List<Attendance> list = new ArrayList<Attendance>();
        String fetchAttendanceQuery = "select Id, PaperCode, SubjectCode,ExamNo,SynchStatus from AttendanceRecord";

        Cursor cursor = db.rawQuery(fetchAttendanceQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Attendance att = new Attendance(cursor.getLong(cursor.getColumnIndex("Id")),
                        cursor.getString(cursor.getColumnIndex("PaperCode")),
                        cursor.getString(cursor.getColumnIndex("SubjectCode")),
                        cursor.getString(cursor.getColumnIndex("ExamNo")),
                        cursor.getString(cursor.getColumnIndex("SynchStatus")));
                list.add(att);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    public List<Attendance> getAttendanceNonSynchList() {
        List<Attendance> list = new ArrayList<Attendance>();
        // Rows whose SynchStatus is 0 are the ones still to upload. A row with a NULL status
        // matches neither this query nor the "<> 0" one below.
        String fetchAttendanceQuery = "select Id,PaperCode,SubjectCode,ExamNo, SynchStatus from AttendanceRecord where SynchStatus =0";

        Cursor cursor = db.rawQuery(fetchAttendanceQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Attendance att = new Attendance(cursor.getLong(cursor.getColumnIndex("Id")),
                        cursor.getString(cursor.getColumnIndex("PaperCode")),
                        cursor.getString(cursor.getColumnIndex("SubjectCode")),
                        cursor.getString(cursor.getColumnIndex("ExamNo")),
                        cursor.getInt(cursor.getColumnIndex("SynchStatus")));
                list.add(att);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    public List<Attendance> getAttendanceSynchList() {
        List<Attendance> list = new ArrayList<Attendance>();
        String fetchAttendanceQuery = "select Id,PaperCode,SubjectCode,ExamNo,SynchStatus from AttendanceRecord where SynchStatus <> 0";

        Cursor cursor = db.rawQuery(fetchAttendanceQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Attendance att = new Attendance(cursor.getLong(cursor.getColumnIndex("Id")),
                        cursor.getString(cursor.getColumnIndex("PaperCode")),
                        cursor.getString(cursor.getColumnIndex("SubjectCode")),
                        cursor.getString(cursor.getColumnIndex("ExamNo")),
                        cursor.getInt(cursor.getColumnIndex("SynchStatus")));
                list.add(att);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    /**
     * Collects unsynced AttendanceRecord rows in full for upload. Each row's DateTime is parsed as
     * dd-MM-yyyy HH:mm:ss and reformatted. The record itself is built from the raw DateTime
     * column.
     */
    public List<AttendanceRecord> getAttendanceRecordList() {
        List<AttendanceRecord> attendanceRecordList = new ArrayList<AttendanceRecord>();
        String fetchAttendanceQuery = "Select * from AttendanceRecord where SynchStatus=0";
        Cursor cursor = db.rawQuery(fetchAttendanceQuery, null);
        if (cursor.moveToFirst()) {
            do {

                String examNumber = cursor.getString(cursor.getColumnIndex("ExamNo"));
                String paperCode = cursor.getString(cursor.getColumnIndex("PaperCode"));

                String fetchedDateTimeString = cursor.getString(cursor.getColumnIndex("DateTime"));
                String formattedDate = null;
                // A new SimpleDateFormat is made on every row, and a ParseException only logs,
                // leaving formattedDate null. The loop then goes on to the next row.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                try {
                    Date date = simpleDateFormat.parse(fetchedDateTimeString);
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formattedDate = simpleDateFormat.format(date);
                    Log.e(CredenceFleetOpenHelper.class.getName(), date.toString());
                } catch (ParseException e) {
                    Log.e(CredenceFleetOpenHelper.class.getName(), e.getMessage(), e);
                }

                AttendanceRecord attendanceRecord = new AttendanceRecord(
                        cursor.getInt(cursor.getColumnIndex("Id")),
                        cursor.getString(cursor.getColumnIndex("ExamNo")),
                        cursor.getString(cursor.getColumnIndex("CandidateName")),
                        cursor.getString(cursor.getColumnIndex("SubjectCode")),
                        cursor.getString(cursor.getColumnIndex("PaperCode")),
                        cursor.getString(cursor.getColumnIndex("ExamYear")),
                        cursor.getString(cursor.getColumnIndex("DateTime")),
                        cursor.getString(cursor.getColumnIndex("CountryId")),
                        cursor.getString(cursor.getColumnIndex("ExamType"))
                );

                attendanceRecordList.add(attendanceRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return attendanceRecordList;
    }


    /**
     * Marks one AttendanceRecord as synced: SynchStatus becomes 1 and SynchDate becomes the
     * current local time. It returns true only when at least one row with that Id was updated, and
     * db is closed on both the success and failure paths.
     */
    public boolean flagSynchItem(long idx) {
        boolean ret = false;

        ContentValues values = new ContentValues();
        values.put("SynchStatus", 1);

        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        values.put("SynchDate", dateTime);
        long i = 0;

        try {
            i = db.update("AttendanceRecord", values, "Id =" + idx, null);

            if (i > 0)
                ret = true;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, e.getMessage(), e);
        }

        db.close();

        return ret;
    }

    /**
     * Sets IsSync to 1 on the Malpractice row with this rowid. It returns true when a row changed.
     * db is closed only if the update throws.
     */
    public boolean flagMalpracticeSynchItem(long idx) {
        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put("IsSync", 1);
        long i = 0;
        try {
            i = db.update("Malpractice", values, "rowid =" + idx, null);
            if (i > 0)
                ret = true;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, e.getMessage(), e);
            db.close();
        }

        return ret;
    }

    /**
     * Marks a MalpracticeRecord row as synced and stamps SynchDate. It reopens db from dbPath if
     * an earlier call closed it. Exceptions are swallowed and return false, and db is left open
     * after a successful update.
     */
    public boolean updateMalpracticeRecordSync(long idx) {
        boolean ret = false;

        ContentValues values = new ContentValues();
        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }

        values.put("SynchStatus", 1);

        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        values.put("SynchDate", dateTime);
        long i = 0;

        try {
            i = db.update("MalpracticeRecord", values, "Id =" + idx, null);

            if (i > 0)
                ret = true;
        } catch (Exception e) {
            db.close();
            db.close();
        }

        return ret;
    }

    /**
     * Matches on MalpracticeId rather than Id, so every image row stored for that malpractice is
     * flagged in one update.
     */
    public boolean updateMalpracticeRecordImageSync(long idx) {
        boolean ret = false;

        ContentValues values = new ContentValues();
        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }

        values.put("SynchStatus", 1);

        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        values.put("SynchDate", dateTime);
        long i = 0;
        try {
            i = db.update("MalpracticeImages", values, "MalpracticeId=" + idx, null);
            if (i > 0)
                ret = true;
        } catch (Exception e) {
            db.close();
            db.close();
        }

        return ret;
    }

    /**
     * Inserts into the Attendance table only when no row exists yet for the same subject code and
     * exam number. It returns the new row id, or 0 when a duplicate exists or insertOrThrow fails,
     * so 0 cannot tell those two cases apart.
     */
    public long markAttendance(Attendance attend) {
        long i = 0;

        // getAttendance leaves db open, so this insert can run on the same handle. The early
        // return closes it explicitly.
        Attendance att = getAttendance(attend.getSubjectCode(), attend.getExamnumber());
        if (att != null) {
            db.close();
            return i;
        }

        ContentValues values = new ContentValues();
        values.put("Stateid", attend.getStateid());
        values.put("SubjectCode", attend.getSubjectCode());
        values.put("ExamNumber", attend.getExamnumber());
        values.put("Logdate", attend.getLogdate());
        values.put("CentreCode", attend.getCentercode());

        try {

            i = db.insertOrThrow("Attendance", null, values);
        } catch (Exception e) {
            db.close();
        }

        db.close();
        return i;
    }

    /**
     * Records attendance with a "Registered" or "Not Registered" label, taken from whether the
     * paper is among the candidate's registered subjects. A duplicate subject and exam number
     * returns without inserting and without closing db.
     */
    public void markAttendanceWithRegistration(Attendance attend, ArrayList<Subject> regSubjects, String paperCode) {

        String isreg = "Not Registered";

        if (attend.isSubjectRegistered(regSubjects, paperCode)) {
            isreg = "Registered";
        }

        Attendance att = getAttendance(attend.getSubjectCode(), attend.getExamnumber());

        if (att != null) {
            return;
        }
        // Logdate is filled by SQLite's datetime('NOW'), which gives UTC time. markAttendance
        // stores whatever log date the caller supplies instead.
        db.execSQL("insert into Attendance (Stateid,SubjectCode,ExamNumber,IsSubjectRegistered,CentreCode,PaperCode,Logdate) values(?, ?, ?, ?, ?,?,datetime('NOW'))",
                new String[]{attend.getStateid(), attend.getSubjectCode(), attend.getExamnumber(), isreg, attend.getCentercode(), attend.getPaperCode()});
        db.close();
    }


    /**
     * Inserts an unsynced AttendanceRecord row and returns its row id as an int, or 0 when attend
     * is null or the insert fails (insert returns -1). The country and exam type come from the
     * global settings, and db is left open afterwards.
     */
    public int markAttendanceAttendanceRecord(Attendance attend, ArrayList<Subject> regSubjects, String paperCode) {
        long i;
        String examYear;
        int rowData = 0;
        // Two timestamps are formatted from two separate Date objects: dateTime fills DateTime and
        // SynchDate, and textTime only supplies the year.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String textTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        int index = textTime.indexOf("-");

        // the year is the part of the timestamp before the first dash
        examYear = textTime.substring(0, index);


        if (attend != null) {
            ContentValues values = new ContentValues();
            // The row Id comes from Common.randomVal() through Integer.parseInt, so that value
            // must be all digits within int range or the call throws before anything is inserted.
            values.put("Id", Integer.parseInt(Common.randomVal()));
            values.put("PaperCode", attend.getPaperCode());
            values.put("SubjectCode", attend.getSubjectCode());
            values.put("ExamNo", attend.getExamnumber());
            values.put("ExamYear", examYear);
            values.put("DateTime", dateTime);
            values.put("CountryId", Global.getInstance().getSetting().getCountryID());
            values.put("ExamType", Integer.toString(Global.getInstance().getSetting().getExamType()));
            values.put("SynchStatus", 0);
            values.put("SynchDate", dateTime);
            if (!db.isOpen()) {
                db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            }
            i = db.insert("AttendanceRecord", null, values);

            if (i > 0) {
                rowData = (int) i;
            }
        }

        return rowData;
    }


    /**
     * Finds an existing Attendance row for a subject and exam number. If several match, the last
     * one is returned; with none it returns null. It does not close db, because both callers go on
     * to insert on the same handle.
     */
    private Attendance getAttendance(String subjectCode, String examnumber) {
        Attendance attendance = null;
        String sql = "select rowid,Stateid,PaperCode,SubjectCode,ExamNumber,Logdate,IsServerSynched,CentreCode from Attendance where SubjectCode = ?" +
                " and ExamNumber = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{subjectCode, examnumber});

        if (cursor.moveToFirst()) {
            do {

                attendance = new Attendance(cursor.getLong(cursor.getColumnIndex("rowid")),
                        cursor.getString(cursor.getColumnIndex("Stateid")),
                        cursor.getString(cursor.getColumnIndex("PaperCode")),
                        cursor.getString(cursor.getColumnIndex("SubjectCode")),
                        cursor.getString(cursor.getColumnIndex("ExamNumber")),
                        cursor.getString(cursor.getColumnIndex("Logdate")),
                        cursor.getInt(cursor.getColumnIndex("IsServerSynched")),
                        cursor.getString(cursor.getColumnIndex("CentreCode"))
                );
            } while (cursor.moveToNext());
        }

        cursor.close();
        return attendance;
    }


    /**
     * Returns the SyncDate of the last row in LastSynchDate, or "" when the table is empty. It
     * does not close db.
     */
    public String GetLastSynchedDate() {
        String lastSyncDate = "";
        String sql = "select SyncDate from LastSynchDate";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {

                lastSyncDate = cursor.getString(cursor.getColumnIndex("SyncDate"));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return lastSyncDate;
    }

    /**
     * The update has no WHERE clause, so every row of LastSynchDate gets the date. If the table is
     * empty, nothing is stored and GetLastSynchedDate keeps returning "".
     */
    public void SaveCurrentSyncDate(String currentDate) {

        String sql = "update LastSynchDate set SyncDate = ?";
        db.execSQL(sql, new Object[]{currentDate});
        db.close();

    }


    /**
     * Returns the Pix blob for this id, or null when no row matches. The int id is concatenated
     * into the SQL text.
     */
    public byte[] getCandidatePixFromDb(int id) {
        byte[] photo = null;
        String fetchCandidateQuery = "select Pix from CandidatePix where id =" + id;
        Cursor cursor = db.rawQuery(fetchCandidateQuery, null);
        if (cursor.moveToFirst()) {
            do {

                photo = cursor.getBlob(cursor.getColumnIndex("Pix"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return photo;
    }


    /**
     * Saves a malpractice record under the caller-chosen id and then one image row for it. It
     * returns 1 only when both inserts succeed, otherwise 0. SynchStatus starts at "0", so
     * getMalpracticeRecord picks the record up. db is left open afterwards.
     */
    public int saveMalpractice(Malpractice malpractice, ArrayList<BitmapModel> mBitmaps, int idx) {

        long i;
        int response = 0;

        ContentValues values = new ContentValues();
        values.put("Id", idx);
        values.put("ExamNo", malpractice.getExamnum());
        values.put("CandidateName", malpractice.getCandidateName());
        values.put("SubjectCode", malpractice.getSubjectCode());
        values.put("PaperCode", malpractice.getPaperCode());
        values.put("ExamYear", malpractice.getExamYear());
        values.put("OffenceCode", malpractice.getOffence());
        values.put("OffenceDetails", malpractice.getDetails());
        values.put("DateTime", malpractice.getExamDate());
        values.put("CountryId", malpractice.getCountryId());
        values.put("ExamType", malpractice.getExamType());
        values.put("SynchStatus", "0");
        values.put("SynchDate", "");

        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        i = db.insert("MalpracticeRecord", null, values);

        // SQLiteDatabase.insert returns -1 on failure, so the image row is written only after the
        // record row was stored.
        if (i >= 0) {
            response = SaveMalpracticeImagesUpdated(malpractice, mBitmaps, idx);
        }

        return response;
    }


    /**
     * Stores all image paths for one malpractice as a single comma-joined Filename value, under a
     * random Id. Any exception is logged and yields 0. It relies on db already being open, because
     * saveMalpractice reopens it beforehand.
     */
    public int SaveMalpracticeImagesUpdated(Malpractice malpractice, ArrayList<BitmapModel> mBitmaps, int idx) {
        long i;
        int response = 0;

        try {
            ContentValues values = new ContentValues();
            values.put("Id", Integer.parseInt(Common.randomVal()));
            values.put("MalpracticeId", idx);

            String filename = getImageFileNames(mBitmaps, idx);
            values.put("Filename", filename);
            values.put("SynchStatus", 0);
            values.put("SynchDate", "");
            i = db.insert("MalpracticeImages", null, values);

            if (i >= 0) {
                response = 1;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return response;
    }


    // Builds an id from the last three characters of the exam number followed by a zero.
    public int getMalpracticeIDss(String examNumber) {
        // For example, "ABC12345" gives "345" and then "3450", so the result is 3450. Fewer than
        // three characters throws StringIndexOutOfBoundsException, and a non-digit among the last
        // three throws NumberFormatException.
        int countChar = examNumber.length();
        String endC = String.valueOf(examNumber.charAt(countChar - 3)) + "" + String.valueOf(examNumber.charAt(countChar - 2)) + "" + String.valueOf(examNumber.charAt(countChar - 1));

        endC = endC + "0";

        return Integer.parseInt(endC);
    }


    /**
     * Returns a placeholder offence with code "-1" and text "-select-", followed by each offence
     * row's code and name.
     */
    public List<Offence> getOffences() {
        List<Offence> list = new ArrayList<Offence>();
        String fetchOffencesQuery = "select * from offence";
        Offence offence = null;

        Cursor cursor = db.rawQuery(fetchOffencesQuery, null);


        offence = new Offence();
        offence.setCode("-1");
        offence.setOffenceType("-select-");
        list.add(offence);
        if (cursor.moveToFirst()) {
            do {
                offence = new Offence();
                offence.setOffenceType(cursor.getString(cursor.getColumnIndex("name")));
                offence.setCode(cursor.getString(cursor.getColumnIndex("code")));
                list.add(offence);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    /**
     * Compares trimmed stored codes with the trimmed input, so " C01 " matches "C01". It returns
     * the stored, untrimmed value of the last match, or null when none match, and leaves db open.
     */
    public String getHallCode(String code) {

        String hallCode = null;

        String fetchHallCodeSQL = "select centreCode from centre where trim(centreCode) = ?";
        Cursor cursor = db.rawQuery(fetchHallCodeSQL, new String[]{code.trim()});

        if (cursor.moveToFirst()) {
            do {
                hallCode = cursor.getString(cursor.getColumnIndex("CentreCode"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return hallCode;
    }


    /**
     * Writes the evidence bytes to the file path given by EvidencePixUrl, then inserts an unsynced
     * Malpractice row stamped with the current local time. If the file write throws IOException,
     * the insert is skipped and -1 is returned.
     */
    public long saveCapturedMalpractice(Malpractice malpractice) {
        long i = -1;
        ContentValues values = new ContentValues();
        values.put("Examno", malpractice.getExamnum());
        values.put("PaperCode", malpractice.getPaperCode());
        values.put("Invigilator", malpractice.getInvigilator());
        values.put("Detail", malpractice.getDetails());
        values.put("Offence", malpractice.getOffence());
        values.put("EvidencePixUrl", malpractice.getEvidencePixUrl());
        values.put("Centercode", malpractice.getCentercode());
        values.put("IsSync", 0);
        values.put("Loggeddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        try {
            if (malpractice.getEvidence() != null) {
                FileUtils.writeByteArrayToFile(new File(malpractice.getEvidencePixUrl()), malpractice.getEvidence());
            }
            i = db.insert("Malpractice", null, values);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        db.close();
        return i;
    }


    /**
     * Reads unsynced Malpractice rows, with Loggeddate reformatted by strftime as month/day/year.
     * Each record whose evidence path is not blank has its file attached as Base64, and an
     * IOException while reading the file propagates to the caller.
     */
    public List<Malpractice> getMalpractice(int status) throws IOException {

        List<Malpractice> list = new ArrayList<Malpractice>();
        Malpractice m = null;

        String fetchMalpracticeSQL = "select rowid,Examno, PaperCode, Invigilator,Detail,Offence,EvidencePixUrl,Centercode,IsSync, strftime('%m/%d/%Y %H:%M:%S',Loggeddate)  as Logdate " +
                "from Malpractice where IsSync =0";
        Cursor cursor = db.rawQuery(fetchMalpracticeSQL, null);
        if (cursor.moveToFirst()) {
            do {
                m = new Malpractice();
                m.setId(cursor.getLong(cursor.getColumnIndex("rowid")));
                m.setExamnum(cursor.getString(cursor.getColumnIndex("Examno")));
                m.setPaperCode(cursor.getString(cursor.getColumnIndex("PaperCode")));
                m.setDetails(cursor.getString(cursor.getColumnIndex("Detail")));
                m.setInvigilator(cursor.getString(cursor.getColumnIndex("Invigilator")));
                m.setOffence(cursor.getString(cursor.getColumnIndex("Offence")));
                m.setCentercode(cursor.getString(cursor.getColumnIndex("Centercode")));
                m.setEvidencePixUrl(cursor.getString(cursor.getColumnIndex("EvidencePixUrl")));
                m.setLoggedate(cursor.getString(cursor.getColumnIndex("Logdate")));
                m.setIsSync(cursor.getInt(cursor.getColumnIndex("IsSync")));

                if (m.getEvidencePixUrl() != null && !m.getEvidencePixUrl().trim().isEmpty()) {
                    String evidenceInString64 = getMalpracticeEvidenceAsString64(m.getEvidencePixUrl());
                    m.setEvidenceString64(evidenceInString64);
                }

                list.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    /**
     * Builds upload requests from every MalpracticeRecord row with SynchStatus 0. A null DateTime
     * is replaced by a fixed timestamp literal, so every request carries a date.
     */
    public List<MalpracticeApiRequest> getMalpracticeRecord(int status) throws IOException {

        List<MalpracticeApiRequest> malpracticeApiRequests = new ArrayList<MalpracticeApiRequest>();
        MalpracticeApiRequest m = null;

        String fetchMalpracticeSQL = "select* from MalpracticeRecord where SynchStatus=0";
        Cursor cursor = db.rawQuery(fetchMalpracticeSQL, null);
        if (cursor.moveToFirst()) {
            do {
                m = new MalpracticeApiRequest();
                m.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                m.setExamNo(cursor.getString(cursor.getColumnIndex("ExamNo")));
                m.setSubjectCode(cursor.getString(cursor.getColumnIndex("SubjectCode")));
                m.setCandidateName(cursor.getString(cursor.getColumnIndex("CandidateName")));
                m.setPaperCode(cursor.getString(cursor.getColumnIndex("PaperCode")));
                m.setExamYear(cursor.getString(cursor.getColumnIndex("ExamYear")));
                m.setOffenceCode(cursor.getString(cursor.getColumnIndex("OffenceCode")));
                m.setOffenceDetails(cursor.getString(cursor.getColumnIndex("OffenceDetails")));
                m.setCountryId(cursor.getString(cursor.getColumnIndex("CountryId")));
                m.setExamType(cursor.getString(cursor.getColumnIndex("ExamType")));
                m.setDateTime(cursor.getString(cursor.getColumnIndex("DateTime")) == null ? "2019-03-22T17:59:07.698Z" : cursor.getString(cursor.getColumnIndex("DateTime")));

                malpracticeApiRequests.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return malpracticeApiRequests;
    }

    /**
     * Expands image rows into one model per file, with each file read back as Base64. For example,
     * a Filename of "/a/12.jpg,/b/12.jpg," gives two models, because String.split drops the
     * trailing empty piece. A null Filename gives one model with a null image. A file that fails
     * to read gives a null image, and the remaining files are still processed.
     */
    public List<MalpracticeImageModel> getMalpracticeImageList(int malpracticeId) {

        List<MalpracticeImageModel> malpracticeImageModelList = new ArrayList<MalpracticeImageModel>();

        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        // The int id is concatenated into the SQL text. db is reopened above when closed, because
        // this often follows calls that closed it.
        String fetchImagesSQL = "select * from MalpracticeImages where MalpracticeId=" + malpracticeId;
        Cursor cursor = db.rawQuery(fetchImagesSQL, null);

        if (cursor.moveToFirst()) {
            do {
                MalpracticeImageModel malpracticeImageModel = new MalpracticeImageModel();
                int malpracticeIdx = cursor.getInt(cursor.getColumnIndex("MalpracticeId"));
                String filename = cursor.getString(cursor.getColumnIndex("Filename"));

                int recordId = cursor.getInt(cursor.getColumnIndex("Id"));
                String base64Image = null;

                if (filename != null) {
                    String[] fileNames = filename.split(",");

                    for (int i = 0; i < fileNames.length; i++) {
                        malpracticeImageModel = new MalpracticeImageModel();

                        try {
                            base64Image = getMalpracticeEvidenceAsString64(fileNames[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            base64Image = null;
                        }
                        malpracticeImageModel.setBase64Images(base64Image);
                        malpracticeImageModel.setMalpracticeId(malpracticeIdx);
                        malpracticeImageModel.setId(recordId);
                        malpracticeImageModelList.add(malpracticeImageModel);
                    }
                } else {
                    malpracticeImageModel.setBase64Images(null);
                    malpracticeImageModel.setMalpracticeId(malpracticeIdx);
                    malpracticeImageModel.setId(recordId);
                    malpracticeImageModelList.add(malpracticeImageModel);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return malpracticeImageModelList;
    }

    /**
     * Same rule as getMalpracticeIDss. For example, an exam number ending in "007" gives "0070",
     * which parses to 70, so results range from 0 to 9990 in steps of 10.
     */
    public int getMalpracticeID(String examNumber) {
        int countChar = examNumber.length();
        String endC = String.valueOf(examNumber.charAt(countChar - 3)) + "" + String.valueOf(examNumber.charAt(countChar - 2)) + "" + String.valueOf(examNumber.charAt(countChar - 1));

        endC = endC + "0";

        return Integer.parseInt(endC);
    }

    /**
     * Resolves the file name inside the malpractice folder from DbFileManager and writes the bytes
     * there through NueroFleetUtil.
     */
    private void SaveFileToMalpracticeFolder(String filename, byte[] data) {
        String fileToLocate = DbFileManager.getMalpracticeFolder().getAbsolutePath() + File.separator + filename;
        NueroFleetUtil.bytearraytoFile(fileToLocate, data);
    }


    /**
     * NO_WRAP keeps the Base64 text on one line. A file that yields null bytes gives "" rather
     * than null.
     */
    private String getMalpracticeEvidenceAsString64(String _location) throws IOException {
        byte[] bfile = NueroFleetUtil.fileToByteArray(_location);
        String evidence = "";
        if (bfile != null) {
            evidence = Base64.encodeToString(bfile, Base64.NO_WRAP);
        }
        return evidence;
    }

    /**
     * Inserts a DeviceTracker row and returns true when the new rowid is positive. Android's
     * bindString throws IllegalArgumentException for null, so every string field of the tracker
     * must be set before this call. db stays open on success.
     */
    public boolean saveDeviceTracker(DeviceTracker tracker) {
        boolean ret = false;
        SQLiteStatement statement = db.compileStatement("insert into DeviceTracker (DeviceId,IsDbAvail,IsAppInstalled,AppInstalledDate,DbAvailDate,Client,Version,SerialNumber,DbVersion) values (?,?,?,?,?,?,?,?,?)");
        statement.clearBindings();
        statement.bindString(1, tracker.getDeviceid());
        statement.bindLong(2, tracker.getIsDbAvail());
        statement.bindLong(3, tracker.getIsAppInstalled());
        statement.bindString(4, tracker.getAppInstalledDate());
        statement.bindString(5, tracker.getDbAvailDate());
        statement.bindString(6, tracker.getClient());
        statement.bindString(7, tracker.getAppversion());
        statement.bindString(8, tracker.getDeviceSerialNo());
        statement.bindString(9, tracker.getDbversion());
        long rowId = 0;
        try {
            rowId = statement.executeInsert();
            if (rowId > 0)
                ret = true;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, e.getMessage(), e);
            db.close();
        }
        statement.close();

        return ret;
    }


    /**
     * Reads only the row with rowid 1 and returns null when it is absent. updateDeviceTracker
     * writes to that same row.
     */
    public DeviceTracker getDeviceTracker() {
        DeviceTracker tracker = null;
        String fetchDeviceTrackerQuery = "select * from DeviceTracker where rowid =1 ";
        Cursor cursor = db.rawQuery(fetchDeviceTrackerQuery, null);

        if (cursor.moveToFirst()) {
            do {

                tracker = new DeviceTracker();
                tracker.setDeviceid(cursor.getString(cursor.getColumnIndex("DeviceId")));
                tracker.setIsDbAvail(cursor.getLong(cursor.getColumnIndex("IsDbAvail")));
                tracker.setIsAppInstalled(cursor.getLong(cursor.getColumnIndex("IsAppInstalled")));
                tracker.setAppInstalledDate(cursor.getString(cursor.getColumnIndex("AppInstalledDate")));
                tracker.setDbAvailDate(cursor.getString(cursor.getColumnIndex("DbAvailDate")));
                tracker.setClient(cursor.getString(cursor.getColumnIndex("Client")));
                tracker.setAppversion(cursor.getString(cursor.getColumnIndex("Version")));
                tracker.setDeviceSerialNo(cursor.getString(cursor.getColumnIndex("SerialNumber")));
                tracker.setDbversion(cursor.getString(cursor.getColumnIndex("DbVersion")));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return tracker;
    }


    /**
     * Updates rowid 1 only, and returns false when that row does not exist. IsDbAvail, DbAvailDate
     * and DbVersion are not in the values, so they keep their stored contents.
     */
    public boolean updateDeviceTracker(DeviceTracker tracker) {
        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put("DeviceId", tracker.getDeviceid());
        values.put("IsAppInstalled", tracker.getIsAppInstalled());
        values.put("AppInstalledDate", tracker.getAppInstalledDate());
        values.put("Client", tracker.getClient());
        values.put("Version", tracker.getAppversion());
        values.put("SerialNumber", tracker.getDeviceSerialNo());
        long result = 0;

        try {
            result = db.update("DeviceTracker", values, "rowid =1", null);
            if (result > 0)
                ret = true;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, e.getMessage(), e);
            db.close();
        }

        return ret;
    }

    /**
     * Every entry uses the same name id + ".jpg" under its own bitmap path, and every entry ends
     * with a comma. For example, paths "/a" and "/b" with id 12 give "/a/12.jpg,/b/12.jpg,". An
     * empty list gives "".
     */
    public String getImageFileNames(ArrayList<BitmapModel> mBitmaps, int id) {
        String fileNames = "";

        for (int i = 0; i < mBitmaps.size(); i++) {
            String fileName = mBitmaps.get(i).getPath() + "/" + id + ".jpg";
            fileNames += fileName + ",";

        }
        return fileNames;
    }

    /**
     * Fills one SettingsDetail from the Settings table, with the last row winning. An empty table
     * returns the unfilled new object. db is left open.
     */
    public SettingsDetail getSetting() {

        SettingsDetail settingsDetail = new SettingsDetail();
        String query = "select * from Settings";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                int countryId = cursor.getInt(cursor.getColumnIndex("CountryID"));
                int ExamType = cursor.getInt(cursor.getColumnIndex("ExamType"));
                int examYear = cursor.getInt(cursor.getColumnIndex("ExamYear"));

                settingsDetail.setCountryID(countryId);
                settingsDetail.setExamType(ExamType);
                settingsDetail.setExamYear(examYear);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return settingsDetail;
    }

    /**
     * Deletes every MalpracticeRecord row, synced or not, and then closes db.
     */
    public void deleteMalpracticeRecord() {
        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        db.delete("MalpracticeRecord", null, null);
        db.close();
    }


    /**
     * Deletes every MalpracticeImages row without any condition, and then closes db.
     */
    public void deleteMalpracticeImageRecord() {
        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        db.delete("MalpracticeImages", null, null);
        db.close();
    }

    public void deleteAttendanceRecord() {
        if (!db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        // Only rows already marked synced are removed. Rows with status 0 stay for the next
        // upload, and rows with a NULL status also stay.
        db.delete("AttendanceRecord", "SynchStatus <> 0", null);
        db.close();
    }
    /**
     * Path of the opened file, set by both constructors. It is the only source for the reopen
     * branches, because the dbLocation field is not set by either constructor.
     */
    String dbPath;
}
