/*
 * Stores one user's recording of a story as an ActiveAndroid table row and moves it through the
 * state strings "recording", "toupload", "uploading", "uploaded" and "todelete". Each static query
 * filters by Const.USER_ID and selects rows by state or networkState. createTemporaryUserStory
 * writes a new row and its takes in one transaction, and the instance transition methods set
 * state, stamp closedAt once and save. Takes are loaded through takes() on every call, so
 * confirmed-take lists, upload progress and the next take to record are recomputed from the
 * database each time. toMap and toString turn the row and its takes into a server map and a debug
 * string.
 */
package com.evsalix.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.evsalix.Const;
import com.evsalix.components.DSFileManager;
import com.evsalix.rest.UploadService;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bson.types.ObjectId;

@Table(name = "UserStory")
public class UserStory extends Model {

    /**
     * Id of the Story template this recording follows, serialized as "story_id"; it is separate
     * from userStoryId, which identifies this recording itself and is serialized as "id".
     */
    @Column(name = "storyId")
    @SerializedName("story_id")
    public String storyId;
    @Column(name = "title")
    public String title;
    @Column(name = "userStoryId")
    @SerializedName("id")
    public String userStoryId;
    /**
     * Queries match these state strings exactly, while the isRecording-style checks below compare
     * them case-insensitively.
     */
    @Column(name = "state")
    public String state;
    /**
     * The only value set or queried in this class is "toupdate", written by markAsToDelete and
     * read by getUserStoriesToUpdate.
     */
    @Column(name = "networkState")
    public String networkState;
    @Column(name = "note")
    public String note;
    @Column(name = "client")
    public String client;
    @Column(name = "scenesCount")
    @SerializedName("scenes_count")
    public Integer scenesCount;
    @Column(name = "closedAt")
    @SerializedName("closed_at")
    public Date closedAt;
    @Column(name = "createdAt")
    @SerializedName("created_at")
    public Date createdAt;
    /**
     * Minimum number of confirmed takes that isSuitableForUpload requires;
     * createTemporaryUserStory copies it from the Story.
     */
    @Column(name = "required_takes")
    public int requiredTakes;
    public String picture;
    @SerializedName("picture_large")
    public String pictureLarge;
    @SerializedName("picture_medium")
    public String pictureMedium;
    @SerializedName("picture_small")
    public String pictureSmall;
    public String klass;
    public String message;
    public String url;
    @SerializedName("loves_count")
    public Integer lovesCount;
    @Column(name = "user_title")
    public String userTitle;
    @Column(name = "user_description")
    public String userDescription;
    @Column(name = "userId")
    public String userId;
    @Column(name = "fb_share")
    public boolean fbShare;
    @Column(name = "tw_share")
    public boolean twShare;

    public static List<UserStory> getAllUserStories() {
        return new Select().
                from(UserStory.class)
                .where("userId = ?", Const.USER_ID)
                .execute();
    }

    /**
     * executeSingle yields one matching row or null, and the extra userId condition keeps another
     * user's row with the same id from matching.
     */
    public static UserStory getUserStoryById(String id){
        return new Select().
                from(UserStory.class)
                .where("userStoryId = ? AND userId = ?", id, Const.USER_ID)
                .executeSingle();
    }

    /**
     * Builds the story row and one take per scene in a single transaction. On any exception the
     * trace is printed and endTransaction runs without setTransactionSuccessful, so nothing is
     * committed, and null is returned.
     */
    public static UserStory createTemporaryUserStory(Story story) {
        // Stays null if anything in the try block throws, so callers get null instead of a
        // half-built story.
        UserStory newStory = null;

        ActiveAndroid.beginTransaction();
        try {
            newStory = new UserStory();
            // The id is generated locally as an ObjectId string, so the row has a unique
            // userStoryId before any server has seen it.
            newStory.setUserStoryId(new ObjectId().toString());
            newStory.setUserId(Const.USER_ID);
            newStory.setClient(Const.APP_CLIENT);
            newStory.setStoryId(story.getId());
            newStory.setState("recording"); // state is now recording
            newStory.setScenesCount(story.getScenes().size()); // scenes count is taken from the story scenes
            newStory.setTitle(story.getTitle());
            newStory.setCreatedAt(new Date());
            newStory.setRequiredTakes(story.getRequiredTakes());
            // The story must be saved before its takes, so it has a row id that setUserStory can
            // reference.
            newStory.save();

            for (Scene scene : story.getScenes()) {
                // Creates one take per scene, typed "picture" or "video" from the story, so a
                // story with 4 scenes produces 4 takes.
                Take take = Take.createTake(story.getId(), scene, story.isPictureStory() ? "picture" : "video");
                take.setUserStory(newStory);
                take.save();
            }

            // Reached only when every save succeeded; without this call, endTransaction discards
            // all rows written above.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            newStory = null;
        } finally {
            ActiveAndroid.endTransaction();
        }

        return newStory;
    }

