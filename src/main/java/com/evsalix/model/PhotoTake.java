/*
 * One take of a story: its id, scene id, two flags, a user description and, under JSON key "p", a
 * size map.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

public class PhotoTake
{
	@SerializedName("_id")
	public String id;
	public boolean intv;
	public boolean loved;
	
	@SerializedName("scene_id")
	public String sceneId;
	
	@SerializedName("p")
	public SizeMap sizeMap;
	
	@SerializedName("user_description")
	public String userDescription;
}
