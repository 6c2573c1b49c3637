/*
 * Holds a story record that Gson fills from JSON, with @SerializedName mapping snake_case keys
 * such as "vanity_url" to fields. It travels between Android components as a Parcelable, so
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order and
 * types. Inserting a field in one but not the other shifts every later value. Booleans travel as
 * single bytes, while lists, maps and stats use Java serialization. The rest are accessors plus
 * derived checks for vanity links, picture stories and the Android fallback URL.
 */
package com.evsalix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class Story implements Parcelable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled from the JSON "_id" key, separately from id, which comes from "id"; the parcel
     * carries both.
     */
    public @SerializedName("_id") String storyId;

    private String id;
	private String title;
    private String subtitle;
    private String description;
    private String cover;
	@SerializedName("cover_web") private String coverWeb;
    private String vanity;
    @SerializedName("vanity_url") private String vanityUrl;
    @SerializedName("main_channel") private String mainChannel;
    @SerializedName("is_new") private boolean isNew;
    @SerializedName("is_expired") private boolean isExpired;
    @SerializedName("can_share") private boolean canShare;
    @SerializedName("can_piuuno") private boolean canPiuUno;
    @SerializedName("can_love") private boolean canLove;
    @SerializedName("scenes") private ArrayList<Scene> scenes;

    private StoryStats stats;
    private float vignette;
    @SerializedName("required_takes") private int requiredTakes;
    private ArrayList<String> authors;
    @SerializedName("share_msg_tw") private String shareMsgTw;
    @SerializedName("share_msg_fb") private String shareMsgFb;
    private String cdn;
    /**
     * Each entry is a raw JSON object that Gson decodes into a map, so its values keep Gson's
     * generic types.
     */
    private ArrayList<HashMap<String, Object>> starring;
    private boolean loved;
    @SerializedName("player_logo") private String playerLogo;
    @SerializedName("player_brand") private String playerBrand;
    @SerializedName("user_rating") private String userRating;
    /**
     * isPictureStory compares this to "picture"; a null value means the story is not a picture
     * story.
     */
    private String klass;
    /**
     * Has a getter only; Gson and createFromParcel assign the field directly.
     */
    @SerializedName("description_link") private ArrayList<Link> descriptionLink;
    @SerializedName("is_user_title_editable") private boolean isUserTitleEditable;
    @SerializedName("is_user_description_editable") private boolean isUserDescriptionEditable;
    @SerializedName("is_user_title_required") private boolean isUserTitleRequired;
    @SerializedName("is_user_description_required") private boolean isUserDescriptionRequired;
    @SerializedName("need_user_rating") private boolean needsUserRating;

    /**
     * Maps a platform key to a fallback URL; getFallbackURL reads only the "android" entry.
     */
    private HashMap<String, String> fallbacks;

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getCover() {
		return cover;
	}
	
	public void setCover(String cover) {
		this.cover = cover;
	}
	
	public String getVanity() {
		return vanity;
	}
	
	public void setVanity(String vanity) {
		this.vanity = vanity;
	}
	
	public String getVanityUrl() {
		return vanityUrl;
	}
	
	public void setVanityUrl(String vanityUrl) {
		this.vanityUrl = vanityUrl;
	}
    
	/**
	 * Adds the stream id as a query parameter: vanityUrl "v" with streamId "42" gives
	 * "v?streamId=42". A null or empty streamId returns vanityUrl unchanged.
	 */
	public String getVanityUrl(String streamId) {
		if(streamId != null && !streamId.isEmpty()){
			return this.getVanityUrl() +  "?streamId=" + streamId;
		} else {
			return this.getVanityUrl();
		}
	}
	
	public boolean getIsNew() {
		return isNew;
	}
	
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public String getMainChannel() {
		return mainChannel;
	}
	
	public void setMainChannel(String mainChannel) {
		this.mainChannel = mainChannel;
	}

    public StoryStats getStats() {
        return stats;
    }

    public void setStats(StoryStats stats) {
        this.stats = stats;
    }

    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    public void setScenes(ArrayList<Scene> scenes) {
        this.scenes = scenes;
    }

    public float getVignette() {
		return vignette;
	}

	public void setVignette(float vignette) {
		this.vignette = vignette;
	}

	public int getRequiredTakes() {
		return requiredTakes;
	}

	public void setRequiredTakes(int requiredTakes) {
		this.requiredTakes = requiredTakes;
	}

	public ArrayList<String> getAuthors() {
		return authors;
	}

	public void setAuthors(ArrayList<String> authors) {
		this.authors = authors;
	}

	public String getShareMsgTw() {
		return shareMsgTw;
	}

	public void setShareMsgTw(String shareMsgTw) {
		this.shareMsgTw = shareMsgTw;
	}

	public String getShareMsgFb() {
		return shareMsgFb;
	}

	public void setShareMsgFb(String shareMsgFb) {
		this.shareMsgFb = shareMsgFb;
	}

	public String getCdn() {
		return cdn;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	public ArrayList<HashMap<String, Object>> getStarring() {
		return starring;
	}

	public void setStarring(ArrayList<HashMap<String, Object>> starring) {
		this.starring = starring;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public boolean getLoved() {
		return loved;
	}

	public void setLoved(boolean loved) {
		this.loved = loved;
	}

	public String getPlayerLogo() {
		return playerLogo;
	}

	public void setPlayerLogo(String playerLogo) {
		this.playerLogo = playerLogo;
	}

	public String getUserRating() {
		return userRating;
	}

	public void setUserRating(String userRating) {
		this.userRating = userRating;
	}

	public String getKlass() {
		return klass;
	}

	public void setKlass(String klass) {
		this.klass = klass;
	}

	public ArrayList<Link> getDescriptionLink() {
		return descriptionLink;
	}

	public String getPlayerBrand() {
		return playerBrand;
	}

	public void setPlayerBrand(String playerBrand) {
		this.playerBrand = playerBrand;
	}

	public boolean isTitleEditable() {
		return isUserTitleEditable;
	}

	public void setTitleEditable(boolean isTitleEditable) {
		this.isUserTitleEditable = isTitleEditable;
	}

	public boolean isTitleRequired() {
		return isUserTitleRequired;
	}

	public void setTitleRequired(boolean isTitleRequired) {
		this.isUserTitleRequired = isTitleRequired;
	}

	public boolean isDescriptionEditable() {
		return isUserDescriptionEditable;
	}

	public void setDescriptionEditable(boolean isDescriptionEditable) {
		this.isUserDescriptionEditable = isDescriptionEditable;
	}

	public boolean isDescriptionRequired() {
		return isUserDescriptionRequired;
	}

	public void setDescriptionRequired(boolean isDescriptionRequired) {
		this.isUserDescriptionRequired = isDescriptionRequired;
	}

	/**
	 * The comparison ignores case, so "Picture" also matches; a null klass gives false.
	 */
	public boolean isPictureStory() {
        return "picture".equalsIgnoreCase(klass);
    }

    /**
     * Returns null both when no fallbacks map was received and when the map has no "android" key.
     */
    public String getFallbackURL(){
        return fallbacks != null ? fallbacks.get("android") : null;
    }
    
    /**
     * isExpired has no setter and is set only by Gson or by createFromParcel.
     */
    public boolean isRecordingExpired() {
		return isExpired;
	}
    
    /**
     * A non-null but empty URL still counts as having no fallback.
     */
    public boolean hasFallbackURL(){
        return (getFallbackURL() != null && !getFallbackURL().isEmpty());
    }

	public boolean isNeedsUserRating() {
		return needsUserRating;
	}

	public void setNeedsUserRating(boolean needsUserRating) {
		this.needsUserRating = needsUserRating;
	}

	public String getCoverWeb() {
		return coverWeb;
	}

	public void setCoverWeb(String coverWeb) {
		this.coverWeb = coverWeb;
	}

	public boolean canShare() {
		return canShare;
	}
	
	public void setCanShare(boolean canShare) {
		this.canShare = canShare;
	}

	public boolean canLove() {
		return canLove;
	}

	public void setCanLove(boolean canLove) {
		this.canLove = canLove;
	}

	public boolean canPiuUno() {
		return canPiuUno;
	}
	
	/**
	 * Zero means the parcel contains no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes here defines the parcel layout, and CREATOR reads the values back in
	 * exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(cover);
		dest.writeString(playerLogo);
		dest.writeString(vanity);
		dest.writeString(vanityUrl);
		dest.writeString(klass);
		// Each boolean is written as one byte, 1 for true and 0 for false; the reader treats any
		// non-zero byte as true.
		dest.writeByte((byte) (isUserTitleEditable ? 1 : 0));
		dest.writeByte((byte) (isUserDescriptionEditable ? 1 : 0));
		dest.writeByte((byte) (isUserTitleRequired ? 1 : 0));
		dest.writeByte((byte) (isUserDescriptionRequired ? 1 : 0));
		dest.writeString(playerBrand);
		dest.writeByte((byte) (needsUserRating ? 1 : 0));
		dest.writeString(coverWeb);
		dest.writeByte((byte) (canShare ? 1 : 0));
		dest.writeString(storyId);
		dest.writeString(subtitle);
		dest.writeString(mainChannel);
		dest.writeByte((byte) (isNew ? 1 : 0));
		dest.writeByte((byte) (isExpired ? 1 : 0));
		dest.writeByte((byte) (canPiuUno ? 1 : 0));
		dest.writeByte((byte) (canLove ? 1 : 0));
		// writeSerializable needs the list elements, StoryStats, Link and the map values to be
		// Serializable at runtime, or writing throws.
		dest.writeSerializable(scenes);
		dest.writeSerializable(stats);
		dest.writeFloat(vignette);
		dest.writeInt(requiredTakes);
		dest.writeSerializable(authors);
		dest.writeString(shareMsgTw);
		dest.writeString(shareMsgFb);
		dest.writeString(cdn);
		dest.writeSerializable(starring);
		dest.writeByte((byte) (loved ? 1 : 0));
		dest.writeString(userRating);
		dest.writeSerializable(descriptionLink);
		dest.writeSerializable(fallbacks);
	}

	public void setCanPiuUno(boolean canPiuUno) {
		this.canPiuUno = canPiuUno;
	}
	
	/**
	 * Rebuilds a Story by reading each value in the same order and with the same type that
	 * writeToParcel used.
	 */
	public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
		@Override
		public Story createFromParcel(Parcel source) {
			Story s = new Story();
			s.setId(source.readString());
			s.setTitle(source.readString());
			s.setDescription(source.readString());
			s.setCover(source.readString());
			s.setPlayerLogo(source.readString());
			s.setVanity(source.readString());
			s.setVanityUrl(source.readString());
			s.setKlass(source.readString());
			s.setTitleEditable(source.readByte() != 0);
			s.setDescriptionEditable(source.readByte() != 0);
			s.setTitleRequired(source.readByte() != 0);
			s.setDescriptionRequired(source.readByte() != 0);
			s.setPlayerBrand(source.readString());
			s.setNeedsUserRating(source.readByte() != 0);
			s.setCoverWeb(source.readString());
			s.setCanShare(source.readByte() != 0);
			// storyId, isExpired, descriptionLink and fallbacks are assigned directly because they
			// have no setters.
			s.storyId = source.readString();
			s.setSubtitle(source.readString());
			s.setMainChannel(source.readString());
			s.setIsNew(source.readByte() != 0);
			s.isExpired = source.readByte() != 0;
			s.setCanPiuUno(source.readByte() != 0);
			s.setCanLove(source.readByte() != 0);
			// These unchecked casts rely on the parcel holding the same type that was written at
			// this position; a null that was written comes back as null.
			s.setScenes((ArrayList<Scene>) source.readSerializable());
			s.setStats((StoryStats) source.readSerializable());
			s.setVignette(source.readFloat());
			s.setRequiredTakes(source.readInt());
			s.setAuthors((ArrayList<String>) source.readSerializable());
			s.setShareMsgTw(source.readString());
			s.setShareMsgFb(source.readString());
			s.setCdn(source.readString());
			s.setStarring((ArrayList<HashMap<String, Object>>) source.readSerializable());
			s.setLoved(source.readByte() != 0);
			s.setUserRating(source.readString());
			s.descriptionLink = (ArrayList<Link>) source.readSerializable();
			s.fallbacks = (HashMap<String, String>) source.readSerializable();

			return s;
		}

		// Parcelable.Creator requires this so that typed Story arrays can be created while
		// unparceling.
		@Override
		public Story[] newArray(int size) {
			return new Story[size];
		}
	};

}
