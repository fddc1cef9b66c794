/*
 * Mutable record of one candidate: identity strings, nine subject slots, a passport string and two
 * fingerprint byte arrays, filled field by field through setters with no validation. The arrays
 * are stored and returned as the same references, so callers share them. The subject slots are
 * read back only through getRegisteredSubjectDetails, which filters out unused ones.
 */
package com.dalsato.dbcontoller;

import java.util.ArrayList;

public class CandidateDetail {

	private String Id;
	private String Candid;
	private String Name;
	private String ExamNum;
	private String Gender;
	private String Dob;
	private String CentreID;
	private String Subject1;
	private String Subject2;
	private String Subject3;
	private String Subject4;
	private String Subject5;
	private String Subject6;
	private String Subject7;
	private String Subject8;
	private String Subject9;
	private String Passport;
	private byte[] LeftFinger;
	private byte[] RightFinger;

	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public String getCandid() {
		return Candid;
	}
	public void setCandid(String candid) {
		Candid = candid;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getExamNum() {
		return ExamNum;
	}
	public void setExamNum(String examNum) {
		ExamNum = examNum;
	}
	public String getGender() {
		return Gender;
	}
	public void setGender(String gender) {
		Gender = gender;
	}
	public String getDob() {
		return Dob;
	}
	public void setDob(String dob) {
		Dob = dob;
	}
	public String getCentreID() {
		return CentreID;
	}
	public void setCentreID(String centreID) {
		CentreID = centreID;
	}
	public void setSubject1(String subject1) {
		Subject1 = subject1;
	}
	public void setSubject2(String subject2) {
		Subject2 = subject2;
	}
	public void setSubject3(String subject3) {
		Subject3 = subject3;
	}
	public void setSubject4(String subject4) {
		Subject4 = subject4;
	}
	public void setSubject5(String subject5) {
		Subject5 = subject5;
	}
	public void setSubject6(String subject6) {
		Subject6 = subject6;
	}
	public void setSubject7(String subject7) {
		Subject7 = subject7;
	}
	public void setSubject8(String subject8) {
		Subject8 = subject8;
	}
	public void setSubject9(String subject9) {
		Subject9 = subject9;
	}
	public void setPassport(String passport) {
		Passport = passport;
	}
	public byte[] getLeftFinger() {
		return LeftFinger;
	}
	public void setLeftFinger(byte[] leftFinger) {
		LeftFinger = leftFinger;
	}
	public byte[] getRightFinger() {
		return RightFinger;
	}
	public void setRightFinger(byte[] rightFinger) {
		RightFinger = rightFinger;
	}

	/**
	 * Walks the nine slots in order and keeps only real entries in a raw ArrayList of strings;
	 * slots "Maths", "N/A", null, "" and "Biology" give [Maths, Biology], and a record with none
	 * gives an empty list, never null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getRegisteredSubjectDetails() {
		ArrayList subjects = new ArrayList();
		for (String s : new String[] { Subject1, Subject2, Subject3, Subject4, Subject5, Subject6, Subject7, Subject8, Subject9 }) {
			// Null is tested first so isEmpty never runs on a missing slot; the "N/A" test is
			// exact and untrimmed, so "n/a" or " N/A" would be kept.
			if (s != null && !s.isEmpty() && !s.equals("N/A")) {
				subjects.add(s);
			}
		}
		return subjects;
	}
}
