/*
 * Scene is both an ActiveAndroid table row and a Gson-mapped object. Each field has a column name
 * for the local database and a JSON key for parsing. getAllScenes reads every stored row. The
 * inherited Model supplies the row id that toString prints, and that id is separate from sceneId.
 */
package com.evsalix.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

@Table(name = "Scene")
public class Scene extends Model implements Serializable {

	/**
	 * Returns every Scene row in the table, in whatever order the database yields them, since no
	 * orderBy is set.
	 */
	public static List<Scene> getAllScenes(){
		// This is how you execute a query
		return new Select().from(Scene.class).execute();
	}

	@Column(name = "sceneId")
	@SerializedName("id")
	private String sceneId;
	
	@Column(name = "position")
	@SerializedName("position")
	private Integer position;
	
	@Column(name = "title")
	@SerializedName("title")
	private String title;
	
	@Column(name = "subtitle")
	@SerializedName("subtitle")
	private String subtitle;
	
	@Column(name = "time")
	@SerializedName("time")
	private Integer time;
	
	@Column(name = "captureDevicePosition")
	@SerializedName("capture_device_position")
	private String captureDevicePosition;

	/**
	 * Starts as an empty map, so getTitleLink returns non-null until a parse or the setter
	 * replaces it.
	 */
	@Column(name = "titleLink")
	@SerializedName("title_link")
	private HashMap<String,String> titleLink = new HashMap<String,String>();
	
	/**
	 * Because it is a primitive, it is false when the JSON omits mute.
	 */
	@Column(name = "mute")
	@SerializedName("mute")
	private boolean mute;

   
	 public String getSceneId() {
			return this.sceneId;
	 }
	 public void setSceneId(String id) {
			this.sceneId = id;
	 }
	 public Integer getPosition() {
			return this.position;
	 }
	 public void setPosition(Integer position) {
			this.position = position;
	 }
	 public String getTitle() {
			return this.title;
	 }
	 public void setTitle(String title) {
			this.title = title;
	 }
	 
	 public String getSubtitle() {
			return this.subtitle;
	 }
	 public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
	 }

	 public Integer getTime() {
		 return this.time;
	 }
	 public void setTime(Integer time) {
			this.time = time;
	 }
	 
	 public String getCaptureDevicePosition() {
		 return this.captureDevicePosition;
	 }
	 public void setCaptureDevicePosition(String captureDevicePosition) {
			this.captureDevicePosition = captureDevicePosition;
	 }	  
	 
	 public HashMap<String,String> getTitleLink() {
		 return this.titleLink;
	 }
	 
	 public void setTitleLink(HashMap<String,String> titleLink){
		 this.titleLink = titleLink;
	}

	public boolean getMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	/**
	 * Prints the database row id from Model, which is null before the first save, together with
	 * sceneId.
	 */
	public String toString() {
	      return String.format("SCENE id: %d, scene id: %s", this.getId(), this.sceneId);
	}
}
