/*
 * Holds one malpractice entry as mutable fields, each with a getter and setter, and is
 * Serializable so a whole record can go through Java object serialization. Nothing is checked or
 * defaulted: string fields start null and the two int fields start at 0 until a setter runs. Dates
 * and times are plain strings, so their format is whatever the caller stores, and nothing here
 * parses them.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class MalpracticesRecord implements Serializable {

    /**
     * Exam year, country and exam type are strings here, while SettingsDetail keeps the same three
     * as ints, so values moved between the two need converting.
     */
    private String ExamNo;
    private int Id;
    private String CandidateName;
    private String SubjectCode;
    private String ExamYear;
    private String OffenceCode;
    private String OffenceDetails;
    private String DateTime;
    private String PaperCode;
    private String CountryId;
    private String ExamType;
    private String SynchDate;
    /**
     * Starts at 0 on a new record and only setSynchStatus changes it; this class gives its values
     * no meaning.
     */
    private int SynchStatus;

    public int getSynchStatus() {
        return SynchStatus;
    }

    public void setSynchStatus(int synchStatus) {
        SynchStatus = synchStatus;
    }

    public String getSynchDate() {
        return SynchDate;
    }

    public void setSynchDate(String synchDate) {
        SynchDate = synchDate;
    }

    public String getPaperCode() {
        return PaperCode;
    }

    public void setPaperCode(String paperCode) {
        PaperCode = paperCode;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getExamNo() {
        return ExamNo;
    }

    public void setExamNo(String examNo) {
        ExamNo = examNo;
    }

    public String getCandidateName() {
        return CandidateName;
    }

    public void setCandidateName(String candidateName) {
        CandidateName = candidateName;
    }

    public String getSubjectCode() {
        return SubjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        SubjectCode = subjectCode;
    }

    public String getExamYear() {
        return ExamYear;
    }

    public void setExamYear(String examYear) {
        ExamYear = examYear;
    }

    public String getOffenceCode() {
        return OffenceCode;
    }

    public void setOffenceCode(String offenceCode) {
        OffenceCode = offenceCode;
    }

    public String getOffenceDetails() {
        return OffenceDetails;
    }

    public void setOffenceDetails(String offenceDetails) {
        OffenceDetails = offenceDetails;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String dateTime) {
        DateTime = dateTime;
    }

    public String getCountryId() {
        return CountryId;
    }

    public void setCountryId(String countryId) {
        CountryId = countryId;
    }

    public String getExamType() {
        return ExamType;
    }

    public void setExamType(String examType) {
        ExamType = examType;
    }
}
