/*
 * Holds one activity-stream entry exactly as Gson fills it from JSON: top-level actors and text, a
 * type string, and a nested Content object. Callers read everything through getters, and nothing
 * here sets or checks the fields.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of one entry of an activity stream (/you/activity_stream/*.json). additional_type is
 * "love", "action", "signup" or "subscription"; content holds the user stories or the users that
 * the entry is about.
 */
public class ActivityStream {

	@SerializedName("actors")
	private List<User> actors;
	@SerializedName("text")
	private String text;
	@SerializedName("additional_type")
	private String additionalType;
	@SerializedName("content")
	private Content content;

	/**
	 * Static nested class, so Gson can create it without an outer instance. Its actors list is
	 * separate from the outer one, and either list stays null when the JSON omits its key.
	 */
	public static class Content {
		@SerializedName("user_stories")
		private List<UserStory> userStories;
		@SerializedName("actors")
		private List<User> actors;

		public List<UserStory> getUserStories() {
			return userStories;
		}
		public List<User> getActors() {
			return actors;
		}
	}

	public List<User> getActors() {
		return actors;
	}
	public String getText() {
		return text;
	}
	public String getAdditionalType() {
		return additionalType;
	}
	public Content getContent() {
		return content;
	}
}
