/*
 * Pairs a candidate id with a match score and fingerprint data, plus name, photo and subjects.
 * Because of compareTo, Collections.sort puts the highest score first. Arrays and the list are
 * kept as the same references the caller passed.
 */
package com.dalsato.neurotecfleet;

import com.digitalpersona.uareu.Fmd;

import java.util.List;

public class CandidateFingerScore implements Comparable<CandidateFingerScore> {
	private static final String TAG = NueroFleetUtil.class.getSimpleName();
	private int _score;
	private String _id;
	private byte[] _fingertemplate;
	private byte[] photo;

	private List<String> _subjects;
	private String _name;
	/**
	 * Fingerprint data in the library's Fmd form, held next to the raw template bytes; neither is
	 * derived from the other here.
	 */
	private Fmd fmd;



	public String get_name() {
		return _name;
	}



	public void set_name(String _name) {
		this._name = _name;
	}



	public byte[] getPhoto() {
		return photo;
	}



	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}



	public List<String> get_subjects() {
		return _subjects;
	}



	public void set_subjects(List<String> _subjects) {
		this._subjects = _subjects;
	}






	public CandidateFingerScore(){}
	
	
	
	
	public CandidateFingerScore(int _score, String _id, byte[] _fingertemplate) {
		super();
		this._score = _score;
		this._id = _id;
		this._fingertemplate = _fingertemplate;
	}



	public int get_score() {
		return _score;
	}



	public void set_score(int _score) {
		this._score = _score;
	}



	public String get_id() {
		return _id;
	}



	public void set_id(String _id) {
		this._id = _id;
	}



	public byte[] get_fingertemplate() {
		return _fingertemplate;
	}



	public void set_fingertemplate(byte[] _fingertemplate) {
		this._fingertemplate = _fingertemplate;
	}



	public Fmd getFmd() {
		return fmd;
	}



	public void setFmd(Fmd fmd) {
		this.fmd = fmd;
	}



	
	/**
	 * Higher score sorts first: comparing a score of 40 with 90 gives 90 - 40 = 50, so the 40
	 * entry goes after; equal scores give 0.
	 */
	@Override
	public int compareTo(CandidateFingerScore another) {
		
		return another._score - _score;
	}

}