    /**
     * Rows flagged for a network update, oldest created first, so updates are sent in creation
     * order.
     */
    public static List<UserStory> getUserStoriesToUpdate() {
        return new Select().
                from(UserStory.class)
                .where("networkState = ? AND userId = ?", "toupdate", Const.USER_ID)
                .orderBy("createdAt")
                .execute();
    }
    /**
     * Unlike getUserStoriesToUpdate, this selects on state, not networkState.
     */
    public static List<UserStory> getUserStoriesToDelete() {
        return new Select().
                from(UserStory.class)
                .where("state = ? AND userId = ?", "todelete", Const.USER_ID)
                .orderBy("createdAt")
                .execute();
    }
    /**
     * Returns both queued and in-progress uploads, ordered by the close time that the transition
     * methods stamp.
     */
    public static List<UserStory> getUserStoriesForUpload() {
        return new Select().
                from(UserStory.class)
                .where("(state = ? OR state = ?)  AND userId = ?", "toupload", "uploading", Const.USER_ID)
                .orderBy("closedAt")
                .execute();
    }

    public static List<UserStory> getUserStoriesToUpload() {
        return new Select().
                from(UserStory.class)
                .where("state = ? AND userId = ?", "toupload", Const.USER_ID)
                .orderBy("createdAt")
                .execute();
    }

    public static List<UserStory> getUserStoriesUploading() {
        return new Select().
                from(UserStory.class)
                .where("state = ? AND userId = ?", "uploading", Const.USER_ID)
                .orderBy("createdAt")
                .execute();
    }

    /**
     * Moves the current user's recording stories to "todelete". toDelete skips any story that
     * already has a confirmed take, so partly recorded stories stay in "recording".
     */
    public static void markUserStoriesToDelete() {
        List<UserStory> recordingStories = new Select()
                .from(UserStory.class)
                .where("state = ? AND userId = ?", "recording", Const.USER_ID)
                .execute();

        if(recordingStories == null) return;
                
        for(UserStory userStory : recordingStories) {
            userStory.toDelete();
        }

    }

    /**
     * Removes queued or uploading stories that have no confirmed takes, together with their takes,
     * scenes and files. Stories with at least one confirmed take are left alone.
     */
    public static void deleteUploadedUserStories() {
        List<UserStory> uploadedUserStories = UserStory.getUserStoriesForUpload();

        if(uploadedUserStories == null) return;
        
        for(UserStory userStory : uploadedUserStories){
        	// getConfirmedTakes always builds a new list, so in practice only the empty-size check
        	// decides.
        	if(userStory.getConfirmedTakes() == null || userStory.getConfirmedTakes().size() == 0){
                userStory.deleteUserStoryAndTakes();
        	}
        }

    }

    /**
     * closedAt is set only on the first transition, so later moves to "uploading" or "uploaded"
     * keep the original close time and the closedAt ordering stays stable.
     */
    public void toUpload() {
        this.setState("toupload");
        if(this.getClosedAt() == null)
            this.setClosedAt(new Date());
        this.save();
    }

    public void uploading() {
        this.setState("uploading");
        if(this.getClosedAt() == null)
            this.setClosedAt(new Date());
        this.save();
    }

    public void uploaded() {
        this.setState("uploaded");
        if(this.getClosedAt() == null)
            this.setClosedAt(new Date());
        this.save();
    }

    /**
     * Marks and saves only when no take is confirmed; otherwise the row is not changed at all.
     */
    public void toDelete() {
    	if(this.getConfirmedTakes().size() <= 0){
    		this.setState("todelete");
    		this.save();
    	}
    }

    /**
     * Filters takes() in memory, so each call runs the take query again and returns a fresh list.
     */
    public List<Take> getConfirmedTakes(){
    	List<Take> takes = new ArrayList<Take>();
    	for(Take take : this.takes()){
    		if(take.isConfirmed()){
    			takes.add(take);
    		}
    	}
    	return takes;
    }
    
    /**
     * Discards each confirmed take, but leaves this story's own state unchanged and does not save
     * it.
     */
    public void discardConfirmedTakes(){
    	List<Take> takes = new ArrayList<Take>();
    	for(Take take : this.takes()){
    		if(take.isConfirmed()){
    			take.discard();
    		}
    	}
    }
    
