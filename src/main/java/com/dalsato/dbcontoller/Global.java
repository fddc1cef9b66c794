/*
 * Lazily created process-wide singleton carrying the current settings and a candidate name;
 * getInstance is synchronized so first callers share one instance, while field access is
 * unsynchronized.
 */
package com.dalsato.dbcontoller;

public final class Global {

	static Global sInstance;
	private SettingsDetail setting;
	private String candidateName;

	private Global() {

	}

	public static synchronized Global getInstance() {
		if (sInstance == null) {
			sInstance = new Global();
		}
		return sInstance;
	}

	public SettingsDetail getSetting() {
		return setting;
	}
	public void setSetting(SettingsDetail setting) {
		this.setting = setting;
	}
	public void setCandidateName(String candidateName) {
		this.candidateName = candidateName;
	}
}
