/*
 * Flat serializable record of one attendance entry, filled in a single step by its nine-argument
 * constructor and afterwards read or changed through plain accessors. Unlike Attendance, it uses a
 * primitive int id and keeps the timestamp in DateTime. Records of this type are collected in
 * AttendanceList.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class AttendanceRecord implements Serializable{

	/**
	 * An int id can't hold values beyond Integer.MAX_VALUE, whereas Attendance uses Long.
	 */
	private int Id;
	private String ExamNo;
	private String CandidateName;
	private String SubjectCode;
	private String PaperCode;
	private String ExamYear;
	/**
	 * The date and time are kept as text, and no format is checked here.
	 */
	private String DateTime;
	private String CountryId;
	private String ExamType;
	
	/**
	 * There is no no-argument constructor, so every instance is built here. The values are stored
	 * exactly as passed, with no trimming or null checks.
	 */
	public AttendanceRecord(int id, String examNo, String candidateName,
			String subjectCode, String paperCode, String examYear,
			String dateTime, String countryId, String examType) {
		super();
		Id = id;
		ExamNo = examNo;
		CandidateName = candidateName;
		SubjectCode = subjectCode;
		PaperCode = paperCode;
		ExamYear = examYear;
		DateTime = dateTime;
		CountryId = countryId;
		ExamType = examType;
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

	public String getPaperCode() {
		return PaperCode;
	}

	public void setPaperCode(String paperCode) {
		PaperCode = paperCode;
	}

	public String getExamYear() {
		return ExamYear;
	}

	public void setExamYear(String examYear) {
		ExamYear = examYear;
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
