/*
 * Pairs a state id with its name; getStateID and getStateName read the fields ID and State, and
 * toString shows the name.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;

public class State implements Serializable  {

	/**
	 * A fixed id keeps serialized State objects readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = -419875463541581129L;
	String ID; String State;
	
	public String toString() {
		return State;
	 }
	
	public State(String stateId, String stateName){
		ID = stateId;
		State = stateName;
	}

	public String getStateID() {
		return ID;
	}

	public void setStateID(String stateId) {
		ID = stateId;
	}

	public String getStateName() {
		return State;
	}

	public void setStateName(String stateName) {
		State = stateName;
	}
}
