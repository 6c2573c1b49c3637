/*
 * Shows one story, found either by a storyId extra or, failing that, by fetching the first story
 * of a channelId extra. onCreate starts a background REST load (loadStory or
 * loadFirstStoryForChannelWithId), and its listener hands the story to setupView on the UI thread.
 * setupView uses the story's klass to choose between two fragments: a PhotoStreamFragment_ when
 * klass is "picture", otherwise a StoryFragment_. It keeps that choice in klass, which the drawer
 * callbacks read later. The fragments call back here to track pages, open links, profiles, scenes
 * and photos, change orientation and start sharing; shareStory stores sharingStory and
 * sharingStreamId, which the share-completed callbacks then use to show and track the result.
 */
package com.evsalix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.fragment.PhotoStreamFragment;
import com.evsalix.fragment.PhotoStreamFragment_;
import com.evsalix.fragment.ProfileFragment;
import com.evsalix.fragment.StoryFragment;
import com.evsalix.fragment.StoryFragment_;
import com.evsalix.model.ChannelsStoriesResponse;
import com.evsalix.model.Link;
import com.evsalix.model.PhotoUserStory;
import com.evsalix.model.Story;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;
import com.evsalix.rest.RestClientProxy_;
import com.evsalix.rest.RestClientResultListener;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.springframework.http.ResponseEntity;

@EActivity
public class StoryActivity extends DSShareActivity implements StoryFragment.StoryFragmentCallbacks, PhotoStreamFragment.PhotoStreamFragmentCallbacks, ProfileFragment.ProfileFragmentCallbacks, DSShareActivity.DSShareActivityDelegate {

	private StoryFragment_ storyFragment;
	private PhotoStreamFragment_ photoStreamFragment;
	@InstanceState
	public String klass;
	/**
	 * Set from the "fromActivities" extra in setupView; storyLoaded reads it to send an extra
	 * pageview.
	 */
	private boolean fromActivities = false;

	/**
	 * Cleared in onCreate; setupView adds its fragment only while this is false.
	 */
	boolean afterSaveInstanceState;
	boolean fragmentSet;

	double startTransparency = 0f;
	/**
	 * Set when a drawer slide had to show a hidden action bar in picture mode, so that
	 * onDrawerClosed hides the bar again.
	 */
	boolean closeActionBarOnMenuClose = false;

	/**
	 * Kept so that setupView, which runs after the async load, can tell a recreated activity from
	 * a fresh launch and skip starting the recorder.
	 */
	private Bundle mSavedInstanceState;

	
	@Bean
	RestClientProxy restClientProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		afterSaveInstanceState = false;

		// Android requires window features to be requested before the content view is installed,
		// so this call comes ahead of super.onCreate.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		// The action bar starts fully transparent and hidden; setupView or updateRedStripeBar may
		// show it later.
		setActionBarTransparency(0);
		hideActionBar();


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View redStripeContainer = findViewById(R.id.red_stripe_container);
		if (redStripeContainer != null) {
			redStripeContainer.setVisibility(View.INVISIBLE);
		}
		if (mNavigationDrawerFragment.getMenu() != null) {
			mNavigationDrawerFragment.getMenu().findItem(R.id.menu_toggler).setVisible(false);
		}
		setSlidingMenuEnable(true);


