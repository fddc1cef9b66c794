/*
 * Serializable value pairing a subject code with its name; toString returns only the name, so
 * anything that shows it through toString displays the name.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class Subject implements Serializable  {

	String subjectCode; String subjectName;

	public Subject(String subjectCode, String subjectName){
		this.subjectCode = subjectCode;
		this.subjectName = subjectName;
	}

	public String getSubjectCode() {
		return subjectCode;
	}

	@Override
	public String toString() {
		return subjectName;
	 }
}
