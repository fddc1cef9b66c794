/*
 * Carries one malpractice image as base64 text, with its own id and the id of the report it
 * belongs to. ExamRecordForSyn groups these objects for syncing.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class MalpracticeImageModel implements Serializable{

	private int Id;
	private int MalpracticeId;
	private String Base64Images;
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public int getMalpracticeId() {
		return MalpracticeId;
	}
	public void setMalpracticeId(int malpracticeId) {
		MalpracticeId = malpracticeId;
	}
	public String getBase64Images() {
		return Base64Images;
	}
	public void setBase64Images(String base64Images) {
		Base64Images = base64Images;
	}
}
