/*
 * Serializable exam centre with an id, name, centre code and custodian id. toString gives only the
 * name, so any list that shows the object as text displays the name.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class ExamCenter implements Serializable {

	String _name;
	String _id;
	String centreCode;
	String custid;
	
	private static final long serialVersionUID = -4150506224351581129L;

	public String getCustid() {
		return custid;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}
	
	
	public String getCentreCode() {
		return centreCode;
	}

	public void setCentreCode(String centreCode) {
		this.centreCode = centreCode;
	}

	/**
	 * custid is not a constructor argument and stays null until setCustid is called.
	 */
	public ExamCenter(String id, String name, String centrecode ) {
		_id = id;
		_name = name;
		centreCode=centrecode;
	}
	
	public String toString(){
		return _name;
	}

}
