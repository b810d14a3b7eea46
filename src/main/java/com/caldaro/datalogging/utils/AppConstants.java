/*
 * Holds the preferences key under which AppConfig is saved and read.
 */
package com.caldaro.datalogging.utils;

public class AppConstants {

	public static final String APP_CONFIG = "appConfig";
}
