/*
 * Describes one exam paper by code, name, type and the subject code it belongs to, all set
 * together by the constructor and changeable through setters; it is Serializable with no fixed
 * serialVersionUID.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class Paper implements Serializable  {

	private String PaperCode;
	private String PaperName;
	private String PaperType;
	private String SubjectCode;
	
	
	public Paper(String paperCode, String paperName, String paperType, String subjectCode){
		PaperCode = paperCode;
		PaperName = paperName;
		PaperType = paperType;
		SubjectCode = subjectCode;
	}
	
	public String getPaperCode() {
		return PaperCode;
	}
	public void setPaperCode(String paperCode) {
		PaperCode = paperCode;
	}
	public String getPaperName() {
		return PaperName;
	}
	public void setPaperName(String paperName) {
		PaperName = paperName;
	}
	public String getPaperType() {
		return PaperType;
	}
	public void setPaperType(String paperType) {
		PaperType = paperType;
	}
	public String getSubjectCode() {
		return SubjectCode;
	}
	public void setSubjectCode(String subjectCode) {
		SubjectCode = subjectCode;
	}
	
	/**
	 * Returns the name, so a display that renders the object through toString shows names while
	 * callers read the code through getPaperCode.
	 */
	@Override
	public String toString() {
		return getPaperName();
	 }
	
}
