/*
 * Groups malpractice requests and their images into one serializable object for syncing. Both
 * lists start null, and the setters store the given references without copying.
 */
package com.dalsato.dbcontoller;

import com.dalsato.models.MalpracticeApiRequest;

import java.io.Serializable;
import java.util.List;

public class ExamRecordForSyn implements Serializable{

	private List<MalpracticeApiRequest> Malpractices;
	
	private List<MalpracticeImageModel> MalpracticeImages;
	
	public List<MalpracticeImageModel> getMalpracticeImages() {
		return MalpracticeImages;
	}

	public void setMalpracticeImages(List<MalpracticeImageModel> malpracticeImages) {
		this.MalpracticeImages = malpracticeImages;
	}

	

	public ExamRecordForSyn() {
		super();
	}

	public List<MalpracticeApiRequest> getMalpractices() {
		return Malpractices;
	}

	public void setMalpractices(List<MalpracticeApiRequest> malpractices) {
		this.Malpractices = malpractices;
	}
	

}
