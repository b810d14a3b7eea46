/*
 * Holds the connection and device settings as a plain bean that is stored as one object in
 * preferences under the key AppConstants.APP_CONFIG. get and save go through PreferencesUtil, and
 * SyncService reads the same "appConfig" key directly before each sync to get the host and port.
 * Fields keep Java defaults until set, so an unset port reads as 0 and an unset string reads as
 * null.
 */
package com.caldaro.datalogging.utils;

import android.content.Context;

import com.caldaro.utility.PreferencesUtil;

public class AppConfig {
	
	private String hostName;
	private int port;
	private String syncFrequency;
	private String vehicleid;
	private String driverid;
	private String deviceid;
	private String buttonid;
	private boolean logon;
    private boolean keyon;
	
	/**
	 * Returns whatever PreferencesUtil rebuilds from the stored entry for the key; callers see the
	 * settings from the last save.
	 */
	public static AppConfig get(Context context) {
		return PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
	}
	
	/**
	 * Replaces the whole stored object, so every field is written, not only the ones just changed.
	 */
	public static void save(Context context, AppConfig appConfig) {
		PreferencesUtil.put(context, AppConstants.APP_CONFIG, appConfig);
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the syncFrequency
	 */
	public String getSyncFrequency() {
		return syncFrequency;
	}

	/**
	 * @param syncFrequency the syncFrequency to set
	 */
	public void setSyncFrequency(String syncFrequency) {
		this.syncFrequency = syncFrequency;
	}

	/**
	 * @return the vehicleid
	 */
	public String getVehicleid() {
		return vehicleid;
	}

	/**
	 * @param vehicleid the vehicleid to set
	 */
	public void setVehicleid(String vehicleid) {
		this.vehicleid = vehicleid;
	}

	/**
	 * @return the driverid
	 */
	public String getDriverid() {
		return driverid;
	}

	/**
	 * @param driverid the driverid to set
	 */
	public void setDriverid(String driverid) {
		this.driverid = driverid;
	}

	/**
	 * @return the deviceid
	 */
	public String getDeviceid() {
		return deviceid;
	}

	/**
	 * @param deviceid the deviceid to set
	 */
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	/**
	 * @return the buttonid
	 */
	public String getButtonid() {
		return buttonid;
	}

	/**
	 * @param buttonid the buttonid to set
	 */
	public void setButtonid(String buttonid) {
		this.buttonid = buttonid;
	}

	/**
	 * @return the logon
	 */
	public boolean isLogon() {
		return logon;
	}

	/**
	 * @param logon the logon to set
	 */
	public void setLogon(boolean logon) {
		this.logon = logon;
	}

	/**
	 * @return the keyon
	 */
	public boolean isKeyon() {
		return keyon;
	}

	/**
	 * @param keyon the keyon to set
	 */
	public void setKeyon(boolean keyon) {
		this.keyon = keyon;
	}
}
