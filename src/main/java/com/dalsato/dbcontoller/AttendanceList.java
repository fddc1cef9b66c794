/*
 * Serializable holder for a list of AttendanceRecord. The setter and getter pass the same list
 * reference in and out without copying it.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;
import java.util.List;

public class AttendanceList implements Serializable {

	private List<AttendanceRecord> Attendances;

	public List<AttendanceRecord> getAttendances() {
		return Attendances;
	}

	public void setAttendances(List<AttendanceRecord> attendances) {
		Attendances = attendances;
	}

}
