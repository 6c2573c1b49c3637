/*
 * Holds one entry in a stream's take list as parsed by Gson: id, klass, actor, duration, mute
 * flag, location map and the intv and loved flags. Stream.getStreamTake fills takeUrl after
 * parsing, using klass and id to build the address. The other members only get or set the parsed
 * values.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class StreamTake {
	@SerializedName("_id")
	private String id;
	/**
	 * Stream.getStreamTake compares this with "Take" to choose between the takes and titles paths
	 * on the CDN.
	 */
	@SerializedName("klass")
	private String klass;
	@SerializedName("actor")
	private TakeActor actor;
	@SerializedName("duration")
	private float duration;
	@SerializedName("mute")
	private boolean mute;	
	@SerializedName("location")
	private HashMap<String, String> location;	
	/**
	 * Starts as false, and keeps that value when the JSON has no "intv" key, because Gson builds
	 * the object with its default constructor.
	 */
	@SerializedName("intv")
	private Boolean intv = new Boolean(false);
	/**
	 * This is a Boolean with no initial value, so it stays null unless the JSON or setLoved
	 * supplies it.
	 */
	@SerializedName("loved")
	private Boolean loved;

	/**
	 * Has no SerializedName, so Gson would read it from a "takeUrl" key; it is normally set by
	 * Stream.getStreamTake.
	 */
	private String takeUrl;

	public String getTakeUrl() {
		return takeUrl;
	}

	public void setTakeUrl(String takeUrl) {
		this.takeUrl = takeUrl;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public float getDuration() {
		return duration;
	}
	public void setDuration(float duration) {
		this.duration = duration;
	}
	public boolean isMute() {
		return mute;
	}
	public void setMute(boolean mute) {
		this.mute = mute;
	}
	public TakeActor getActor() {
		return actor;
	}
	public void setActor(TakeActor actor) {
		this.actor = actor;
	}

	public HashMap<String, String> getLocation() {
		return location;
	}

	public void setLocation(HashMap<String, String> location) {
		this.location = location;
	}

	/**
	 * Unboxes loved to a primitive, so loved must have been set by the JSON or by setLoved before
	 * this is called.
	 */
	public boolean isLoved() {
		return loved;
	}

	public void setLoved(boolean loved) {
		this.loved = loved;
	}

	public String getKlass() {
		return klass;
	}

	public void setKlass(String klass) {
		this.klass = klass;
	}

	/**
	 * Returns the boxed value as it is, so it can be null if the JSON sent a null "intv".
	 */
	public Boolean isIntv() { return intv; }

	public void setIntv(Boolean intv) { this.intv = intv;}
}
