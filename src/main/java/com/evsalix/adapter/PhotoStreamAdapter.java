/*
 * Adapts a mixed list of entries into list rows of three kinds: a story header, a photo card and a
 * user-story cell. getView picks the row kind from each entry's runtime type, reuses the recycled
 * view when it fits, and hands the row to a binder that fills the text, images, counters and
 * buttons. Clicks are never handled here; each is forwarded to the single registered
 * PhotoStreamAdapterListener, which is looked up at click time. Photo rows read the adapter-level
 * Story given through setStory for their love, share and piuuno permissions, so that story must be
 * set before photo rows are bound.
 */
package com.evsalix.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.Link;
import com.evsalix.model.PhotoUserStory;
import com.evsalix.model.Size;
import com.evsalix.model.Story;
import com.evsalix.model.StoryStats;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.util.BitmapHelper;
import com.evsalix.util.ButtonHighlighterOnTouchListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.petebevin.markdown.MarkdownProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PhotoStreamAdapter extends BaseAdapter  {

	/**
	 * Callbacks for every tappable element in the rows. The adapter passes along the model object
	 * or the views involved and leaves all state changes to the implementer.
	 */
	public interface PhotoStreamAdapterListener {
		
		void clickOnUser(User user);
		
		void clickOnPicture(PhotoUserStory story);
		
		/**
		 * Both call sites in this adapter pass null for userPicture and pass the tapped button as
		 * view.
		 */
		void shareStory(Story story, String userPicture, View view);
		
		void clickOnUnLovePictureButton(PhotoUserStory story);
		
		void clickOnLovePictureButton(PhotoUserStory story);
		
		/**
		 * sender is the piuuno button that was tapped, for example to anchor something to it.
		 */
		void clickOnPiuunoPictureButton(View sender, PhotoUserStory story);
		
		void clickOnPopupMenuButton(UserStory story, View view);
		
		void clickOnUserStoryCellButton(UserStory story);
		
		
		void clickOnUserStoryCell(UserStory story);
		
		void linkClicked(Link link);
		
		/**
		 * Receives both buttons so the implementer can swap which one is visible after the
		 * request.
		 */
		void clickOnLoveStoryButton(ImageButton loveButton, ImageButton unloveButton);
		
		void clickOnUnloveStoryButton(ImageButton loveButton, ImageButton unloveButton);
		
		/**
		 * Called on each header bind, before the adapter sets the buttons' visibility from the
		 * story's own loved flag.
		 */
		void updateLoveStoryButtonState(ImageButton loveButton, ImageButton unloveButton);
		
	}
	/**
	 * Starts as an immutable empty list, so getCount returns 0 until setEntries is called.
	 */
	private List<Object> entries = Collections.emptyList();

	/**
	 * May stay null; every click handler checks it when the click happens, so a listener set after
	 * rows are bound still receives clicks.
	 */
	private PhotoStreamAdapterListener mListener = null;

	/**
	 * The header story used for permissions on photo rows; it is separate from any Story held in
	 * entries.
	 */
	private Story story;

	private final Context context;
	
	int playerBarTopMarginPortrait = 0;
	
	

	/**
	 * The context is used for inflating rows, loading resources, creating link views and reading
	 * the display size.
	 */
	public PhotoStreamAdapter(Context ctx) {
		context = ctx;
	}

	public List<Object> getEntries() {
		return entries;
	}

	/**
	 * Keeps the caller's list itself rather than a copy. Later changes to that list reach the rows
	 * only after another notifyDataSetChanged.
	 */
	public void setEntries(List<Object> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}
	public void setStory(Story story)
	{
		this.story=story;
	}
    public Story getStory()
    {return this.story;}
	public void setListener(PhotoStreamAdapterListener l) {
		mListener = l;
	}

	@Override
	public int getCount() {
		Log.d("STORIES ADAPTER", String.format("getCount -> %d",entries.size()));
		return entries.size();
	}

	@Override
	public Object getItem(int pos) {
		return entries.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so ids are not stable when entries are inserted or removed.
		return pos;
	}
	@Override
	public int getViewTypeCount() {
	  // Must match the range returned by getItemViewType (0, 1 and 2), or the list's view
	  // recycling would mix row layouts.
	  return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
	   Object obj = getItem(position);
	   // Story maps to 0 and UserStory to 1; every other entry type shares 2.
	   return obj instanceof Story ? 0 : (obj instanceof UserStory) ? 1 : 2 ;
	}
    
	/**
	 * Holds the link TextViews added to the header on its last bind, so the next bind can detach
	 * them first.
	 */
	ArrayList<TextView> descriptionLinks = new ArrayList<TextView>();
	Paint paint = null;
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// Binders run in order Story, PhotoUserStory, UserStory; an entry of any other type
		// returns convertView unchanged.
		Log.d("STORIES ADAPTER",String.format("getView-> %d",pos));
		View view = convertView;
		Object obj = getItem(pos);
		if (obj instanceof Story) {
			final Story story = (Story) obj;
			// A recycled view is reused as is, and the binder then overwrites every field it
			// shows.
			if (view == null) {
				LayoutInflater vf = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vf.inflate(R.layout.list_item_photostream_header, null);
			}
			updateStoryView(view,story);
		} 
		else if (obj instanceof PhotoUserStory) {
			final PhotoUserStory userstory = (PhotoUserStory) obj;
			if (view == null) {
				LayoutInflater vf = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vf.inflate(R.layout.list_item_photostream, null);
			}
			updatePhotoUserStory(view,userstory);
		}
		else if (obj instanceof UserStory) {
			
			final UserStory us = (UserStory) obj;
		// a recycled view is reused only if it is already a user story cell
		if((view == null) || (view.findViewById(R.id.userstory_cell_button) == null)) {

			LayoutInflater vf = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 view = vf.inflate(R.layout.userstory_cell, null);
			 
				 

				// Listeners are attached only when a cell is inflated. They read the story from a
				// view tag at click time instead of capturing us, so a recycled cell reports
				// whatever story its tag holds then.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.clickOnUserStoryCell((UserStory)v.getTag());
						}

						
					}
				});
				final Button button = (Button)view.findViewById(R.id.userstory_cell_button);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							// Reads the tag from the button itself, while the cell and popup
							// handlers read the tag of the view that was clicked.
							mListener.clickOnUserStoryCellButton((UserStory)button.getTag());
						}

						
					}
				});
				
				button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
				
			
				
				ImageButton popupButton = (ImageButton)view.findViewById(R.id.popup_menu_button);
				popupButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.clickOnPopupMenuButton((UserStory)v.getTag(),v);
						}

						
					}
				});
			
				popupButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(popupButton));
			
			

		}
		
		// Filling the cell's content is delegated to the shared static binder in the light style,
		// whether the view was just inflated or recycled.
		IncompleteUserStoriesAdapter.updateViewLayout(this.context,view, us, IncompleteUserStoriesAdapter.USERSTORY_CELL_LIGHT_STYLE);
		}
		// Requests a garbage collection on every row bind.
		System.gc();
		return view;

	}
    /**
     * Used to build the user-name link label in updatePhotoUserStory. HTML encoding comes first,
     * so the backslashes added afterwards are never themselves encoded.
     */
    private static String escapeMarkdownText(String text) {
		String encoded = TextUtils.htmlEncode(text);
		StringBuilder sb = new StringBuilder(encoded.length());
		for (char c : encoded.toCharArray()) {
			// The text is HTML-encoded first and then Markdown specials get a backslash, so a name
			// cannot close the link label early. For example, "Tom & [Jo]" becomes "Tom &amp;
			// \[Jo\]".
			if ("\\`*_[]()".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
    }

    /**
     * Binds the header row: cover, player logo, title, description with its tappable links, share
     * and love buttons, and the four counters. Each setting depends only on the story, so
     * rebinding the same view with another story leaves nothing behind.
     */
    void updateStoryView(View vi,Story story)
    {
    ImageView storyDetailCover = (ImageView) vi.findViewById(R.id.story_detail_cover);
	
	try {
		if (Utils.isValidString(story.getCover())) {
			ImageLoader.getInstance().displayImage(story.getCover(), storyDetailCover,BitmapHelper.defaultDisplayImageOptions(R.drawable.story_placeholder));
		} else {
			// With no cover URL the placeholder is set directly, because a recycled header would
			// otherwise keep the previous story's cover.
			storyDetailCover.setImageDrawable(context.getResources().getDrawable(
					R.drawable.story_placeholder));
		}
	} catch (Resources.NotFoundException e1) {
		e1.printStackTrace();
	}
	try
	{
	     ImageView storyPlayerLogo = (ImageView) vi.findViewById(R.id.story_player_logo_imageview);
	    if (Utils.isValidString(story.getPlayerLogo())) {
			ImageLoader.getInstance().displayImage(story.getPlayerLogo(), storyPlayerLogo,BitmapHelper.defaultDisplayImageOptions());
		} else {
			// Cleared explicitly so a recycled header does not keep an earlier story's logo.
			storyPlayerLogo.setImageDrawable(null);

		}
		
	}catch(Exception e)
	{e.printStackTrace();}

	TextView storyDetailTitle = (TextView) vi.findViewById(R.id.story_detail_title);

	final TextView storyExpiredTextView = (TextView) vi.findViewById(R.id.story_detail_expired_textView);
	
	TextView storyDetailDesc = (TextView) vi.findViewById(R.id.story_detail_description);
	LinearLayout linksWrapper = (LinearLayout) vi.findViewById(R.id.story_detail_description_links_wrapper);
	

	// The title must be non-null here, since it is upper-cased without a check.
	storyDetailTitle.setText(story.getTitle().toUpperCase());
	storyExpiredTextView.setVisibility(story.isRecordingExpired() ? View.VISIBLE : View.GONE);

	storyDetailDesc.setText(story.getDescription());

	// Link views from the previous bind are hidden and removed from their parent before new ones
	// are built, so rebinding does not stack duplicate links.
	for(final TextView textView : descriptionLinks)
	{
		if(textView!=null)
		{
		textView.setVisibility(View.GONE);
		((ViewGroup) textView.getParent()).removeView(textView);
		}
		
	}
	descriptionLinks = new ArrayList<TextView>();


	if(story.getDescriptionLink() != null)
	{
		for(final Link link : story.getDescriptionLink())
		{
			final TextView textView = new TextView(context);
			// The size is in scaled pixels, the default unit of setTextSize(float).
			textView.setTextSize(12);
			textView.setTextColor(Color.parseColor("#0099FF"));
			int flags = textView.getPaintFlags();

			// ORs in the underline bit so the flags already on the view are kept.
			flags |= Paint.UNDERLINE_TEXT_FLAG;
			textView.setPaintFlags(flags);
			textView.setText(link.getText());

			linksWrapper.addView(textView);

			// The layout params are read only after addView, because only then does the view hold
			// LinearLayout params. Before that the call can return null and the cast and
			// setMargins would fail. The 8 is raw pixels.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
			lp.setMargins(0, 8, 0, 0);
			textView.setLayoutParams(lp);

			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if(mListener != null)
					{
						mListener.linkClicked(link);
					}


				}
			});

			// Recorded so the next updateStoryView call can remove this view.
			descriptionLinks.add(textView);

		}
	}


	final ImageButton shareButton = (ImageButton)vi.findViewById(R.id.story_detail_share_button);
	final ImageButton loveButton = (ImageButton)vi.findViewById(R.id.story_detail_love_button);
	final ImageButton unloveButton = (ImageButton)vi.findViewById(R.id.story_detail_unlove_button);
	shareButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(shareButton));
	loveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(loveButton));
	unloveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(unloveButton));
	// Hidden, not disabled, when sharing is not allowed; the click handler still shares finalStory
	// if the button is visible.
	shareButton.setVisibility(story.canShare() ? View.VISIBLE : View.GONE);
