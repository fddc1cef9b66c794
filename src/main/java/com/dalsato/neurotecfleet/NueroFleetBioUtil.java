/*
 * Holds only a logging tag taken from the class's simple name and declares no methods.
 */
package com.dalsato.neurotecfleet;

public class NueroFleetBioUtil {
	
	private static final String TAG = NueroFleetBioUtil.class.getSimpleName();
	
}