		// Touching the action bar's custom view scrolls the photo stream to the top; returning
		// false lets the touch reach other handlers as well.
		getSupportActionBar().getCustomView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(StoryActivity.this.photoStreamFragment != null){
					StoryActivity.this.photoStreamFragment.scrollToTop();
				}
				return false;
			}
		});


		mSavedInstanceState = savedInstanceState;
		Bundle extras = getIntent().getExtras();
		// storyId takes precedence over channelId; with neither, the last branch shows an error
		// and closes the activity.
		final String storyId =  extras != null ? extras.getString("storyId") : null;
		final String channelId = extras != null ? extras.getString("channelId") : null;

		if (extras != null) {
			extras.getString("channelName");
		}
		final String channelTitle = extras != null ? extras.getString("channelTitle") : null;
		final String shinyStatChannelName = extras != null ? extras.getString("shinyStatChannelName") : null;

		if(storyId != null){
			showProgressDialog();
			// loadStory runs on a background thread, so onSuccess is called there; setupView is
			// @UiThread, so the work is posted to the main thread.
			loadStory(storyId,new RestClientResultListener(){
				
				@UiThread
				@Override
				public void onSuccess(Object result) {
					setupView ((Story)result);
					
				}
				
				@UiThread
				@Override
				public void onError(Object error) {
					// Any load failure ends in the general error alert, and confirming it finishes
					// the activity.
					dismissProgressDialog();
					showAlert("",getString(R.string.general_error),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					
				}
			});
		}
		else if(channelId != null){
			showProgressDialog();
			// Channel path: the first story of the channel is shown. Tracking uses
			// shinyStatChannelName when it is a valid string and channelTitle otherwise.
			loadFirstStoryForChannelWithId(channelId,new RestClientResultListener(){
				@UiThread
				@Override
				public void onSuccess(Object result) {
					Story story = (Story)result;
					//Shinystat tracking
					if (Utils.isValidString(shinyStatChannelName)) {
						EvsaLixTracker.getInstance().trackEvent(StoryActivity.this, "stories", String.format("show-story-%s", story.getVanity()), shinyStatChannelName, null);
						EvsaLixTracker.getInstance().trackShinyStatPageview(shinyStatChannelName,story.getPlayerBrand(), story.getVanity());
					}else{
						EvsaLixTracker.getInstance().trackShinyStatPageview(channelTitle,story.getPlayerBrand(), story.getVanity());
					}
					setupView (story);
				}
				
				@UiThread
				@Override
				public void onError(Object error) {
					dismissProgressDialog();
					showAlert("",getString(R.string.general_error),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					
				}
			});
			
		}
		else{
			// Neither id was supplied, so there is nothing to load.
			dismissProgressDialog();
			showAlert("",getString(R.string.general_error),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});	
		}
	}
	
	/**
	 * After the base check this posts updateRedStripeBar to the UI thread, because
	 * loadFirstStoryForChannelWithId calls it from a background thread.
	 */
	@Override
	public void checkForRedStripeBar() {
		super.checkForRedStripeBar();
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				updateRedStripeBar();	
			}
		});
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook session finish the publish request of a love (PhotoStreamFragment).
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Runs off the UI thread. On success the fetched story goes to onSuccess; any exception goes
	 * first to handleRestClientException and then to onError.
	 */
	@Background
	void loadStory(String storyId, RestClientResultListener listener)
	{
		try{
			Story story = restClientProxy.getClient().getStory(storyId);
			listener.onSuccess(story);
			
		} catch (Exception e) {
			handleRestClientException(e);
			listener.onError(e);
		}
		
		
	}
	
	/**
	 * Fetches the channel's stories, passing 1 as the second argument, and reports the first
	 * element. An exception, an empty or null list, or a null first story all end in onError.
	 */
	@Background
	void loadFirstStoryForChannelWithId (String channelId, RestClientResultListener listener) {
		ResponseEntity<ChannelsStoriesResponse> responseEntity;
		try {
			// The injected proxy can still be null here, so the singleton is fetched directly.
			if (restClientProxy == null) {
				restClientProxy = RestClientProxy_.getInstance_(this);
			}
			responseEntity = restClientProxy.getClient().getChannelsOrStories(channelId, 1);
			// When the response carries a valid X-EVSALIX-USERSTATE header, the stored user's
			// state is replaced and the red stripe bar is rechecked.
			String userState = responseEntity.getHeaders().getFirst("X-EVSALIX-USERSTATE");
			if (Utils.isValidString(userState)) {
				User user = sessionManager.getUser();
				user.setState(userState);
				sessionManager.setUser(user);
				checkForRedStripeBar();
			}
		} catch (Exception e) {
			handleRestClientException(e);
			dismissProgressDialog();
			listener.onError(e);
			return;
		}
		ChannelsStoriesResponse resp = responseEntity.getBody();
		List<Story> stories = resp.stories;
		// Nothing to show; the listener turns this into the error alert.
		if (stories == null || stories.size() == 0) {
			//Dismiss and show alert
			listener.onError(new RuntimeException("Stories list is null or empty"));
			return;
		}
		Story story = stories.get(0);
		
		if (story != null) {
			listener.onSuccess(story);
		}
		else {
			listener.onError(null);
		}
	}
	
	/**
	 * Builds the UI for the loaded story. Each value is taken from the intent extras when present
	 * and from the story otherwise.
	 */
	@UiThread
	public void setupView(Story story) {
		Bundle extras = getIntent().getExtras();
		// A "klass" extra overrides the story's own klass.
		klass = extras != null && extras.getString("klass") != null ? extras.getString("klass") : story.getKlass();
		if (klass == null && story != null) {
			klass = story.getKlass();
		}
		// Any klass other than "picture" (compared case-insensitively), including null, gets the
		// regular story fragment with all paddings reset to zero.
		if (klass == null || !"picture".equalsIgnoreCase(klass)) {

				mNavigationDrawerFragment.setListViewPadding(0, 0, 0, 0);
				final View redStripeContainer = findViewById(R.id.red_stripe_container);
				redStripeContainer.setPadding(0, 0, 0, 0);


			storyFragment = new StoryFragment_();
			if (extras != null) {
				// The storyId extra is preferred; on the channel path it is absent, so the loaded
				// story's id is used.
				storyFragment.setStoryId(extras.getString("storyId") != null ? extras.getString("storyId") : story.getId());
				storyFragment.setUserStoryId(extras.getString("userStoryId"));
				// autoPlay defaults to false when the extra is missing.
				storyFragment.setAutoPlay(extras.get("autoPlay") != null ? extras.getBoolean("autoPlay") : false);
				storyFragment.setShinyStatView(extras.getString("shinyStatView"));
				// On recreation the recorder is not restarted; only a fresh launch honours the
				// startRecorder extra.
				if (mSavedInstanceState != null) {
					storyFragment.setStartRecorder(false);
				}
				else {
					storyFragment.setStartRecorder(extras.getBoolean("startRecorder"));
				}
				if (extras.getStringArrayList("selectedUserStories") != null)
					storyFragment.setSelectedUserStories(extras.getStringArrayList("selectedUserStories"));

					this.fromActivities = extras != null ? extras.getBoolean("fromActivities") : false;
				// The fragment is added only before state has been saved, and fragmentSet records
				// that it was added.
				if (!afterSaveInstanceState) {
					setFragment(storyFragment);
					fragmentSet = true;
				}
			}
			redStripeContainer.setVisibility(View.VISIBLE);
			
		}
		else {
			// Picture mode: a custom action bar background at alpha 165 out of 255, so about 65%
			// opaque.
			setCustomBackgroundDrawable();
			mBackgroundDrawable.setAlpha(165);

			final View redStripeContainer = findViewById(R.id.red_stripe_container);

			photoStreamFragment = new PhotoStreamFragment_();
			if (extras != null) {
				// A title from the extras wins over the story's title; it is shown upper-cased in
				// white.
				String storyTitle = extras.getString("storyTitle") != null ? extras.getString("storyTitle") : story.getTitle();
				if (storyTitle != null) {
					setActionBarTitle(storyTitle.toUpperCase());
					setActionBarTitleColor("#FFFFFF");
				}
				// Besides the id, the whole story object is passed to the photo stream.
				photoStreamFragment.setStoryId(extras.getString("storyId") != null ? extras.getString("storyId") : story.storyId);
				photoStreamFragment.setStory(story);
				photoStreamFragment.setUserStoryId(extras.getString("userStoryId"));
				photoStreamFragment.setAutoPlay(extras.get("autoPlay") != null ? extras.getBoolean("autoPlay") : false);
				if (mSavedInstanceState != null) {
					photoStreamFragment.setStartRecorder(false);
				}
				else {
					photoStreamFragment.setStartRecorder(extras.getBoolean("startRecorder"));
				}
				if (extras.getStringArrayList("selectedUserStories") != null)
					photoStreamFragment.setSelectedUserStories(extras.getStringArrayList("selectedUserStories"));

				this.fromActivities = extras != null ? extras.getBoolean("fromActivities") : false;
				if (!afterSaveInstanceState) {
					setFragment(photoStreamFragment);
					fragmentSet = true;
				}
				// The menu toggler hidden in onCreate is shown again, but only for the photo
				// stream.
				if (mNavigationDrawerFragment.getMenu() != null) {
					mNavigationDrawerFragment.getMenu().findItem(R.id.menu_toggler).setVisible(true);
					mNavigationDrawerFragment.setShowMenuToggle(true);
				}

				updateRedStripeBar();
				redStripeContainer.setVisibility(View.VISIBLE);
			}

		}
	}
	
	
	
	
	/**
	 * Acts only when a photo stream exists. While the red stripe bar should show, action bar
	 * hiding is disabled, the container is padded down by the theme's action bar height with a
	 * black background, and the bar is shown; otherwise hiding is re-enabled.
	 */
	void updateRedStripeBar() {
		if (photoStreamFragment != null) {
			if (shouldShowRedStripeBar()) {
				photoStreamFragment.setDisableActionBarHiding(true);
				
				final View redStripeContainer = findViewById(R.id.red_stripe_container);
				
				// Reads android.R.attr.actionBarSize from the theme, defaulting to 0; the
				// TypedArray must be recycled after use.
				TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
				int actionBarSize = (int) styledAttributes.getDimension(0, 0);
				styledAttributes.recycle();
				if (redStripeContainer != null) {
					redStripeContainer.setPadding(0, actionBarSize, 0, 0);
					redStripeContainer.setBackgroundColor(Color.BLACK);
				}
				showActionBar();
			}
			else {
				photoStreamFragment.setDisableActionBarHiding(false);
			}
		}
	}
	
	/**
	 * In picture mode the photo stream is told the drawer is opening. A hidden action bar is shown
	 * and flagged so that onDrawerClosed hides it again. Otherwise the story fragment is told.
	 */
	@Override
	public void onDrawerSlide(View view, float slideOffset) {
		super.onDrawerSlide(view, slideOffset);
		if (klass != null && "picture".equalsIgnoreCase(klass) && photoStreamFragment != null) {
			photoStreamFragment.slidingMenuOpened();
			if (!getSupportActionBar().isShowing()) {
				showActionBar();
				closeActionBarOnMenuClose = true;
			}
		}
		else if (storyFragment != null) {
			storyFragment.slidingMenuOpened();
		}
	}
	
	@Override
	public void onDrawerOpened(View view) {
		super.onDrawerOpened(view);
		if (klass != null && "picture".equalsIgnoreCase(klass) && photoStreamFragment != null) {
			photoStreamFragment.slidingMenuOpened();
		}
		else if (storyFragment != null) {
			storyFragment.slidingMenuOpened();
		}
	}
	
	@Override
	public void onDrawerClosed(View view) {
		super.onDrawerClosed(view);
		// The bar is hidden again only if this drawer session showed it.
		if (klass != null && "picture".equalsIgnoreCase(klass) && photoStreamFragment != null) {
			photoStreamFragment.slidingMenuClosed();
			if (closeActionBarOnMenuClose) {
				closeActionBarOnMenuClose = false;
				getSupportActionBar().hide();
			}
		}
		else if (storyFragment != null) {
			storyFragment.slidingMenuClosed();
		}
	}

	/**
	 * Example: vanity "abc" gives page name "/story/abc", which is tracked and stored with
	 * setPageName. Launches from activities also send a pageview that combines player brand and
	 * vanity.
	 */
	@Override
	public void storyLoaded(Story story) {

		String pageName = "/story/" + story.getVanity();
		EvsaLixTracker.getInstance().trackPage(this, pageName);

		if (fromActivities) {
            EvsaLixTracker.getInstance().trackShinyStatPageview("Attività", "Video", String.format("%s | %s", story.getPlayerBrand(), story.getVanity()));
		}
		setPageName(pageName);
	}

	@Override
	public void setOrientationPortrait() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void setOrientationLandscape() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void setOrientationSensor() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	
	private Story sharingStory;
	private String sharingStreamId;
	/**
	 * A null story is ignored. With a valid streamId the share URL points at that stream;
	 * otherwise it points at the story. The story and stream id are kept for shareCompleted.
	 * Registering this as share delegate makes the share*Completed callbacks below fire.
	 */
	@Override
	public void shareStory(Story story,String streamId,View button) {
		if (story != null) {
			this.sharingStory = story;
			this.sharingStreamId = streamId;
			if (Utils.isValidString(streamId)) {
				setShareUrl(story.getVanityUrl(streamId));
			}
			else {
				setShareUrl(story.getVanityUrl());
			}
			setShareImage(story.getCover());
			setShareTwitterMessage(story.getShareMsgTw());
			setShareFecebookMessage(story.getShareMsgFb());
			setShareDelegate(this);
			showSharingContextMenu(button);
		}
		
	}

	@Override
	public void linkClicked(Link link) {
		// Links without a valid URL are ignored. Video links open the video player; all others
		// open the web view titled with the link's title.
		if (Utils.isValidString(link.getUrl())) {
			Intent intent = null;
			if (link.isVideoLink()) {
				intent = new Intent(this,VideoPlayerActivity_.class);
				intent.putExtra("videoUrl", link.getUrl());
			}
			else {
				intent = new Intent(this,WebViewActivity_.class);
				intent.putExtra("webUrl", link.getUrl());
				intent.putExtra("actionBarTitle", link.getTitle());
			}
			if (intent != null) {
				startActivity(intent);
			}	
		}
	}
	

	public void clickOnUser(User user) {
		Intent intent = new Intent(this,ProfileActivity_.class);
		intent.putExtra("userId", user.getId());
		startActivity(intent);
	}

	public void showScenes(Story story,String userStoryId) {
		// Both the user story id and the story are required; otherwise a general error alert is
		// shown.
		if (userStoryId == null || story == null) {
			showAlert("",getString(R.string.general_error));
			return;
		}
		Intent intent = new Intent(this,ScenesActivity_.class);
		intent.putExtra("userStoryId", userStoryId);
		intent.putExtra("story",story);
		startActivity(intent);
		
	}
	
	public void showPhotoViewer(String url) {
		Intent intent = new Intent(this,PhotoViewerActivity_.class);
		intent.putExtra("photoUrl", url);
		startActivity(intent);
		// Crossfades into the photo viewer instead of using the default transition.
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	}
	
	public void clickOnPicture(PhotoUserStory photoUserStory) {
		// Opens the "large" size of the picture's cover.
		String url = photoUserStory.getCoverUrlWithSize("large");
		showPhotoViewer(url);
	}
	
	@Override
	@UiThread
	public void setActionBarTransparency(double alpha) {
		// The value goes straight to View.setAlpha, so 0 is invisible and 1 is opaque.
		getActionBarView().setAlpha((float)alpha);
	}
	
	public void setFullScreen(boolean fullScreen) {
		// Each mode sets its own window flag and clears the opposite one, so the two flags are
		// never left set together.
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void showFacebookProfile(String fbUserId) {
		if (Utils.isValidString(fbUserId)) {
			Intent intent;
			try {
				// getPackageInfo throws when the Facebook app is missing; the catch then falls
				// back to the web profile.
				getPackageManager().getPackageInfo("com.facebook.katana", 0);
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("fb://profile/" + fbUserId));
			} catch (Exception e) {
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/" + fbUserId));
			}

			startActivity(intent);
		}
	}

	@Override
	public void showTwitterProfile(String twUserId) {
		if (Utils.isValidString(twUserId)) {

			Intent intent = null;
			try {
				// If the Twitter app is installed, its profile screen is opened with a numeric
				// user_id, so twUserId must parse as a long. A missing app raises
				// NameNotFoundException, and the web intent URL is used instead.
				this.getPackageManager().getPackageInfo("com.twitter.android",
						0);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName("com.twitter.android",
						"com.twitter.android.ProfileActivity");
				intent.putExtra("user_id", Long.parseLong(twUserId));
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/intent/user?user_id="
								+ twUserId));
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void showUserSettings() {
		
	}
	
	
	/**
	 * Opens a new StoryActivity_ for this user story's storyId, with only this user story selected.
	 */
	@Override
	public void playUserStory(UserStory userStory,boolean autoPlay) {
		Intent intent = new Intent(this,StoryActivity_.class);
		intent.putExtra("storyId", userStory.storyId);
		ArrayList<String> selectedUserStories = new ArrayList<String>();
		selectedUserStories.add(userStory.getUserStoryId());
		intent.putExtra("selectedUserStories", selectedUserStories);
		intent.putExtra("autoPlay", autoPlay);
		startActivity(intent);
	}
	@Override
	public void showUserStoryLove(UserStory userStory) {
		
	}
	@Override
	public void showUserUserStories(User user) {
		Intent intent = new Intent(this,UserStoriesActivity_.class);
		intent.putExtra("userId", user.getId());
		startActivity(intent);
	}
	
	/**
	 * Builds the message resource name from client, for example "twitter" gives
	 * "story_share_twitter_completed" or "story_share_twitter_failed". It tracks under "player"
	 * when a stream was shared and under "story" otherwise. It relies on sharingStory having been
	 * set by shareStory.
	 */
	@UiThread
	void shareCompleted(String client,boolean success) {
		if (success) {
			showAlert(null, getString(stringIdFromString("story_share_" + client + "_completed")));
			if (Utils.isValidString(this.sharingStreamId)) {
				EvsaLixTracker.getInstance().trackEvent(this, "player", String.format("stream-share-%s",client), this.sharingStory.getVanity(), null);
			}
			else {
				EvsaLixTracker.getInstance().trackEvent(this, "story", String.format("share-%s-story-%s",client,this.sharingStory.getVanity()), null, null);
			}
		}
		else {
			showAlert(null, getString(stringIdFromString("story_share_" + client + "_failed")));
			if (Utils.isValidString(this.sharingStreamId)) {
				EvsaLixTracker.getInstance().trackEvent(this, "player", String.format("stream-share-error-%s",client), this.sharingStory.getVanity(), null);
			}
			else {
				EvsaLixTracker.getInstance().trackEvent(this, "story", String.format("share-%s-error-story-%s",client,this.sharingStory.getVanity()), null, null);
			}
		}
	}
	
	
	
	/**
	 * Reports the result through shareCompleted, then sends a "Condividi" event labelled "Twitter
	 * | <vanity>".
	 */
	@Override
	public void shareTwitterCompleted(DSShareActivity dsShareActivity,boolean success) {
		shareCompleted("twitter",success);
        EvsaLixTracker.getInstance().trackShinyStatEvent("Condividi", String.format("Twitter | %s", this.sharingStory.getVanity()));
	}
	@Override
	public void shareFacebookCompleted(DSShareActivity dsShareActivity,boolean success) {
		shareCompleted("facebook",success);
        EvsaLixTracker.getInstance().trackShinyStatEvent("Condividi", String.format("Facebook | %s", this.sharingStory.getVanity()));
	}
	@Override
	public void shareFacebookCancelled(DSShareActivity dsShareActivity,
			boolean success) {
		
	}
	@Override
	public void copyLinkCompleted(DSShareActivity dsShareActivity, boolean success) {
		shareCompleted("copy",success);
        EvsaLixTracker.getInstance().trackShinyStatEvent("Condividi", String.format("Copia link | %s", this.sharingStory.getVanity()));
	}

}