final Story finalStory = story;
	shareButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.shareStory(finalStory,null,v );
			}

			
		}
	});
	if(mListener != null)
{
	// Runs before the visibility block at the end of the method, so any visibility the listener
	// sets here is then overwritten by canLove and getLoved.
	mListener.updateLoveStoryButtonState(loveButton, unloveButton);

	}

	loveButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.clickOnLoveStoryButton(loveButton, unloveButton);
			}

			
		}
	});
	
	unloveButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.clickOnUnloveStoryButton(loveButton, unloveButton);
			}

			
		}
	});

	
	

	//STATS
	TextView playStatsTextView = (TextView) vi.findViewById(R.id.story_detail_play_count_text);
	TextView loveStatsTextView = (TextView) vi.findViewById(R.id.story_detail_love_count_text);
	TextView piuunoStatsTextView = (TextView) vi.findViewById(R.id.story_detail_piuuno_count_text);
	TextView tvStatsTextView = (TextView) vi.findViewById(R.id.story_detail_tv_count_text);
	ImageView playStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_play_count_icon);
	ImageView loveStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_love_count_icon);
	ImageView piuunoStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_piuuno_count_icon);
	ImageView tvStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_tv_count_icon);
					
	// Each counter shows its icon and text only when the value is non-null and above zero. For
	// example, played == 0 sets the text but hides both views, and a null value hides them without
	// touching the text.
	if(story.getStats() != null && story.getStats().getPlayed() != null)
	{
		playStatsIcon.setVisibility(story.getStats().getPlayed() > 0 ? View.VISIBLE : View.GONE);
		playStatsTextView.setVisibility(story.getStats().getPlayed() > 0 ? View.VISIBLE : View.GONE);
		playStatsTextView.setText(StoryStats.stringFromStats(story.getStats().getPlayed()));
	}
	else
	{
		playStatsIcon.setVisibility(View.GONE);
		playStatsTextView.setVisibility(View.GONE);
	}
	if(story.getStats() != null && story.getStats().getLoved() != null)
	{
		loveStatsIcon.setVisibility(story.getStats().getLoved() > 0 ? View.VISIBLE : View.GONE);
		loveStatsTextView.setVisibility(story.getStats().getLoved() > 0 ? View.VISIBLE : View.GONE);
		loveStatsTextView.setText(StoryStats.stringFromStats(story.getStats().getLoved()));
	}
	else
	{
		loveStatsIcon.setVisibility(View.GONE);
		loveStatsTextView.setVisibility(View.GONE);
	}
	if(story.getStats() != null && story.getStats().getPiuuno() != null)
	{
		piuunoStatsIcon.setVisibility(story.getStats().getPiuuno() > 0 ? View.VISIBLE : View.GONE);
		piuunoStatsTextView.setVisibility(story.getStats().getPiuuno() > 0 ? View.VISIBLE : View.GONE);
		piuunoStatsTextView.setText(StoryStats.stringFromStats(story.getStats().getPiuuno()));
	}
	else
	{
		piuunoStatsIcon.setVisibility(View.GONE);
		piuunoStatsTextView.setVisibility(View.GONE);
	}
	if(story.getStats() != null && story.getStats().getIntv() != null)
	{
		tvStatsIcon.setVisibility(story.getStats().getIntv() > 0 ? View.VISIBLE : View.GONE);
		tvStatsTextView.setVisibility(story.getStats().getIntv() > 0 ? View.VISIBLE : View.GONE);
		tvStatsTextView.setText(StoryStats.stringFromStats(story.getStats().getIntv()));
	}
	else
	{
		tvStatsIcon.setVisibility(View.GONE);
		tvStatsTextView.setVisibility(View.GONE);
	}

	// At most one of the two buttons is visible: neither when loving is not allowed, unlove when
	// already loved, love otherwise.
	if(story.canLove() == false)
	{
		loveButton.setVisibility(View.GONE);
		unloveButton.setVisibility(View.GONE);
	}
	else if(story.getLoved())
	{
		unloveButton.setVisibility(View.VISIBLE);
		loveButton.setVisibility(View.GONE);
	}
	else
	{
		loveButton.setVisibility(View.VISIBLE);
		unloveButton.setVisibility(View.GONE);
	}
		
	
    }
    
   /**
    * Binds a photo card. It first resets the popup, then sets the author, time, texts, a sized
    * placeholder and the cover, counters and action buttons. Rows are recycled, so each visible
    * field is set on both branches where a value can be missing.
    */
   private void updatePhotoUserStory(View vi,final PhotoUserStory photoUserStory)
    {
    	ImageView userImage = (ImageView)vi.findViewById(R.id.userImage);
		ImageView picture = (ImageView)vi.findViewById(R.id.picture);
		TextView username = (TextView)vi.findViewById(R.id.userName);
		TextView timeCompleted = (TextView)vi.findViewById(R.id.timeCompleted);
		TextView descriptionTitle = (TextView)vi.findViewById(R.id.description_title);
		TextView description = (TextView)vi.findViewById(R.id.description);
		
		
		
		View popup = vi.findViewById(R.id.story_detail_photo_popup);
		// A recycled card may still carry an open or animating popup from another row, so it is
		// stopped and hidden first.
		popup.clearAnimation();
		popup.setVisibility(View.GONE);
	
		if(photoUserStory.user != null)
		{
			try {
				if (photoUserStory != null && photoUserStory.user != null) {


					if (photoUserStory.user != null && photoUserStory.user.picture != null
							&& Utils.isValidString(photoUserStory.user.picture)
							&& userImage != null) {
						ImageLoader.getInstance().displayImage(photoUserStory.user.picture,
								userImage,BitmapHelper.defaultDisplayImageOptions(R.drawable.profile_placeholder));
					}
				}
			}
			catch(Exception e)
			{e.printStackTrace();}
			final User user = photoUserStory.user;
			// Captures the user in a final local so the click reports the user of the row as
			// bound, not as later rebound.
			userImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.clickOnUser(user);
					}

					
				}
			});
			if (photoUserStory.user.fullName != null) {
				username.setLinksClickable(true);
				username.setFocusable(true);
				username.setClickable(true);
				// LinkMovementMethod is what makes the link spans from Html.fromHtml respond to
				// taps inside the TextView.
				username.setMovementMethod(LinkMovementMethod.getInstance());
				username.setLongClickable(true);
				MarkdownProcessor mProcessor = new MarkdownProcessor();

				// The name becomes a Markdown link to the user's page, rendered to HTML and then
				// to styled text. Escaping keeps brackets or parentheses in the name from ending
				// the label early.
				username.setText(Html.fromHtml(mProcessor.markdown("["
						+ escapeMarkdownText(photoUserStory.user.fullName)
						+ "]("
						+ context.getString(R.string.urlprefix)
						+ "://users/"
						+ photoUserStory.user.userId
						+ ")")));
			} else {
				username.setText("");
			}
			
			
		}
		if(photoUserStory.closedAt!=null) {
			// Elapsed time is rendered as a relative phrase in the device locale, for example "5
			// minutes ago", measured against the current clock with a one-second minimum unit.
			timeCompleted.setText(DateUtils.getRelativeTimeSpanString(photoUserStory.closedAt.getTime(), new Date().getTime(),DateUtils.SECOND_IN_MILLIS).toString());
		}
		else {
			timeCompleted.setText("");
		}
		
		String userDescr = null;

		// The first take's description wins. The story-level description is used only when there
		// are no takes or the first has none. An empty result hides the view.
		if(photoUserStory.takes != null && photoUserStory.takes.size() > 0)
		{
			if(photoUserStory.takes.get(0).userDescription != null)
			{	              
				userDescr = photoUserStory.takes.get(0).userDescription;
			}
		}
		if(userDescr == null && photoUserStory.userDescription != null)
		{
			userDescr = photoUserStory.userDescription;
		}
		if(userDescr != null && userDescr.length() > 0) {
			description.setText(userDescr);
			description.setVisibility(View.VISIBLE);
		} else {
			description.setText("");
			description.setVisibility(View.GONE);
		}
		if(photoUserStory.userTitle != null && photoUserStory.userTitle.length() >0 )
		{
			descriptionTitle.setText(photoUserStory.userTitle);
			descriptionTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			descriptionTitle.setText("");
			descriptionTitle.setVisibility(View.GONE);
		}

		photoUserStory.getCoverSizeTypeForcontext(context);
		final Size size = photoUserStory.getCoverSizeForContext(context);
		String coverUrl = photoUserStory.getCoverUrlForContext(context);
		
		//IMAGE Size
		
		int placehoderWidth = 320;
		// The grey placeholder keeps the cover's aspect ratio at 320 px wide, so the row does not
		// jump in height when the real image arrives. Without a cover size, or with a zero width
		// or height, the placeholder and the picture are square.
		boolean sized = size != null && size.heigth != 0 && size.width != 0;
		int placeholderHeight = sized ? (int)(placehoderWidth/size.width * size.heigth) : placehoderWidth;
		Bitmap b=
				Bitmap.createBitmap(placehoderWidth, placeholderHeight,Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(b);
		// Fills the placeholder with opaque light grey before the icon is drawn on top.
		canvas.drawARGB(255, 233, 233, 233);
		      Bitmap bPLaceHolder = BitmapFactory.decodeResource(
						   context.getResources(), 
						   R.drawable.placeholder_photo);
		     
		      // Centres the icon with integer halves. For example, a 320x240 bitmap and a 64x64
		      // icon give an offset of (128, 88).
		      canvas.drawBitmap(bPLaceHolder, 
		    		  (b.getWidth() - bPLaceHolder.getWidth()) / 2, 
		    		  (b.getHeight() - bPLaceHolder.getHeight()) / 2, 
		    		  null);
		     
		      
		     
		      // Wraps the grey bitmap and hands it to the display options used for the cover
		      // below.
		      Drawable d = new BitmapDrawable(context.getResources(), b);
		      // Safe to recycle here because drawBitmap has already copied the icon's pixels into
		      // b.
		      bPLaceHolder.recycle();
		

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();


		Point displaySize = new Point();
		display.getSize(displaySize);
		int width = displaySize.x;
		int height = displaySize.y;
		// The picture takes 92% of the screen width in pixels, and the params are changed in
		// place, so the parent is asked to lay out again. For example, a 1080 px wide screen gives
		// 1080*92/100 = 993.
		picture.getLayoutParams().width = width*92/100;
		// Height keeps the cover's aspect ratio using integer division. For a 640x480 cover and
		// width 993, (int)(480*993) = 476640, and 476640/640 = 744. Without a usable size the
		// picture is square.
		picture.getLayoutParams().height = sized ? (int) (size.heigth * picture.getLayoutParams().width)/(int) (size.width) : picture.getLayoutParams().width;
		picture.getParent().requestLayout();
		if (Utils.isValidString(coverUrl) && picture != null) {
			try {
				if (size != null && size.heigth != 0 && size.width != 0) {
					ImageLoader.getInstance().displayImage(coverUrl, picture,BitmapHelper.defaultDisplayImageOptions(d));
				}
				else
					ImageLoader.getInstance().displayImage(coverUrl, picture,BitmapHelper.defaultDisplayImageOptions(d));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		picture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.clickOnPicture(photoUserStory);
				}

				
			}
		});
		
		
		
		
		
		//STATS
				TextView playStatsTextView = (TextView) vi.findViewById(R.id.story_detail_play_count_text);
				TextView loveStatsTextView = (TextView) vi.findViewById(R.id.story_detail_love_count_text);
				TextView piuunoStatsTextView = (TextView) vi.findViewById(R.id.story_detail_piuuno_count_text);
				TextView tvStatsTextView = (TextView) vi.findViewById(R.id.story_detail_tv_count_text);
				ImageView playStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_play_count_icon);
				ImageView loveStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_love_count_icon);
				ImageView piuunoStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_piuuno_count_icon);
				ImageView tvStatsIcon = (ImageView) vi.findViewById(R.id.story_detail_tv_count_icon);
                
				if(photoUserStory.stats != null && photoUserStory.stats.played != null)
				{
					playStatsIcon.setVisibility(photoUserStory.stats.played > 0 ? View.VISIBLE : View.GONE);
					playStatsTextView.setVisibility(photoUserStory.stats.played > 0 ? View.VISIBLE : View.GONE);
					playStatsTextView.setText(StoryStats.stringFromStats(photoUserStory.stats.played));
				}
				else
				{
					playStatsIcon.setVisibility(View.GONE);
					playStatsTextView.setVisibility(View.GONE);
				}
				if(photoUserStory.stats != null && photoUserStory.stats.loves != null)
				{
					loveStatsIcon.setVisibility(photoUserStory.stats.loves > 0 ? View.VISIBLE : View.GONE);
					loveStatsTextView.setVisibility(photoUserStory.stats.loves > 0 ? View.VISIBLE : View.GONE);
					loveStatsTextView.setText(StoryStats.stringFromStats(photoUserStory.stats.loves));
				}
				else
				{
					loveStatsIcon.setVisibility(View.GONE);
					loveStatsTextView.setVisibility(View.GONE);
				}
				if(photoUserStory.stats != null && photoUserStory.stats.piuuno != null)
				{
					piuunoStatsIcon.setVisibility(photoUserStory.stats.piuuno > 0 ? View.VISIBLE : View.GONE);
					piuunoStatsTextView.setVisibility(photoUserStory.stats.piuuno > 0 ? View.VISIBLE : View.GONE);
					piuunoStatsTextView.setText(StoryStats.stringFromStats(photoUserStory.stats.piuuno));
				}
				else
				{
					piuunoStatsIcon.setVisibility(View.GONE);
					piuunoStatsTextView.setVisibility(View.GONE);
				}
				if(photoUserStory.stats != null && photoUserStory.stats.intv != null)
				{
					tvStatsIcon.setVisibility(photoUserStory.stats.intv > 0 ? View.VISIBLE : View.GONE);
					tvStatsTextView.setVisibility(photoUserStory.stats.intv > 0 ? View.VISIBLE : View.GONE);
					tvStatsTextView.setText(StoryStats.stringFromStats(photoUserStory.stats.intv));
				}
				else
				{
					tvStatsIcon.setVisibility(View.GONE);
					tvStatsTextView.setVisibility(View.GONE);
				}
		
		//LOVE  Button
					ImageButton storyDetailShareButton = (ImageButton) vi.findViewById(R.id.story_detail_share_button);
					ImageButton storyDetailLoveButton = (ImageButton) vi.findViewById(R.id.story_detail_love_button);
					ImageButton storyDetailUnloveButton = (ImageButton) vi.findViewById(R.id.story_detail_unlove_button);
					ImageButton storyDetailPiuunoButton = (ImageButton) vi.findViewById(R.id.story_detail_piuno_button);
					storyDetailShareButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(storyDetailShareButton));
					storyDetailLoveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(storyDetailLoveButton));
					storyDetailUnloveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(storyDetailUnloveButton));
					storyDetailPiuunoButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(storyDetailPiuunoButton));
					// Permission comes from the adapter's story and the loved state from the
					// photo, so the header and each photo can differ in which button shows.
					if (!story.canLove()) {
						storyDetailLoveButton.setVisibility(View.GONE);
						storyDetailUnloveButton.setVisibility(View.GONE);
					} else if (story.canLove() && photoUserStory.loved) {
						storyDetailUnloveButton.setVisibility(View.VISIBLE);
						storyDetailLoveButton.setVisibility(View.GONE);
						
					} else {
						storyDetailLoveButton.setVisibility(View.VISIBLE);
						storyDetailUnloveButton.setVisibility(View.GONE);
					}
					
					final Story finalStory = story;
					// Shares the whole adapter-level story, not the individual photo, with no user
					// picture.
					storyDetailShareButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.shareStory(finalStory,null,v);
							}

							
						}
					});
					storyDetailLoveButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.clickOnLovePictureButton(photoUserStory);
							}

							
						}
					});
					storyDetailUnloveButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.clickOnUnLovePictureButton(photoUserStory);
							}

							
						}
					});
					storyDetailPiuunoButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.clickOnPiuunoPictureButton(v, photoUserStory);
							}
						}
					});
					// Only share and piuuno visibility are guarded against a null story. The love
					// block above already dereferences it.
					if(story!=null) {
					storyDetailShareButton.setVisibility(story.canShare() ? View.VISIBLE : View.GONE);
					storyDetailPiuunoButton.setVisibility(story.canPiuUno() ? View.VISIBLE : View.GONE);
					}
    }

}