    /**
     * Unlike toDelete, this marks the story whatever takes it has: it discards confirmed takes
     * first, then sets networkState so getUserStoriesToUpdate picks the row up.
     */
    public void markAsToDelete() {
        for(Take take : this.takes()){
            if(take.isConfirmed()){
                take.discard();
            }
        }

        this.setState("todelete");
        this.setNetworkState("toupdate");
        this.save();
    }

    /**
     * The total is the full size of uploaded takes plus confirmed takes. The done part is the full
     * size of uploaded takes plus segment size times uploaded segment count for each confirmed
     * take. Example: an uploaded take of 10 and a confirmed take of 20 with 3 segments of 4 give
     * total 30 and done 22.
     */
    public UploadService.UploadProgress getUploadProgress() {
    	UploadService.UploadProgress result = null;
    	
    	try {
	        List<Take> takes = this.takes();
	        long sumFilesizes = 0;
	        List<Take> uploadedTakes = new ArrayList<Take>();
	        for(Take take : takes) {
	            if(take.isUploaded()){
	                uploadedTakes.add(take);
	            }
	        }
	        List<Take> confirmedTakes = new ArrayList<Take>();
	        for(Take take : takes){
	        	if(take.isConfirmed()){
	        		confirmedTakes.add(take);
	        	}
	        }
	        long sumUploadedSizes = 0;
	
	        for(Take uploadedTake: uploadedTakes) {
	            // Compound assignment casts each float sum back to long, so fractional parts are
	            // dropped at every addition.
	            sumFilesizes += uploadedTake.getUploadFilesize().floatValue();
	            sumUploadedSizes += uploadedTake.getUploadFilesize().floatValue();
	        }
	
	        for(Take confirmedTake: confirmedTakes) {
	            int uploadedSegmentsCount = confirmedTake.getUploadedSegments().size();
	            Double segmentSize = UploadService.getSegmentSizeForTake(confirmedTake);
	            if(segmentSize != null){
	            	sumUploadedSizes += segmentSize.floatValue() * uploadedSegmentsCount;
	            }
	            else{
	            	// Without a segment size for any confirmed take, no progress can be computed
	            	// and the method returns null; exceptions also end in null after the stack
	            	// trace is printed.
	            	return null;
	            }
	            sumFilesizes += confirmedTake.getUploadFilesize().floatValue();
	        }
	
	        result =  new UploadService.UploadProgress(sumFilesizes, sumUploadedSizes);
    	} catch(Exception e){
    		e.printStackTrace();
    	}
        
        return result;
    }

    /**
     * Builds a fresh list of the takes that report isUploaded, querying takes() again on each
     * call.
     */
    public List<Take> getUploadedTakes() {
        List<Take> uploadedTakes = new ArrayList<Take>();
        List<Take> takes = this.takes();
        for(Take take : takes) {
            if(take.isUploaded()){
                uploadedTakes.add(take);
            }
        }
        return uploadedTakes;
    }

