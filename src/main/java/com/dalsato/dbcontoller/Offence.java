/*
 * Pairs an offence type with its code in two package-visible fields; unlike Paper and State it is
 * not Serializable.
 */
package com.dalsato.dbcontoller;

public class Offence {

	String OffenceType;
	String Code;
	
	public String getOffenceType() {
		return OffenceType;
	}

	public void setOffenceType(String offenceType) {
		OffenceType = offenceType;
	}

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		Code = code;
	}

	/**
	 * Returns only the type text, so anything that renders the object through toString shows the
	 * type and not the code.
	 */
	public String toString(){
		return OffenceType;
	}
}
