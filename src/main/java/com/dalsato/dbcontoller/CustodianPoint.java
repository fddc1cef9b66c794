/*
 * Pairs an id with a display name. toString returns only the name, so any view that renders the
 * object as text shows the name while the id stays available.
 */
package com.dalsato.dbcontoller;

public class CustodianPoint {

	String _name;
	String _id;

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

	public CustodianPoint(String id, String name) {
		_id = id;
		_name = name;
	}
	
	public String toString(){
		return _name;
	}

}
