package com.bravotro.utils;

/**
 * Settings shared by the screens. Each build writes its own values in when its activities start
 * (see IPInfoDetectiveAdsActivity.initConstants).
 */
public class Constants {

	/**
	 * Off and empty until a build writes its values in; ShowOnMapAds reads enableAdd and
	 * enableGoogleAnalytics.
	 */
	public static boolean enableFlurry = false;
	public static boolean enableAdd = false;
	public static boolean enableGoogleAnalytics = false;
	public static String version = "";
	/**
	 * Joined with the class names below in Intent.setClassName to start screens.
	 */
	public static String PACKAGE_NAME = "";

	/** Class names of the screens the library starts. */
	public static String ipInfoDetectiveActivity = "";
	public static String ShowOnMap = "";
	public static String IPRangeInfo = "";
	public static String TracertPing = "";

	/** The server is asked over HTTPS; only its location lookup (GeoIPData) goes over HTTP. */
	public static boolean isSSL = true;
	/** The app's server, host and port. */
	public static String host = "localhost:8443";

	public static boolean WAS_GDPR_SHOWN = false;
}
