/*
 * Holds one user as Gson reads and writes it. Some fields are public and read directly, others go
 * through accessors, and Gson handles both kinds the same way through their annotations. Two
 * helpers add logic: validateAge checks the 13-year minimum against the current date, and
 * isIncomplete tests the state string.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Calendar;

/**
 * Gson model of a user. SessionManager keeps the logged-in user as JSON in its preferences, and
 * /you/update sends this object as its body, so every field is a plain instance field.
 */
public class User {

	@SerializedName("_id")
	private String id;
	/**
	 * user_id is a different key from _id; both are kept as sent.
	 */
	@SerializedName("user_id")
	public String userId;
	@SerializedName("authentication_token")
	private String authenticationToken;
	/**
	 * "draft" for an account whose data must be completed at login; "incomplete" for an account
	 * that is asked, by the red stripe, to complete its registration.
	 */
	@SerializedName("state")
	public String state;
	@SerializedName("email")
	private String email;
	/**
	 * Only a setter exists, but Gson still reads and writes the field itself.
	 */
	@SerializedName("password")
	private String password;
	@SerializedName("name")
	public String name;
	@SerializedName("full_name")
	public String fullName;
	@SerializedName("picture")
	public String picture;
	/**
	 * "M/D/YYYY".
	 */
	@SerializedName("birthday")
	private String birthday;
	/**
	 * terms and termsAccepted also have only setters and reach the JSON through Gson alone.
	 */
	@SerializedName("terms")
	private String terms;
	@SerializedName("terms_accepted")
	private boolean termsAccepted;
	@SerializedName("fb_uid")
	public String fbUid;
	@SerializedName("tw_uid")
	public String twUid;
	@SerializedName("following")
	public boolean following;
	@SerializedName("followers_count")
	private int followersCount;
	@SerializedName("following_count")
	private int followingCount;
	@SerializedName("user_stories_count")
	private int userStoriesCount;
	/**
	 * Untyped map from Gson, so nested objects inside it are further maps, not model classes.
	 */
	@SerializedName("settings")
	public LinkedTreeMap settings;

	public User() {
	}

	/**
	 * True when the person born on that day (month 1-12) is at least 13 years old today.
	 */
	public static boolean validateAge(int year, int month, int day) {
		// Now minus 13 years is the latest birth moment allowed.
		Calendar minBirth = Calendar.getInstance();
		minBirth.add(Calendar.YEAR, -13);
		Calendar birth = Calendar.getInstance();
		// clear() zeroes the time of day, so birth is midnight, while minBirth keeps the current
		// time. A person born exactly 13 years ago today therefore passes.
		birth.clear();
		// Calendar months start at 0, hence month - 1. The calendar is lenient, so out-of-range
		// values roll over: day 32 of month 1 becomes day 1 of month 2.
		birth.set(year, month - 1, day);
		// Passes when the birth is on or before the limit. If today is day D, a birth on day D
		// thirteen years back gives true, and a birth the day after gives false.
		return !birth.after(minBirth);
	}

	public boolean isIncomplete() {
		// A null state or "draft" gives false.
		return "incomplete".equalsIgnoreCase(state);
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAuthenticationToken() {
		return authenticationToken;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPicture() {
		return picture;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setTerms(String terms) {
		this.terms = terms;
	}
	public void setTermsAccepted(boolean termsAccepted) {
		this.termsAccepted = termsAccepted;
	}
	public String getFbUid() {
		return fbUid;
	}
	public void setFbUid(String fbUid) {
		this.fbUid = fbUid;
	}
	public String getTwUid() {
		return twUid;
	}
	public void setTwUid(String twUid) {
		this.twUid = twUid;
	}
	public boolean getFollowing() {
		return following;
	}
	public void setFollowing(boolean following) {
		this.following = following;
	}
	public int getFollowersCount() {
		return followersCount;
	}
	public int getFollowingCount() {
		return followingCount;
	}
	public int getUserStoriesCount() {
		return userStoriesCount;
	}
	public LinkedTreeMap getSettings() {
		return settings;
	}
	public void setSettings(LinkedTreeMap settings) {
		this.settings = settings;
	}
}
