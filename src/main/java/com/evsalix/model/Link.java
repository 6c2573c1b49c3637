/*
 * One description link as Gson reads it, Serializable so it can be put in an Intent or Bundle as a
 * serializable extra.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of one link of a story's description.
 */
public class Link implements Serializable {

	@SerializedName("text")
	private String text;
	@SerializedName("url")
	private String url;
	@SerializedName("title")
	private String title;
	/**
	 * "video" for a link that plays in the video player; any other value opens a web page.
	 */
	@SerializedName("type")
	private String type;

	public String getText() {
		return text;
	}
	public String getUrl() {
		return url;
	}
	public String getTitle() {
		return title;
	}
	/**
	 * Null-safe and case-insensitive: a missing type gives false, so the link is treated as a web
	 * page.
	 */
	public boolean isVideoLink() {
		return "video".equalsIgnoreCase(type);
	}
}
