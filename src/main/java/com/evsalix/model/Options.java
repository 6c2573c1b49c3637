/*
 * Plain holder of a fields string, a limit, a page and a group.
 */
package com.evsalix.model;

public class Options
{
	public String fields;
	public Integer limit;
	public Integer page;
	public String group;
}
