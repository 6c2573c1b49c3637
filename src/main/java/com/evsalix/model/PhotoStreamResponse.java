/*
 * Gson-mapped stream payload: its filters and options, lists of stories and users, and a
 * user-stories object.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhotoStreamResponse
{
	public Filters filters;
	public Options options;
	
	@SerializedName("stories")
    public List<Story> stories;
	
	@SerializedName("user_stories")
    public UserStories userStories;
    
    @SerializedName("users")
    public List<User> users;
}
