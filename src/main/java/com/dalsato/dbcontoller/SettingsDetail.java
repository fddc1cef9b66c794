/*
 * Holds the current country, exam type and exam year as ints, each 0 until set; MalpracticesRecord
 * and MalpracticeApiRequest keep the same values as strings.
 */
package com.dalsato.dbcontoller;

public class SettingsDetail {

	private int CountryID;
	private int ExamType;
	private int ExamYear;
	
	public int getCountryID() {
		return CountryID;
	}
	public void setCountryID(int countryID) {
		CountryID = countryID;
	}
	public int getExamType() {
		return ExamType;
	}
	public void setExamType(int examType) {
		ExamType = examType;
	}
	public int getExamYear() {
		return ExamYear;
	}
	public void setExamYear(int examYear) {
		ExamYear = examYear;
	}
}
