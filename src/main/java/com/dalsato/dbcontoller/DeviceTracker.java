/*
 * Plain holder of device and install details: device id and serial number, client, app and
 * database versions, and availability flags with their dates. DbFileManager.getDeviceId fills only
 * the device id and serial number. The other fields stay null or 0 until set elsewhere.
 */
package com.dalsato.dbcontoller;

public class DeviceTracker {

	private String Deviceid;
	private String Client;
	private String Appversion;
	private String Dbversion;
	/**
	 * Both availability flags are long values and read 0 until set. This class gives no meaning to
	 * any other value.
	 */
	private long IsDbAvail;
	private long IsAppInstalled;
	private String AppInstalledDate;
	private String DbAvailDate;
	private String DeviceSerialNo;

	
	public String getDeviceid() {
		return Deviceid;
	}

	public void setDeviceid(String deviceid) {
		Deviceid = deviceid;
	}

	public long getIsDbAvail() {
		return IsDbAvail;
	}

	public void setIsDbAvail(long isDbAvail) {
		IsDbAvail = isDbAvail;
	}

	public long getIsAppInstalled() {
		return IsAppInstalled;
	}

	public void setIsAppInstalled(long isAppInstalled) {
		IsAppInstalled = isAppInstalled;
	}

	public String getAppInstalledDate() {
		return AppInstalledDate;
	}

	public void setAppInstalledDate(String appInstalledDate) {
		AppInstalledDate = appInstalledDate;
	}

	public String getDbAvailDate() {
		return DbAvailDate;
	}

	public void setDbAvailDate(String dbAvailDate) {
		DbAvailDate = dbAvailDate;
	}

	public String getClient() {
		return Client;
	}

	public void setClient(String client) {
		Client = client;
	}

	public String getAppversion() {
		return Appversion;
	}

	public void setAppversion(String appversion) {
		Appversion = appversion;
	}

	public String getDeviceSerialNo() {
		return DeviceSerialNo;
	}

	public void setDeviceSerialNo(String deviceSerialNo) {
		DeviceSerialNo = deviceSerialNo;
	}

	public String getDbversion() {
		return Dbversion;
	}

	public void setDbversion(String dbversion) {
		Dbversion = dbversion;
	}
}
