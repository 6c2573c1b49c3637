/*
 * Maps a stream document read by Gson: the stream and story ids, a CDN base address, the ordered
 * list of takes, the music entries and two untyped option maps. getStreamTake is the only logic.
 * It takes a take from the list by position and writes its playable video URL into it before
 * returning it, so code that needs StreamTake.getTakeUrl must fetch the take through this method.
 */
package com.evsalix.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class Stream {
	/**
	 * The annotations tie each field to its JSON key, for example "_id" to id, so the Java names
	 * can differ from the payload.
	 */
	@SerializedName("_id")
	private String id;
	@SerializedName("story_id")
	private String storyId;
	@SerializedName("cdn")
	private String cdn;
	@SerializedName("takes")
	private List<StreamTake> takes;
	/**
	 * The values in createdWith and loopWith are left as Object, so Gson fills them with whatever
	 * types it parses.
	 */
	@SerializedName("created_with")
	private HashMap<String, Object> createdWith;
	@SerializedName("loop_with")
	private HashMap<String, Object> loopWith;
	@SerializedName("music")
	private List<StreamMusic> music;
	
	/**
	 * Changes the list element itself, so the URL stays on that take afterwards. With cdn "C",
	 * klass "Take" and id "a1", the URL is "C/takes/a1_mp4640.mp4"; any other klass uses
	 * "/titles/". A pos outside the list throws IndexOutOfBoundsException, and a null takes list
	 * or null klass throws NullPointerException.
	 */
	public StreamTake getStreamTake(int pos) {
		StreamTake take = takes.get(pos);

		take.setTakeUrl(cdn + (take.getKlass().equals("Take") ? "/takes/":"/titles/") + take.getId() + "_mp4640.mp4");
		
		return take;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStoryId() {
		return storyId;
	}
	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}
	public String getCdn() {
		return cdn;
	}
	public void setCdn(String cdn) {
		this.cdn = cdn;
	}
	public List<StreamTake> getTakes() {
		return takes;
	}
	public void setTakes(List<StreamTake> takes) {
		this.takes = takes;
	}
	public HashMap<String, Object> getCreatedWith() {
		return createdWith;
	}
	public void setCreatedWith(HashMap<String, Object> createdWith) {
		this.createdWith = createdWith;
	}
	public HashMap<String, Object> getLoopWith() {
		return loopWith;
	}
	public void setLoopWith(HashMap<String, Object> loopWith) {
		this.loopWith = loopWith;
	}
	public List<StreamMusic> getMusic() {
		return music;
	}
	public void setMusic(List<StreamMusic> music) {
		this.music = music;
	}

}
