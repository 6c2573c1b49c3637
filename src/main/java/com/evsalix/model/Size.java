/*
 * Holds a width and height read from JSON keys "w" and "h".
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

public class Size {
	
	@SerializedName("w")
	public float width;
	
	@SerializedName("h")
	public float heigth;
}
