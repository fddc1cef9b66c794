/*
 * Holds one malpractice report: candidate and exam details, the offence, invigilator and free-text
 * details, evidence, log date, centre code and an int sync flag. The fields are package-private,
 * so classes in this package can read them directly besides using the accessors. Unlike the other
 * records here, the class is not Serializable.
 */
package com.dalsato.dbcontoller;

public class Malpractice {

	/**
	 * id is a long, while the image classes keep MalpracticeId as an int, so report ids above
	 * Integer.MAX_VALUE cannot be referenced from them.
	 */
	long id;
	String CountryId;
	String ExamNo;
	String ExamYear;
	String ExamDate;
	
	String CandidateName;
	String SubjectCode;
	String ExamType;
	String PaperCode;


	
	String Offence;
	String Invigilator;
	String Details;
	/**
	 * Examnum and ExamNo both hold an exam number and have separate accessors. Setting one leaves
	 * the other unchanged.
	 */
	String Examnum;
	String evidencePixUrl;
	String EvidenceString64;
	String loggedate;
	

	/**
	 * The sync state is an int that reads 0 until set.
	 */
	int isSync;
	String centercode;
	
	public int getIsSync() {
		return isSync;
	}

	public void setIsSync(int isSync) {
		this.isSync = isSync;
	}

	/**
	 * Evidence bytes, EvidenceString64 and evidencePixUrl are independent fields. Nothing here
	 * converts one into another, so callers must keep them consistent.
	 */
	byte[] Evidence;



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

	public String getPaperCode() {
		return PaperCode;
	}

	public void setPaperCode(String paperCode) {
		PaperCode = paperCode;
	}


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getExamnum() {
		return Examnum;
	}

	public void setExamnum(String examnum) {
		Examnum = examnum;
	}

	public String getOffence() {
		return Offence;
	}

	public void setOffence(String offence) {
		Offence = offence;
	}

	public String getInvigilator() {
		return Invigilator;
	}

	public void setInvigilator(String invigilator) {
		Invigilator = invigilator;
	}

	public String getDetails() {
		return Details;
	}

	public void setDetails(String details) {
		Details = details;
	}

	public byte[] getEvidence() {
		return Evidence;
	}

	public void setEvidence(byte[] evidence) {
		Evidence = evidence;
	}

	public String getEvidenceString64() {
		return EvidenceString64;
	}

	public void setEvidenceString64(String evidencestring64) {
		EvidenceString64 = evidencestring64;
	}

	public String getCentercode() {
		return centercode;
	}

	public void setCentercode(String centercode) {
		this.centercode = centercode;
	}

	public String getEvidencePixUrl() {
		return evidencePixUrl;
	}

	public void setEvidencePixUrl(String evidencePixUrl) {
		this.evidencePixUrl = evidencePixUrl;
	}

	public String getLoggedate() {
		return loggedate;
	}

	public void setLoggedate(String loggedate) {
		this.loggedate = loggedate;
	}

	public String getExamYear() {
		return ExamYear;
	}

	public void setExamYear(String examYear) {
		ExamYear = examYear;
	}

	public String getExamDate() {
		return ExamDate;
	}

	public void setExamDate(String examDate) {
		ExamDate = examDate;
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

}