    /**
     * Deletes each take with its scene, then the story's files, then the row, all in one
     * transaction. There is no catch, so a failure skips setTransactionSuccessful, rolls back the
     * database changes and passes the exception to the caller.
     */
    public void deleteUserStoryAndTakes() {
        ActiveAndroid.beginTransaction();
        try {
            for (Take take : this.takes()) {
                take.deleteTakeAndScene();
            }
            DSFileManager.deleteUserStoryPath(this);
            this.delete();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public List<Take> takes() {
        // Loads Take rows whose "userStory" column holds this row's id; the result is never
        // cached, so each call queries again.
        return getMany(Take.class, "userStory");
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserStoryId() {
        return this.userStoryId;
    }

    public void setUserStoryId(String userStoryId) {
        this.userStoryId = userStoryId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getNetworkState() {
        return networkState;
    }

    public void setNetworkState(String networkState) {
        this.networkState = networkState;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public Integer getScenesCount() {
        return scenesCount;
    }

    public void setScenesCount(Integer scenesCount) {
        this.scenesCount = scenesCount;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getRequiredTakes() {
        return requiredTakes;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPictureLarge() {
        return pictureLarge;
    }

    public void setPictureLarge(String pictureLarge) {
        this.pictureLarge = pictureLarge;
    }

    public String getPictureMedium() {
        return pictureMedium;
    }

    public void setPictureMedium(String pictureMedium) {
        this.pictureMedium = pictureMedium;
    }

    public String getPictureSmall() {
        return pictureSmall;
    }

    public void setPictureSmall(String pictureSmall) {
        this.pictureSmall = pictureSmall;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequiredTakes(int requiredTakes) {
        this.requiredTakes = requiredTakes;
    }

    public Integer getLovesCount() {
        return lovesCount;
    }

    public void setLovesCount(Integer lovesCount) {
        this.lovesCount = lovesCount;
    }

    public String getUserTitle() {
        return userTitle;
    }

    public void setUserTitle(String userTitle) {
        this.userTitle = userTitle;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean getFbShare() {
        return fbShare;
    }

    public void setFbShare(boolean fbShare) {
        this.fbShare = fbShare;
    }

    public boolean getTwShare() {
        return twShare;
    }

    public void setTwShare(boolean twShare) {
        this.twShare = twShare;
    }

    /**
     * equalsIgnoreCase also matches "Recording" or "RECORDING", and it is false when state is
     * null.
     */
    public boolean isRecording() {
        if ("recording".equalsIgnoreCase(this.state))
            return true;
        else
            return false;
    }

    public boolean isToUpload() {
        if ("toupload".equalsIgnoreCase(this.state))
            return true;
        else
            return false;
    }

    public boolean isUploading() {
        if ("uploading".equalsIgnoreCase(this.state))
            return true;
        else
            return false;
    }

    public boolean isToDelete() {
        if ("todelete".equalsIgnoreCase(this.state))
            return true;
        else
            return false;
    }

    public String getKlass() {
        return klass;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    /**
     * Counts confirmed takes with a database query, not through takes(). Example: requiredTakes 3
     * with two confirmed takes gives false; with requiredTakes 0 the result is always true.
     */
    public boolean isSuitableForUpload() {
        List<Take> takes = new Select()
                .from(Take.class)
                .where("UserStory = ? AND state = ? AND userId = ?", this.getId(), "confirmed", Const.USER_ID)
                .execute();

        return takes.size() >= this.requiredTakes;
    }

    /**
     * Includes every unfinished state for the current user, whether or not the story has any
     * confirmed takes.
     */
    public static List<UserStory> getIncomplete() {
        return new Select()
                .from(UserStory.class)
                .where("(state = ? OR state = ? OR state = ?) AND userId = ?", "recording", "toupload", "uploading", Const.USER_ID)
                .execute();
    }

    /**
     * Same states as getIncomplete but for one story template, after which stories without a
     * confirmed take are dropped.
     */
    public static List<UserStory> getIncompleteForStoryId(String storyId) {
        List<UserStory> incompleteStories = new Select()
                .from(UserStory.class)
                .where("storyId = ? AND (state = ? OR state = ? OR state = ?) AND userId = ?", storyId, "recording", "toupload", "uploading", Const.USER_ID)
                .execute();

        // Removing through the Iterator avoids the ConcurrentModificationException that removing
        // from the list inside a for-each loop would throw.
        for (Iterator<UserStory> itr = incompleteStories.iterator(); itr.hasNext(); ) {
            UserStory userStory = itr.next();
            if(userStory.getConfirmedTakes().size() == 0){
            	itr.remove();
            }
        }

        return incompleteStories;
    }

    public String getUserStoryPath() {
        return DSFileManager.getUserStoryPath(this);
    }

    // returns the number of takes if no draft take was found
    public int getFirstTakeToRecordIndex() {
        // Counts takes in the order takes() returns them until the first draft. Example:
        // confirmed, confirmed, draft, draft gives 2, and no draft gives the full count.
        List<Take> takes = this.takes();
        int result = 0;
        for(Take take: takes){
            if(take.isDraft())
                break;
            result += 1;
        }
        return result;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("id", userStoryId);
        dict.put("story_id", storyId);
        dict.put("title", title);
        dict.put("scenes_count", scenesCount);
        dict.put("state", state);
        dict.put("note", note);
        dict.put("closed_at", closedAt);
        dict.put("client", client);
        dict.put("user_title", userTitle);
        dict.put("user_description", userDescription);
        dict.put("fb_share", fbShare);
        dict.put("tw_share", twShare);
        dict.put("klass", klass);

        ArrayList<HashMap<String, Object>> takes = new ArrayList<HashMap<String, Object>>();


        for (Take take : takes()) {
            // Null takes are skipped so the "takes" list holds only real take maps.
            if (take != null) {
                takes.add(take.toMap());
            }
        }

        dict.put("takes", takes);

        return dict;
    }

    @Override
    public String toString() {
        // Prints the local row id with %d next to the userStoryId string, then adds one indented
        // line per take and per its scene.
        String desc = String.format("UserStory id: %d userstory id: %s state: %s", getId(), this.userStoryId, this.state);
        for(Take take : this.takes()){
            desc += "\n   " + take.toString();
            desc += "\n   " + take.scene.toString();
        }
        return desc;
    }

}
