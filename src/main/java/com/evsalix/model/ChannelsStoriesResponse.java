/*
 * Gson-mapped response carrying a header background and logo, an id and title, a story count, and
 * lists of channels and stories. Gson fills the private fields through the JSON names in
 * @SerializedName, and the getters and setters only read and write them.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelsStoriesResponse {

	@SerializedName("bg_header")
	private String headerBackground;
	
	@SerializedName("logo_header")
	private String headerLogo;
	
	@SerializedName("_id")
	private String id;
	
	private String title;
	
	@SerializedName("stories_count")
	private int storiesCount;
	
	public List<Channel> channels;
	public List<Story> stories;
	public String getHeaderBackground() {
		return headerBackground;
	}
	public void setHeaderBackground(String headerBackground) {
		this.headerBackground = headerBackground;
	}
	public String getHeaderLogo() {
		return headerLogo;
	}
	public void setHeaderLogo(String headerLogo) {
		this.headerLogo = headerLogo;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public int getStoriesCount() {
		return storiesCount;
	}
	public void setStoriesCount(int storiesCount) {
		this.storiesCount = storiesCount;
	}
}
