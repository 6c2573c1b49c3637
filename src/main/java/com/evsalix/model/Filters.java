/*
 * Gson-mapped filter values: a format, a state and a story id.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

public class Filters
{
    public String format;
    
    public String state;
	
    @SerializedName("story_id")
    public String storyId;
    
}
