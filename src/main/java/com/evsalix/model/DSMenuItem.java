/*
 * One menu entry as parsed by Gson: its id, title, icon, type, colors, enabled flag, package,
 * store and URL links, and whether its title shows in the menu. The type string selects behaviour
 * through the isType helpers. Each helper is an exact, case-sensitive comparison, so a null or
 * differently cased type matches none of them.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

public class DSMenuItem
{
    public String getColorInMenu() {
		return colorInMenu;
	}

	public void setColorInMenu(String colorInMenu) {
		this.colorInMenu = colorInMenu;
	}

	public int getStoriesCount() {
		return storiesCount;
	}

	public void setStoriesCount(int storiesCount) {
		this.storiesCount = storiesCount;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getAndroidPackage() {
		return androidPackage;
	}

	public void setAndroidPackage(String androidPackage) {
		this.androidPackage = androidPackage;
	}

	public String getGooglePlay() {
		return googlePlay;
	}

	public void setGooglePlay(String googlePlay) {
		this.googlePlay = googlePlay;
	}

	public String getGooglePlayFallback() {
		return googlePlayFallback;
	}

	public void setGooglePlayFallback(String googlePlayFallback) {
		this.googlePlayFallback = googlePlayFallback;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@SerializedName("_id")
	private String id;

    @SerializedName("stories_count")
	private int storiesCount;
	
	private String icon;

	private String title;

	private String type;

	private String color;

	/**
	 * Raw color code without a leading '#'. MenuAdapter prefers it over color when it paints the
	 * row background.
	 */
	@SerializedName("color_menu")
	private String colorInMenu;

	/**
	 * Defaults to true, so an entry is enabled unless the JSON sets enabled to false. Gson keeps
	 * this initializer because it builds the object through the implicit no-argument constructor.
	 */
	private boolean enabled = true;

	@SerializedName("android_package")
	private String androidPackage;

	@SerializedName("googleplay")
	private String googlePlay;

	@SerializedName("googleplay_fallback")
	private String googlePlayFallback;

	private String url;
	
	/**
	 * Defaults to true, like enabled. When it is false, MenuAdapter hides the title view but keeps
	 * its space.
	 */
	@SerializedName("title_in_menu")
	private boolean titleInMenu = true;
	
	public boolean isTypeChannel()
	{
		return "channel".equals(this.type);
	}
	
	public boolean isTypeUrl()
	{
		return "url".equals(this.type);
	}

	public boolean isTypeActivities()
	{
		return "activities".equals(this.type);
	}

	public boolean isTypeUser()
	{
		return "user".equals(this.type);
	}
	
	public boolean isTypeContactUs()
	{
		return "contactus".equals(this.type);
	}

	public boolean isTypeVideo()
	{
		return "video".equals(this.type);
	}

	public boolean getTitleInMenu(){
		return this.titleInMenu;
	}
	public void setTitleInMenu(boolean _titleInMenu){
		this.titleInMenu = _titleInMenu;
	}
	
}
