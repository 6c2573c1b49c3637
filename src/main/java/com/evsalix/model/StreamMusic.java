/*
 * Gson model of a music cue; from and to are floats, so a cue can fall between whole seconds, and
 * both are 0 when missing.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one music track of a stream: it plays from "from" to "to", in seconds of stream
 * time.
 */
public class StreamMusic {

	@SerializedName("url")
	private String url;
	@SerializedName("from")
	private float from;
	@SerializedName("to")
	private float to;

	public String getUrl() {
		return url;
	}
	public float getFrom() {
		return from;
	}
	public float getTo() {
		return to;
	}
}
