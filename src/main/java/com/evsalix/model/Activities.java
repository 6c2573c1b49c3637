/*
 * Gson-mapped holder of a list of activity streams plus two nullable row limits.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Activities
{
	@SerializedName("maxactorsrows")
	public Integer maxActorsRows;
	@SerializedName("maxuserstoriesrows")
	public Integer maxUserStoriesRows;
	public List<ActivityStream> activities;
}
