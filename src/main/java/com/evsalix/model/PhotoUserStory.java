/*
 * A user's story as parsed by Gson, with its takes, stats, dates and a cover file name. The cover
 * helpers choose a size bucket from the screen density. getCoverSizeTypeForcontext maps ldpi to
 * small, mdpi to medium, hdpi to large and every other density to medium. The other two
 * context-based methods turn that bucket into a cover URL or into the first take's matching size
 * entry.
 */
package com.evsalix.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.evsalix.Const;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class PhotoUserStory
{
	@SerializedName("_id")
	public String id;
	
	public String user_id;
	public String story_id;
	public User user;
	public String klass;
	
	@SerializedName("user_title")
	public String userTitle;
	
	@SerializedName("user_description")
	public String userDescription;
	
	@SerializedName("takes")
	public List<PhotoTake> takes;
	
	public PhotoStoryStats stats;
	
	public boolean loved;
	public boolean intv;
	
	@SerializedName("updated_at")
	public Date updatedAt;
	
	@SerializedName("closed_at")
	public Date closedAt;
	
	@SerializedName("cover")
	private String cover;
	
	public enum CoverSizeType{
		COVER_SIZE_TYPE_SMALL, 
		COVER_SIZE_TYPE_MEDIUM,
		COVER_SIZE_TYPE_LARGE
	}
	
	public String getCoverUrlForContext(Context context){
		
		String sizeFilename="";
		switch (getCoverSizeTypeForcontext(context)) {
			case COVER_SIZE_TYPE_SMALL:
				sizeFilename="small";
				break;
			case COVER_SIZE_TYPE_MEDIUM:
				sizeFilename="medium";
				break;
			case COVER_SIZE_TYPE_LARGE:
				sizeFilename="large";
				break;
			default:
				sizeFilename="medium";
				break;
		}
		
		// Only a relative cover name is rewritten; a null cover, one starting with "http", or a
		// name with no dot is returned unchanged.
		if (this.cover != null && !cover.startsWith("http")){
			StringTokenizer strTok = new StringTokenizer(this.cover, ".");
			if (strTok.countTokens() >= 2){
				String filename = "";
				// all tokens but the last form the name, the last one is the extension
				int tokenCount = strTok.countTokens();
				for (int x=0; x < tokenCount-1; x++){
					filename += strTok.nextToken();
				}
				// For "abc.jpg" on an mdpi screen this yields Const.CLOUDFRONT_URL followed by
				// "/pictures/abc_medium.jpg".
				String extension = strTok.nextToken();
				return String.format("%s/pictures/%s_%s.%s", Const.CLOUDFRONT_URL, filename, sizeFilename, extension);
			}
		}
		return cover;					
	}
	
	/**
	 * Performs the same rewrite as getCoverUrlForContext but takes the size suffix from the
	 * caller, so "abc.jpg" with "large" gives .../pictures/abc_large.jpg.
	 */
	public String getCoverUrlWithSize(String sizeFilename){
		
		if (this.cover != null && !cover.startsWith("http")){
			StringTokenizer strTok = new StringTokenizer(this.cover, ".");
			if (strTok.countTokens() >= 2){
				String filename = "";
				int tokenCount = strTok.countTokens();
				for (int x=0; x < tokenCount-1; x++){
					filename += strTok.nextToken();
				}
				String extension = strTok.nextToken();
				return String.format("%s/pictures/%s_%s.%s", Const.CLOUDFRONT_URL, filename, sizeFilename, extension);
			}
		}
		return cover;					
	}	
	
	/**
	 * Returns the first take's size entry for the density bucket (jpg160, jpg320 or jpg640). It
	 * returns null when there are no takes, when the first take is null, or when that take has no
	 * size map.
	 */
	public Size getCoverSizeForContext(Context context){
		
		Size cover=null;
		
		if (takes != null && takes.size()>0 && takes.get(0) != null){
			
			PhotoTake take = takes.get(0);
			if (take.sizeMap != null){
			
				SizeMap sm = take.sizeMap;
				
				
				switch (getCoverSizeTypeForcontext(context)) {
					case COVER_SIZE_TYPE_SMALL:
						cover=sm.jpg160;
						break;
					case COVER_SIZE_TYPE_MEDIUM:
						cover=sm.jpg320;
						break;
					case COVER_SIZE_TYPE_LARGE:
						cover=sm.jpg640;
						break;
					default:
						cover=sm.jpg320;
						break;
				}
			}
		}
		
		return cover;
	}
	
	public CoverSizeType getCoverSizeTypeForcontext(Context context){
		// Screens at xhdpi density and above fall to the default and get the medium bucket, the
		// same as mdpi.
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		CoverSizeType res = null;
		switch(densityDpi){
			case DisplayMetrics.DENSITY_LOW: //ldpi
				res=CoverSizeType.COVER_SIZE_TYPE_SMALL;
				break;
			case DisplayMetrics.DENSITY_MEDIUM: // mdpi
				res=CoverSizeType.COVER_SIZE_TYPE_MEDIUM;
				break;
			case DisplayMetrics.DENSITY_HIGH: // hdpi
				res=CoverSizeType.COVER_SIZE_TYPE_LARGE;
				break;
			default:
				res=CoverSizeType.COVER_SIZE_TYPE_MEDIUM;
				break;
		}
		return res;
	}
	
	public void setCover(String cover){
		this.cover = cover;
	}
}
