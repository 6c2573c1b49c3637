/*
 * Nullable integer counters for a story, read as plain public fields.
 */
package com.evsalix.model;

public class PhotoStoryStats
{
	public Integer fallback;
	public Integer intv;
	public Integer looped;
	public Integer loves;
	public Integer piuuno;
	public Integer played;
}
