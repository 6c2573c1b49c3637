/*
 * Pairs a count with a list of PhotoUserStory items and has no logic of its own.
 */
package com.evsalix.model;

import java.util.List;

public class UserStories {
	public Integer count;
	public List<PhotoUserStory> items;	
}
