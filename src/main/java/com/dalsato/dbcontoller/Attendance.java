/*
 * Holds one attendance entry for a candidate: state, centre, subject and paper codes, exam number,
 * log date, matching type and sync flag, plus candidate name, year, country and exam type. The
 * constructors fill different subsets of these fields. Two helpers check whether a subject code
 * appears among registered subjects. The fixed serialVersionUID keeps serialized instances
 * compatible across recompiles as long as the fields stay the same.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Attendance implements Serializable {

	private static final long serialVersionUID = 5819684389574738939L;

	private Long id;
	private String stateid;
	private String centercode;
	private String subjectCode;
	private String PaperCode;
	private String examnumber;
	private String logdate;
	private int MatchingType;
	/**
	 * Sync state is kept as an int. It is set only by the full constructor or the setter and is 0
	 * otherwise.
	 */
	private int isServerSynched;
	
	private String CandidateName;
	private String ExamYear;
	private String CountryId;
	private String ExamType;


	
	
	public String getCentercode() {
		return centercode;
	}

	public void setCentercode(String centercode) {
		this.centercode = centercode;
	}

	public String getPaperCode() {
		return PaperCode;
	}

	public void setPaperCode(String paperCode) {
		PaperCode = paperCode;
	}

	public Attendance() {
		super();
	}

	public Long getId() {
		return id;
	}



	public void setId(Long id) {
		this.id = id;
	}



	public String getStateid() {
		return stateid;
	}



	public void setStateid(String stateid) {
		this.stateid = stateid;
	}



	public String getSubjectCode() {
		return subjectCode;
	}



	public void setSubjectCode(String subjectCode) {
		this.subjectCode = subjectCode;
	}



	public String getExamnumber() {
		return examnumber;
	}



	public Attendance(long id, String stateid, String subjectCode,
			String examnumber, String logdate) {
		super();
	}


	
	

	public Attendance(long id, String stateid, String subjectCode,
			String examnumber, int type) {
		super();
	}


	/**
	 * Sets every field except PaperCode, isServerSynched and the four candidate fields, which stay
	 * null or 0.
	 */
	public Attendance(long id, String stateid, String subjectCode,
			String examnumber, String logdate, int type, String centercode) {
		super();
		this.stateid = stateid;
		this.subjectCode = subjectCode;
		this.examnumber = examnumber;
		this.logdate = logdate;
		this.MatchingType = type;
		this.id = id;
		this.centercode = centercode;
	}
	

	/**
	 * Like the previous constructor but also stores the paper code. paperCode comes before
	 * subjectCode, so swapping these two strings still compiles and stores them in the wrong
	 * fields.
	 */
	public Attendance(long id, String stateid, String paperCode, String subjectCode,
			String examnumber, String logdate, int type, String centercode) {
		super();
		this.stateid = stateid;
		this.PaperCode = paperCode;
		this.subjectCode = subjectCode;
		this.examnumber = examnumber;
		this.logdate = logdate;
		this.MatchingType = type;
		this.id = id;
		this.centercode = centercode;
	}

	/**
	 * The only constructor that sets all thirteen fields. Its parameter order differs from the
	 * others, and id is a boxed Long near the end, so a null id is accepted here.
	 */
	public Attendance(String stateid, String centercode, int isServSync, int type,String subCode, String ExamNo, String logDate, Long id, String PaperCode,String candidateName,String ExamYear,String CountryId,String ExamType) {
		super();
		this.stateid = stateid;
		this.centercode = centercode;
		this.isServerSynched = isServSync;
		this.MatchingType = type;
		this.subjectCode = subCode;
		this.examnumber = ExamNo;
		this.logdate = logDate;
		this.id = id;
		this.PaperCode = PaperCode;	
		this.CandidateName = candidateName;
		this.ExamYear = ExamYear;
		this.CountryId = CountryId;
		this.ExamType = ExamType;
	}

	public void setExamnumber(String examnumber) {
		this.examnumber = examnumber;
	}



	public String getLogdate() {
		return logdate;
	}



	public void setLogdate(String logdate) {
		this.logdate = logdate;
	}



	public int getMatchingType() {
		return MatchingType;
	}



	public void setMatchingType(int matchingType) {
		MatchingType = matchingType;
	}



	/**
	 * Compares each subject's trimmed code with subcode, but subcode itself is not trimmed, so "
	 * MTH " in the list matches "MTH" while a subcode of " MTH" matches nothing. Subjects with a
	 * null code are skipped, and an empty list gives false. It reads the subjectCode field
	 * directly, which needs Subject to stay in this package.
	 */
	public boolean isSubjectRegistered(ArrayList<Subject> subjectsfromdb,
			String subcode) {
		boolean reg = false;
		for (Subject s : subjectsfromdb) {
			if (s.subjectCode != null) {
				if (s.subjectCode.trim().equals(subcode)) {
					reg = true;
					break;
				}
			}
		}

		return reg;
	}

	/**
	 * Both sides are trimmed, so " MTH" matches "MTH ". Null entries are skipped. subcode is only
	 * touched once a non-null entry is reached, so a null subcode with an empty or all-null list
	 * returns false, but otherwise it throws NullPointerException.
	 */
	public boolean isSubjectRegistered(List<String> subjectsfromdb,
			String subcode) {
		for (String s : subjectsfromdb) {
			if (s != null && s.trim().equals(subcode.trim())) {
				return true;
			}
		}
		return false;
	}


	public int getIsServerSynched() {
		return isServerSynched;
	}

	public void setIsServerSynched(int isServerSynched) {
		this.isServerSynched = isServerSynched;
	}

	public String getCandidateName() {
		return CandidateName;
	}

	public void setCandidateName(String candidateName) {
		CandidateName = candidateName;
	}

	public String getExamYear() {
		return ExamYear;
	}

	public void setExamYear(String examYear) {
		ExamYear = examYear;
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
