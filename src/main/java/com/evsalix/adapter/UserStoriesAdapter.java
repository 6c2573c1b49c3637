/*
 * Lays out a flat list of user stories two per row for a list view, each row showing up to two
 * story cells with cover, title, love and play controls. getCount and getView both read entries
 * and maxRowToShow, so setEntries and setMaxRowToShow should come before the list's next layout.
 * Click listeners are attached once per inflated row and read the story from the clicked view's
 * tag, which getView rewrites on every bind, so recycled rows report the story they currently
 * show. Callbacks go to the listener set by setListener and are dropped while it is null.
 */
package com.evsalix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.UserStory;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class UserStoriesAdapter extends BaseAdapter {
	/**
	 * Each callback receives the whole row view, not the tapped child; clickOnMore gets no story,
	 * though the more view carries one in its tag.
	 */
	public interface UserStoriesAdapterListener {
		void clickOnCover(View v,UserStory userStory);
		void clickOnTitle(View v,UserStory userStory);
		void clickOnLoveButton(View v,UserStory userStory);
		void clickOnPlayButton(View v,UserStory userStory);
		void clickOnLovedCount(View v,UserStory userStory);
		void clickOnMore(View v);
	}
	
	private final Context context;
	/**
	 * Starts as an empty list so getCount and getView work before setEntries; the list passed
	 * later is kept by reference, not copied.
	 */
	private List<UserStory> entries = Collections.emptyList();
	private UserStoriesAdapterListener mListener = null;	
	/**
	 * Zero means no limit; a positive value caps the row count and turns the cells from its last
	 * slot on into a more link.
	 */
	private int maxRowToShow=0;
	
	public UserStoriesAdapter(final Context context){	
		this.context = context;
	}
	
	public void setEntries(final List<UserStory> entries){
		this.entries = entries;
	}
	
	public void setListener(UserStoriesAdapterListener l){
		mListener=l;
	}
	
	public void setMaxRowToShow(int maxRow){
		this.maxRowToShow=maxRow;
	}

	@Override
	public int getCount() {
		// Two stories per row, rounded up: 5 entries give ceil(2.5) = 3 rows, and with
		// maxRowToShow 2 this becomes 2.
		int size = (int) Math.ceil((float)entries.size()/2.0);
		if (maxRowToShow > 0)
			size = Math.min(size, maxRowToShow);
		return size;
	}

	@Override
	public Object getItem(int pos) {
		// The stories row pos shows: entries 2*pos and, when there is one, 2*pos+1.
		return this.entries.subList(pos*2, Math.min(pos*2+2, this.entries.size()));
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View userStoryRow = convertView;
		
		if(userStoryRow == null){
			final LayoutInflater lInflater = (LayoutInflater) this.context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			userStoryRow = lInflater.inflate(R.layout.user_story_row, null);
			// Final copy so the anonymous listeners can capture it.
			final View tempRow = userStoryRow;
			
			// Layout ids number the two cells 1 and 2, so the loop runs i = 1, 2 and builds names
			// such as double_user_stories_row_cover_1.
			for (int i=1;i<3;i++){				
				ImageView coverImage = (ImageView) userStoryRow.findViewById(idFromString("double_user_stories_row_cover_"+i));
				TextView more = (TextView) userStoryRow.findViewById(idFromString("double_user_stories_row_more_"+i));
				TextView title = (TextView) userStoryRow.findViewById(idFromString("user_story_title_"+i));
				ImageButton loveImageButton = (ImageButton) userStoryRow.findViewById(idFromString("double_user_stories_row_love_button_"+i));
				TextView lovedCount = (TextView) userStoryRow.findViewById(idFromString("double_user_stories_row_loved_count_"+i));
				ImageButton playImageButton = (ImageButton) userStoryRow.findViewById(idFromString("double_user_stories_row_play_button_"+i));
				coverImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.clickOnCover(tempRow, (UserStory) v.getTag());
					}
				});
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.clickOnTitle(tempRow, (UserStory) v.getTag());
					}
				});	
				loveImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.clickOnLoveButton(tempRow, (UserStory) v.getTag());
					}
				});
				lovedCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.clickOnLovedCount(tempRow, (UserStory) v.getTag());
					}
				});
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.clickOnMore(tempRow);
					}
				});				
				playImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.clickOnPlayButton(tempRow, (UserStory) v.getTag());
					}
				});
			}
		}
		
		for (int i=1;i<3;i++){
			View userStoryCell = userStoryRow.findViewById(idFromString("double_user_stories_row_user_story_"+i));
			ImageView coverImage = (ImageView) userStoryRow.findViewById(idFromString("double_user_stories_row_cover_"+i));
			TextView more = (TextView) userStoryRow.findViewById(idFromString("double_user_stories_row_more_"+i));
			TextView title = (TextView) userStoryRow.findViewById(idFromString("user_story_title_"+i));
			ImageButton loveImageButton = (ImageButton) userStoryRow.findViewById(idFromString("double_user_stories_row_love_button_"+i));
			TextView lovedCount = (TextView) userStoryRow.findViewById(idFromString("double_user_stories_row_loved_count_"+i));
			ImageButton playImageButton = (ImageButton) userStoryRow.findViewById(idFromString("double_user_stories_row_play_button_"+i));
			
			// Cell i of row pos shows entry 2*pos + i - 1, so row 2 maps to entries 4 and 5.
			int virtualPos = pos*2+i-1;
			// Past the end of the list, as in the second cell of the last row of an odd-length
			// list, the cell is blanked.
			if (virtualPos < this.entries.size()) {
				final UserStory userStory = this.entries.get(virtualPos);
				userStoryCell.setVisibility(View.VISIBLE);
				
				coverImage.setTag(userStory);
				title.setTag(userStory);
				loveImageButton.setTag(userStory);
				lovedCount.setTag(userStory);
				more.setTag(userStory);
				playImageButton.setTag(userStory);

				// With maxRowToShow 3 the threshold is 3*2-1 = 5, so entry 5, the second cell of
				// row 2, becomes a more link while entries 0 to 4 show normally. The maxRowToShow
				// != 0 test stops the unlimited case from using threshold -1, which every position
				// would reach.
				if (virtualPos >= maxRowToShow*2-1 && maxRowToShow != 0){ 
				/* If is the last row to show, don't show loved count, play button or cover
				 * just a more button	
				 */
					coverImage.setVisibility(View.INVISIBLE);
					playImageButton.setVisibility(View.GONE);
					loveImageButton.setVisibility(View.GONE);
					lovedCount.setVisibility(View.GONE);
					title.setText("");
					more.setVisibility(View.VISIBLE);
				} else {
					// Every control's visibility is set in each branch, since a recycled row may
					// last have been bound by another branch.
					more.setVisibility(View.INVISIBLE);
					
					coverImage.setVisibility(View.VISIBLE);
					playImageButton.setVisibility(View.VISIBLE);
					loveImageButton.setVisibility(View.VISIBLE);
					lovedCount.setVisibility(View.VISIBLE);
					
					// Picasso loads the medium picture asynchronously, showing the placeholder
					// meanwhile and fitting the image to the ImageView.
					Picasso.with(context).load(userStory.getPictureMedium())
					.placeholder(R.drawable.story_placeholder)
					.fit()
					.noFade()
					.into(coverImage);
					
					title.setText(userStory.getTitle());
					lovedCount.setText("" + userStory.getLovesCount());
				}
			} else {
				coverImage.setVisibility(View.INVISIBLE);
				more.setVisibility(View.INVISIBLE);
				playImageButton.setVisibility(View.GONE);
				loveImageButton.setVisibility(View.GONE);
				lovedCount.setVisibility(View.GONE);
				title.setText("");
			}
		}

		return userStoryRow;
	}
	
	/**
	 * Resolves a view id from its resource name at run time; getIdentifier returns 0 when no id of
	 * that name exists in the app package.
	 */
	public int idFromString(String resName){
		return context.getResources().getIdentifier(resName, "id", context.getPackageName());
	}
}
