/*
 * Holds only the id and name Gson reads for a take's author; both stay null when the JSON lacks
 * them.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the user who shot a take of a stream.
 */
public class TakeActor {

	@SerializedName("_id")
	private String id;
	@SerializedName("name")
	private String name;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
}
