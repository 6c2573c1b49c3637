/*
 * Stores one captured video or picture for a scene of a user story as an ActiveAndroid row. Its
 * state moves from "draft" to "confirmed" to "uploaded". confirmed and discard each change the
 * take and mark the owning UserStory "toupdate" in a single transaction. The file is uploaded in
 * chunks: createSegments splits the file size into location and length maps and stores the pending
 * and sent lists as JSON text. setUploadSegmentSended then moves each sent chunk from one list to
 * the other, and both use in-memory caches that are filled lazily. toMap builds the key and value
 * form of the take for sending.
 */
package com.evsalix.model;

import android.os.Build;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.evsalix.Const;
import com.evsalix.Utils;
import com.evsalix.components.DSFileManager;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;

@Table(name = "Take")
public class Take extends Model {
	/**
	 * A new ObjectId string set by createTake; getTakeById and deleteTakeAndScene look the take up
	 * by this value.
	 */
	@Column(name = "takeId")
	public String takeId;
	@Column(name = "userStory")
	public UserStory userStory;
	@Column(name = "sceneId")
	public String sceneId;
	/**
	 * The cascade rule removes this take's row when its Scene row is deleted.
	 */
	@Column(name = "scene", onDelete= Column.ForeignKeyAction.CASCADE)
	public Scene scene;
	@Column(name = "storyId")
	public String storyId;
	@Column(name = "createdAt")
	public Date createdAt;

	@Column(name = "shotAt")
	public Date shotAt;

	@Column(name = "updatedAt")
	public Date updatedAt;

	@Column(name = "userDescription")
	@SerializedName("user_description")
	public String userDescription;

	@Column(name = "device")
	public String device;

	@Column(name = "appVersion")
	public String appVersion;

	@Column(name = "duration")
	public Integer duration;

	// Values draft-confirmed-uploaded
	@Column(name = "state")
	public String state;

	/**
	 * Defaults to false; confirmed sets the real value.
	 */
	@Column(name = "fromRoll")
	private boolean fromRoll = false;
	
	@Column(name = "captureDevicePosition")
	public String captureDevicePosition;
	
	@Column(name = "filter")
	public String filter;

    @Column(name = "sessionId")
    public String sessionId;

	@Column(name = "takeType")
	public String takeType;

	@Column(name = "width")
	public Double width;

	@Column(name = "height")
	private Double height;

	@Column(name = "uploadSegmentSize")
	public Double uploadSegmentSize;

	@Column(name = "uploadFilesize")
	public Double uploadFilesize;

	/**
	 * JSON text of the segments still waiting to be uploaded, written by createSegments and
	 * setUploadSegmentSended.
	 */
	@Column(name = "segments")
	private String segments;

	/**
	 * JSON text of the segments already sent, kept in the same location and length form as
	 * segments.
	 */
	@Column(name = "uploadedSegments")
	private String uploadedSegments;
	
	/**
	 * Has no Column annotation, so it is filled only from the JSON key "p" and is never stored in
	 * the table.
	 */
	@SerializedName("p")
	public SizeMap sizeMap;

	public static final String TAKE_TYPE_VIDEO = "video";
	public static final String TAKE_TYPE_PICTURE = "picture";

	/**
	 * Not a column, so it lives only in memory and is lost when the take is reloaded; discard
	 * clears it.
	 */
	boolean trimmed;


	public static List<Take> getAllTakes() {
		return new Select().from(Take.class).execute();
	}
	
	/**
	 * Matches on the scene's row id from Model.getId, not on the sceneId string.
	 */
	private static  List<Take> getTakesForScene(Scene scene) {
		return new Select().from(Take.class).where("scene = ?", scene.getId()).execute();
	}

	public String getCaptureDevicePosition() {
		return captureDevicePosition;
	}

