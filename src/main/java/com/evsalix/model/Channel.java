/*
 * Read-only channel data filled by Gson from the keys named in each annotation. Fields keep Java
 * defaults, null or 0 for storiesCount, when a key is absent.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a channel, as listed by /channels.json and under a channel header.
 */
public class Channel {

	@SerializedName("_id")
	private String id;
	@SerializedName("title")
	private String title;
	/**
	 * Hex colour without the '#'.
	 */
	@SerializedName("color")
	private String color;
	@SerializedName("stories_count")
	private int storiesCount;
	/**
	 * bg_header and logo_header are kept as the strings sent; nothing here loads or checks them.
	 */
	@SerializedName("bg_header")
	private String headerBackground;
	@SerializedName("logo_header")
	private String headerLogo;

	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getColor() {
		return color;
	}
	public int getStoriesCount() {
		return storiesCount;
	}
	public String getHeaderBackground() {
		return headerBackground;
	}
	public String getHeaderLogo() {
		return headerLogo;
	}
}
