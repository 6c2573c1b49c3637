/*
 * One shape for every sign-in reply: Gson fills only the keys a given reply carries and leaves the
 * others null.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of every reply of Mediaset's sign-in API. error_code: 0 ok, 3 unknown user or wrong
 * password, 5 no account yet.
 */
public class MediasetResponse {

	/**
	 * An int, so a reply without error_code reads as 0, the same value as success; check it before
	 * reading tokens or result.
	 */
	@SerializedName("error_code")
	private int errorCode;
	@SerializedName("os_token")
	private String osToken;
	@SerializedName("token")
	private String token;
	@SerializedName("tw_screen_name")
	private String twScreenName;
	@SerializedName("result")
	private String result;
	@SerializedName("email")
	private String email;
	@SerializedName("password")
	private String password;

	public int getErrorCode() {
		return errorCode;
	}
	public String getOsToken() {
		return osToken;
	}
	public String getToken() {
		return token;
	}
	public String getTwScreenName() {
		return twScreenName;
	}
	public String getResult() {
		return result;
	}
	public String getEmail() {
		return email;
	}
	public String getPassword() {
		return password;
	}
}
