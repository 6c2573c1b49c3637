/*
 * Holds app-wide static values: the logged-in user id, client identifiers, and web addresses built
 * once at class load from the "evsalix.host" system property or a default host.
 */
package com.evsalix;

/**
 * App-wide constants. The web addresses below take their scheme and host from the system property
 * "evsalix.host" when it is set (e.g. "http://127.0.0.1:8123"), as the REST clients do.
 */
public class Const {

	/**
	 * Id of the logged-in user; MainActivity.presentApp sets it. The local UserStory queries filter
	 * on it.
	 */
	public static String USER_ID;

	public static String TW_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static String TW_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * GCM sender id.
	 */
	public static String GOOGLE_API_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * None of these fields is final, so any code can reassign them at run time.
	 */
	public static String EVSALIX_CLIENT = "EvsalixAndroid";
	public static String APP_VERSION = "1.0";
	public static String APP_CLIENT = "android";
	public static String APP_PACKAGE = "com.evsalix";

	/**
	 * CDN base URL, with no trailing slash.
	 */
	public static String CLOUDFRONT_URL = System.getProperty("evsalix.host", "https://cdn.photoapp.example") + "/cdn";

	/**
	 * Formats with one %s: the language.
	 */
	public static String TERMS_LINK = System.getProperty("evsalix.host", "https://www.photoapp.example") + "/%s/terms";
	/**
	 * Takes the same single %s as TERMS_LINK; String.format with "it" gives a value ending in
	 * "/it/terms_publication". The host is read once at class load, so setting the property later
	 * changes nothing.
	 */
	public static String TERMS_LINK_PUBLICATION = System.getProperty("evsalix.host", "https://www.photoapp.example") + "/%s/terms_publication";
}
