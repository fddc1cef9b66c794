/*
 * Tracks one stored malpractice image by file name rather than by content, together with its
 * report id, an int sync status and the sync date as text. MalpracticeImageModel, by contrast,
 * carries the image itself as base64. All fields default to 0 or null until set.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class MalpracticeImageRecord implements Serializable{

	private int Id;
	private int MalpracticeId;
	private String Filename;
	private int SynchStatus;
	private String SynchDate;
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
	public String getFilename() {
		return Filename;
	}
	public void setFilename(String filename) {
		Filename = filename;
	}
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
	
	
}