	public void setCaptureDevicePosition(String captureDevicePosition) {
		this.captureDevicePosition = captureDevicePosition;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getSceneId() {
		return sceneId;
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	public Date getShotAt() {
		return shotAt;
	}

	public void setShotAt(Date timestamp) {
		this.shotAt = timestamp;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}

	public String getTakeId() {
		return takeId;
	}

	public void setTakeId(String takeId) {
		this.takeId = takeId;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public boolean isFromRoll() {
		return fromRoll;
	}

	public void setFromRoll(boolean fromRoll) {
		this.fromRoll = fromRoll;
	}

	public UserStory getUserStory() {
		return userStory;
	}

	public void setUserStory(UserStory userStory) {
		this.userStory = userStory;
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

	/**
	 * Both checks return false when takeType is null or holds any other value.
	 */
	public Boolean isPicture() {
		return TAKE_TYPE_PICTURE.equals(takeType);
	}

	public Boolean isVideo() {
		return TAKE_TYPE_VIDEO.equals(takeType);
	}

	/**
	 * Parses the column once and caches the list in segmentsToUpload; setUploadSegmentSended edits
	 * that same cached list.
	 */
	public List<LinkedTreeMap<String, Double>> getSegments() {
		if (segmentsToUpload == null) {
			segmentsToUpload = deserializeSegments(segments);
		}
		return segmentsToUpload;
	}

	public List<LinkedTreeMap<String, Double>> getUploadedSegments() {
		if (segmentsUploaded == null) {
			segmentsUploaded = deserializeSegments(uploadedSegments);
		}
		return segmentsUploaded;
	}

	public Double getUploadSegmentSize() {
		return uploadSegmentSize;
	}

	/**
	 * On the first call it reads the size from the file through DSFileManager and saves the row,
	 * so later calls do not touch the file.
	 */
	public Double getUploadFilesize() {
		if (uploadFilesize == null) {
			uploadFilesize = DSFileManager.getTakeFilesize(this);
			save();
		}
		return uploadFilesize;
	}

	public boolean isTrimmed() {
		return trimmed;
	}

	public void setTrimmed(boolean trimmed) {
		this.trimmed = trimmed;
	}

	public static Take getTakeById(String takeId) {
		return new Select().from(Take.class).where("takeId = ?", takeId).executeSingle();
	}
	
	
	/**
	 * Saves the scene so it has a row id before it is used as a foreign key, but does not save the
	 * take, and userStory is left unset; the caller must set it and save.
	 */
	public static Take createTake(String storyId, Scene scene, String takeType) {
		Take take = new Take();
		take.takeId = new ObjectId().toString();
		take.createdAt = new Date();
		take.sceneId = scene.getSceneId();
		take.storyId = storyId;
		take.captureDevicePosition = scene.getCaptureDevicePosition();
		take.state = "draft";
		scene.save();
		take.scene = scene;
		take.takeType = takeType;
		return take;
	}
	
	/**
	 * The transaction makes the take update and the story's "toupdate" flag commit together or not
	 * at all; userStory must not be null. Each call generates a new sessionId.
	 */
	public void confirmed(boolean fromRoll) {
		ActiveAndroid.beginTransaction();
		try {

			setState("confirmed");
			setShotAt(new Date());
			setUpdatedAt(new Date());
			setDevice(Build.MODEL);
			setAppVersion(Const.APP_VERSION);
			setFromRoll(fromRoll);
            sessionId = new ObjectId().toString();
			save();

			userStory.setNetworkState("toupdate");
			userStory.save();

			ActiveAndroid.setTransactionSuccessful();

		} finally {

			ActiveAndroid.endTransaction();

		}

	}
	
	/**
	 * The take files are deleted before the database save. A rollback would restore the row but
	 * not the deleted files.
	 */
	public void discard() {
		ActiveAndroid.beginTransaction();
		try {
		setState("draft");
		setShotAt(null);
		setDuration(null);
		setUpdatedAt(new Date());
		setDevice(null);
		deleteTakeFile();
		setTrimmed(false);
		save();

			userStory.setNetworkState("toupdate");
			userStory.save();

			ActiveAndroid.setTransactionSuccessful();

		} finally {

			ActiveAndroid.endTransaction();

		}
	}
	
	/**
	 * Unlike confirmed and discard, this uses no transaction and does not touch the UserStory.
	 */
	public void uploaded() {
		setState("uploaded");
		save();
	}
	
	public boolean isDraft() {
		return "draft".equalsIgnoreCase(getState());
	}
	
	public boolean isConfirmed() {
		return "confirmed".equalsIgnoreCase(getState());
	}
	
	public boolean isUploaded() {
		return "uploaded".equalsIgnoreCase(getState());
	}
	
	public String getTakeFilePath() {
		return DSFileManager.getTakeFilePath(this);
	}

	public String getThumbFilePath() {
		return DSFileManager.getTakeThumbFilePath(this);
	}
	
	public void deleteTakeFile () {
		DSFileManager.deleteTakeFiles(this);
	}
	
	/**
	 * The take's row is deleted first, and then the remaining takes of the scene are queried. The
	 * scene is removed when none are left, or when the only one left carries this takeId.
	 */
	public void deleteTakeAndScene() {
		ActiveAndroid.beginTransaction();
		try {		
		deleteTakeFile();
		delete();
		Scene scene = getScene();
		if (scene != null) {
			List<Take> takes = Take.getTakesForScene(scene);
			// && binds tighter than ||, so the last test reads as a single remaining take whose id
			// matches this one.
			if (takes == null || takes.size() == 0 || takes.size() == 1 && takes.get(0).getTakeId().equalsIgnoreCase(takeId)) {
				scene.delete();
			}
		}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	@Override
	public String toString() {
		// Calls userStory.getUserStoryId(), so userStory must not be null.
		return String.format("Take id: %s userStory: %s state: %s", takeId, userStory.getUserStoryId(), state);
	}

	ArrayList<LinkedTreeMap<String, Double>> segmentsToUpload = null;
	ArrayList<LinkedTreeMap<String, Double>> segmentsUploaded = null;

	/**
	 * Splits the file into segments of segSize bytes, the last one shorter. For a file of 2500
	 * bytes and segSize 1000 you get (0,1000), (1000,1000) and (2000,500). A segSize below 1 gives
	 * length 0, so pos never advances. Segments already sent, given as JSON strings, are removed
	 * from the pending list. Both lists, the segment size and the file size are then saved. The
	 * cached lists filled by getSegments and getUploadedSegments are not touched here.
	 */
	public List<LinkedTreeMap<String, Double>> createSegments(Double segSize, List<String>uploadedSegmentsString) {
		int totalsize = getUploadFilesize().intValue();
		ArrayList<LinkedTreeMap<String, Double>> segments = new ArrayList<LinkedTreeMap<String, Double>>();
		Double length;
		for (int pos = 0; pos < totalsize; pos = pos + length.intValue()) {
			LinkedTreeMap<String, Double> segment = new LinkedTreeMap<String, Double>();
			segment.put("location", (double) pos);
			// length is computed after location is stored, and the loop update then advances pos
			// by it.
			length = (double)Math.min(segSize.intValue(), totalsize-pos);
			segment.put("length", length);
			segments.add(segment);
		}

		Gson gson = new Gson();
		ArrayList<LinkedTreeMap<String, Double>> uploadedSegments = new ArrayList<LinkedTreeMap<String, Double>>();
		for (String segString:uploadedSegmentsString) {
			// Gson reads the numbers into these maps as Doubles, so they compare equal to the maps
			// built above when the keys and values match.
			LinkedTreeMap<String, Double> uploadedSegment = gson.fromJson(segString, LinkedTreeMap.class);
			uploadedSegments.add(uploadedSegment);
		}
		for (LinkedTreeMap<String, Double> uploadedSegment:uploadedSegments) {
			// Uses map equality, so an uploaded entry only matches when it has exactly the keys
			// location and length with equal values.
			int index = segments.indexOf(uploadedSegment);
			if (index > -1 && index < segments.size()) {
				segments.remove(index);
			}
		}

		String uploadedSegmentsJson = serializeSegments(uploadedSegments);
		String segmentsJson = serializeSegments(segments);

		this.uploadedSegments = uploadedSegmentsJson;
		this.segments = segmentsJson;
		this.uploadSegmentSize = segSize;
		this.uploadFilesize = (double)totalsize;
		save();

		return segments;
	}

	private String serializeSegments(ArrayList<LinkedTreeMap<String, Double>> segments) {
		Gson gson = new Gson();
		return gson.toJson(segments);
	}

	private ArrayList<LinkedTreeMap<String, Double>> deserializeSegments(String segments) {
		Gson gson = new Gson();
		// With the raw ArrayList type, Gson returns LinkedTreeMap elements holding Double numbers.
		// A null or empty string gives null, which becomes an empty list.
		ArrayList<LinkedTreeMap<String, Double>> list = gson.fromJson(segments, ArrayList.class);
		return list == null ? new ArrayList<LinkedTreeMap<String, Double>>() : list;
	}

	/**
	 * Loads both caches if needed and removes the segment from the pending list. It adds the
	 * segment to the sent list only when it is not already there, so sending the same segment
	 * twice is harmless. Both lists are then written back as JSON and saved.
	 */
	public void setUploadSegmentSended(LinkedTreeMap<String, Double> segment) {
		if (segmentsToUpload == null) {
			segmentsToUpload = deserializeSegments(segments);
		}
		if (segmentsUploaded == null) {
			segmentsUploaded = deserializeSegments(uploadedSegments);
		}

		int index = segmentsToUpload.indexOf(segment);
		if (index >= 0 && index < segmentsToUpload.size()) {
			segmentsToUpload.remove(index);
		}
		int sendedSegmentIndex = segmentsUploaded.indexOf(segment);
		if (sendedSegmentIndex < 0) {
			segmentsUploaded.add(segment);
		}
		segments = serializeSegments(segmentsToUpload);
		uploadedSegments = serializeSegments(segmentsUploaded);
		save();
	}

	/**
	 * Dates stay Date objects in the map, and "device" comes from Utils.getDeviceName rather than
	 * the stored device field.
	 */
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", takeId);
		map.put("story_id", storyId);
		map.put("scene_id", sceneId);
		map.put("updated_at", updatedAt);
		map.put("crated_at", createdAt);
		map.put("shot_at", shotAt);
		map.put("capture_device_position", captureDevicePosition);
		map.put("device", Utils.getDeviceName());
		map.put("duration", duration);
		map.put("state", state);
		map.put("app_version", appVersion);
		map.put("from_roll", fromRoll);
		return map;
	}
}
