/*
 * Shows one channel's feed as a list of either sub-channels or stories, with the device's
 * unfinished user stories placed above them. onActivityCreated builds the header, adapter and
 * upload receiver, then loadData rebuilds the user-story rows and fetches page 1 on a background
 * thread. loadStories turns each REST response into a new list and hands it to the adapter on the
 * UI thread through refreshListViewWithData. The entries list, the loadingNewPage and
 * isLoadingData flags and lastPageLoaded are shared between those threads and the UI callbacks.
 * Scroll events drive action-bar hiding, transparency and paging, and row, button and popup
 * actions go to the hosting activity through ChannelsStoriesFragmentCallbacks.
 */
package com.evsalix.fragment;

import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.activity.ChannelsStoriesActivity;
import com.evsalix.adapter.ChannelsStoriesAdapter;
import com.evsalix.components.UserStoryCellBroadcastReceiver;
import com.evsalix.model.Channel;
import com.evsalix.model.ChannelsStoriesResponse;
import com.evsalix.model.SessionManager;
import com.evsalix.model.Story;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;
import com.evsalix.rest.UploadService_;
import com.evsalix.util.BitmapHelper;
import com.evsalix.util.ListViewScrollTracker;
import com.mobsandgeeks.adapters.Sectionizer;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.ResponseEntity;

@EFragment(R.layout.fragment_stories)
public class ChannelsStoriesFragment extends DSFragment implements
        AbsListView.OnScrollListener,
		ChannelsStoriesAdapter.ChannelsStoriesAdapterListener,
		UserStoryCellBroadcastReceiver.UserStoryCellBroadcastReceiverDelegate, PopupMenu.OnMenuItemClickListener {

    // View

    @ViewById(R.id.stories_list)
    ListView listView;

    /**
     * The remix variant replaces this image with channel_bg in onActivityCreated. Otherwise the
     * layout's own image stays.
     */
    @ViewById(R.id.stories_background)
    ImageView storiesBackground;

    /**
     * Inflated once and added as the parallax header. It is removed when a response has no header
     * images or holds channels, and nothing in this class adds it back.
     */
    View headerView;

    // Other

    private ActionBar mActionBar;

    /**
     * Supplies the REST client used for page loads, first-story lookups and cloud deletion of user
     * stories.
     */
    @Bean
    RestClientProxy restClientProxy;

    @Bean
    SessionManager sessionManager;

    /**
     * Built on listView in onActivityCreated. onScroll uses it to turn visible positions into a
     * per-event scroll offset.
     */
    ListViewScrollTracker mScrollTracker;

    /**
     * Chosen from each page response and passed to the adapter. It also picks the section title
     * placed after the user-story rows.
     */
    public enum ListType {
        ListTypeChannels,
        ListTypeStories
    };

    /**
     * Reset by every successful loadStories call: channels when the response has any channel,
     * stories otherwise.
     */
    private ListType listType =  ListType.ListTypeChannels;

    /**
     * Rows in display order. When user stories exist it holds an empty spacer string, the
     * user-stories title, the UserStory rows, a list-section title, and then Story or Channel
     * objects. Strings act as section headers. refreshUserStories and refreshListViewWithData
     * replace the whole reference.
     */
    public List<Object> entries;

    private ChannelsStoriesAdapter mChannelsStoriesAdapter;
	
	/**
	 * Set to the hosting activity in onAttach and cleared in onDetach. Every use checks for null
	 * first.
	 */
	private ChannelsStoriesFragmentCallbacks mCallbacks = null;

    /**
     * Holds the user story whose popup was opened last. It is kept across recreation so the delete
     * action still knows its target.
     */
    @InstanceState
    protected String popupUserStoryId;

    /**
     * Black with alpha 0 and alpha 165 of 255, built in onActivityCreated. 165/255 is about 0.65,
     * the same factor that onScroll applies.
     */
    int actionBarTransparent;
    int actionBarSemiTransparent;

    /**
     * Used only as the label of tracker events. The "all" default applies when the host never
     * calls setChannelName.
     */
    @InstanceState
	String mChannelName = "all";

    /**
     * Sent as the channel id of every page request. loadStories reads it at call time, so a change
     * reaches only loads started after it.
     */
    @InstanceState
    String mChannelId = "all";

    /**
     * Used as the action-bar title when stories arrive and as the tracked page name.
     */
    @InstanceState
    String mChannelTitle = "";

    /**
     * Copied into the adapter once, in onActivityCreated, so it must be set before then to colour
     * rows. updateHeaderView reads it directly as a Color.parseColor string.
     */
    @InstanceState
    String channelColor = null;

    public void setChannelId(String channelId) { this.mChannelId = channelId; }
    public void setChannelName(String channelName) { this.mChannelName = channelName; }
    public void setChannelTitle(String channelTitle) { this.mChannelTitle = channelTitle; }

    public String getChannelColor() {
        return channelColor;
    }

    public void setChannelColor(String channelColor) {
        this.channelColor = channelColor;
    }
    /**
     * Registered in onResume for the "uploadProgress" and "uploadCompleted" actions and
     * unregistered in onPause. It calls back into getViewForUserStory and
     * uploadCompletedForUserStory.
     */
    private UserStoryCellBroadcastReceiver broadcastReceiver;

    /**
     * When true, showActionBar, hideActionBar and setActionBarTransparency do nothing, so the host
     * keeps full control of the bar.
     */
    private boolean disableActionBarHiding;

    /**
     * True from onActivityCreated until the first loadStories call ends, whether it succeeds or
     * fails. While it is true, onResume leaves the list untouched.
     */
    private boolean isLoadingData;

    // Paging
	private int lastPageLoaded = 0;
	/**
	 * Blocks a second loadStories call while one is running. It is cleared when the load ends,
	 * whether or not it succeeded.
	 */
	private boolean loadingNewPage = false;
	/**
	 * Once true, onScrollStateChanged stops asking for further pages.
	 */
	private boolean didReachEnd = false;

    /**
     * The hosting activity must implement this. onAttach throws when it does not.
     */
    public interface ChannelsStoriesFragmentCallbacks {
        public void showStoryDetails(Story story, boolean autoplay);
        public void showChannelDetails(Channel channel);
        public void resumeRecordingUserStory(String userStoryId, String storyId, String storyKlass, Story story);
        public void shareStory(Story story, View view);
        public void startRecordingStory(Story story);
        public void showFirstStoryOfChannel(Channel channel);
        public void setActionBarTitle(String title);
        public void setActionBarTransparency(double percent);
    }

    /**
     * Maps a Story to the stories title and any other object to the user-stories title, both
     * upper-cased.
     */
    class StoriesSectionizer implements Sectionizer<Object> {
		@Override
		public String getSectionTitleForItem(Object instance) {
			if (instance instanceof Story) {
				return getString(R.string.stories_sectionizer_stories_title).toUpperCase();
			}
			else {
				return getString(R.string.stories_sectionizer_userStories_title).toUpperCase();
			}
		}		
	}

    /**
     * Plain accessors for the flag that freezes action-bar changes.
     */
    public boolean isDisableActionBarHiding() {
        return disableActionBarHiding;
    }

    public void setDisableActionBarHiding(boolean disableActionBarHiding) {
        this.disableActionBarHiding = disableActionBarHiding;
    }

    /**
     * Order matters: the header is added before setAdapter, which older ListView versions require,
     * and entries must be non-null before loadData reads it.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        headerView = LayoutInflater.from(getActivity())
                .inflate(R.layout.channel_header,null);
        setHeaderView(headerView);

		// Views are injected by this point, so the tracker can be bound to listView.
		mScrollTracker = new ListViewScrollTracker(listView);

        // Assumes the host is an ActionBarActivity. Any other host fails here with a
        // ClassCastException.
        mActionBar = ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar();

        actionBarTransparent = Color.parseColor("#000000");
        // Keeps the RGB of the parsed colour and sets alpha to 0, which is fully transparent.
        actionBarTransparent = Color.argb(0, Color.red(actionBarTransparent),Color.green(actionBarTransparent),Color.blue(actionBarTransparent));

        actionBarSemiTransparent = Color.parseColor("#000000");
        actionBarSemiTransparent = Color.argb(165, Color.red(actionBarSemiTransparent),Color.green(actionBarSemiTransparent),Color.blue(actionBarSemiTransparent));

        if(Utils.isRemixApp()) {
            storiesBackground.setImageDrawable(getResources().getDrawable(R.drawable.channel_bg));
        }

		// Initiating Adapter
		mChannelsStoriesAdapter = new ChannelsStoriesAdapter(getActivity());
        // Colour and listener are set before the adapter is attached, so the first rows already
        // use them.
        mChannelsStoriesAdapter.setChannelColor(channelColor);
		mChannelsStoriesAdapter.setListener(this);
		listView.setAdapter(mChannelsStoriesAdapter);
		listView.setOnScrollListener(this);
		
		// Keeps a list the caller may have assigned to the public field. Otherwise it starts empty
		// so refreshUserStories can iterate it.
		if (entries == null) {
			entries = new ArrayList<Object>();
		}

        // This fragment is the delegate, so upload broadcasts reach getViewForUserStory and
        // uploadCompletedForUserStory.
        broadcastReceiver = new UserStoryCellBroadcastReceiver(getActivity(), this);
        // The list is registered for a context menu, but long clicks are turned off below and
        // onCreateContextMenu only calls super.
        registerForContextMenu(listView);

        // Create a progress bar to display while the list loads
        showProgressDialog();

        // Makes onResume, which runs after this, leave the list alone until the first page load
        // has ended.
        isLoadingData = true;

        listView.setLongClickable(false);

        // loadData is @UiThread, so this posts the user-story rebuild and the first page request
        // instead of running them inline.
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same receiver is registered for two actions. The single unregister call in onPause
        // removes both.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(broadcastReceiver, new IntentFilter("uploadProgress"));

        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(broadcastReceiver, new IntentFilter("uploadCompleted"));


        // After the first load has ended, returning to the screen re-reads incomplete user stories
        // (channel lists only) and pushes entries to the adapter again.
        if(!isLoadingData) {
            if(listType == ListType.ListTypeChannels) {
                refreshUserStories();
            }
            refreshListViewWithData(entries);

        }

        // The channel title is passed as both the album and the photo name of the pageview.
        EvsaLixTracker.getInstance().trackShinyStatPageview(getShinyStatChannelName(), getShinyStatChannelName(), mChannelTitle);
    }

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the progress dialog from outliving the visible fragment, since a background load
		// may still be running.
		dismissProgressDialog();
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails fast at attach time instead of at the first callback.
			mCallbacks = (ChannelsStoriesFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement StoriesFragmentCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Background loads that finish after detach see null and skip the host calls.
		mCallbacks = null;
	}
	
	/**
	 * refreshUserStories runs here on the UI thread and rebuilds entries with the current user
	 * stories. loadStories(1) then queues the network fetch on a background thread.
	 */
	@UiThread	
	void loadData() {
		refreshUserStories();
		loadStories(1);
	}
	
	/**
	 * Fetches one page, derives the list type, builds a fresh row list and hands it to the UI
	 * thread. A call made while another load is running is dropped silently, not queued.
	 */
	@Background
	void loadStories(int page) {

		if (!loadingNewPage) {
			loadingNewPage = true;
			
			Log.i("STORIE", "LOADING STORIE PAGE: " + page);
			
			ChannelsStoriesResponse resp = null;

			// Create a progress bar to display while the list loads
			showProgressDialog();

			ResponseEntity<ChannelsStoriesResponse> response;
			try {
				// Any exception here, whether a network failure or a missing X-EVSALIX-USERSTATE
				// header, goes to the catch path. A non-blank first header value is stored on the
				// session user, and a ChannelsStoriesActivity host is asked to re-check its red
				// stripe bar.
				response = restClientProxy.getClient().getChannelsOrStories(mChannelId, page);
                String userState = response.getHeaders().get("X-EVSALIX-USERSTATE").get(0);
                if(Utils.isValidString(userState)) {
                    User user = sessionManager.getUser();
                    user.setState(userState);
                    sessionManager.setUser(user);
                    Activity activity = getActivity();
                    if(activity instanceof ChannelsStoriesActivity) {
                        ((ChannelsStoriesActivity)activity).checkForRedStripeBar();
                    }
                }
			} catch (Exception e) {
                // The failure path clears both flags so paging and onResume work again.
                // lastPageLoaded is not advanced, so the next scroll retries the same page.
                handleRestClientException(e);
				dismissProgressDialog();
				loadingNewPage = false;
				isLoadingData = false;
				return;
			}		
			resp = response.getBody();
			
			List<Story> stories = resp.stories;
			List<Channel> channels = resp.channels;
			
			// Channels win whenever any are present. A response with neither channels nor stories
			// still counts as a story list.
			if (channels != null && channels.size() > 0) {
				listType = ListType.ListTypeChannels;
			}
			else {
				listType = ListType.ListTypeStories;
			}
			mChannelsStoriesAdapter.setListType(listType);

			// Recorded before checking whether the page had content, so an empty page still counts
			// as loaded.
			lastPageLoaded = page;

            List mutableEntries;

            // A page with stories builds the list from scratch, so it holds only that page's
            // stories and no user-story rows. Otherwise the current entries, user stories
            // included, are copied and channels are appended after them.
            if (stories != null && stories.size() > 0) {
                mutableEntries = new ArrayList<Object>();
            } else {
                mutableEntries = new ArrayList<Object>(entries);
            }

			if ((stories != null && stories.size() > 0) || ((channels != null) && (channels.size() > 0))) {
                // Adds the list-section title only when the copy ends in a UserStory. Example:
                // ["", "USER STORIES", u1] plus channels becomes ["", "USER STORIES", u1,
                // "CHANNELS", c1, ...]. On the stories path the list is empty, so no title is
                // added.
                if ((mutableEntries.size() > 0) && (mutableEntries.get(mutableEntries.size() -1 ) instanceof UserStory)) {
                    mutableEntries.add(getString(listType == ListType.ListTypeStories ? R.string.stories_sectionizer_stories_title : R.string.stories_sectionizer_channels_title).toUpperCase());
                }
			}else {
				didReachEnd = true;
			}
            didReachEnd = true;
			
			// Only a story page sets the action-bar title and touches the header.
			if ((stories != null && stories.size() > 0)) {

                setActionBarTitle(mChannelTitle);

                for (Story s: stories) {
                    mutableEntries.add(s);
                }




                // The header stays only when the response gives a background or logo URL. A story
                // page with neither removes it.
                if(Utils.isValidString(resp.getHeaderBackground()) || Utils.isValidString(resp.getHeaderLogo())) {
                    updateHeaderView(resp.getHeaderBackground(), resp.getHeaderLogo());
                }
                else {
                    removeHeaderView(headerView);
                }
            }
			
			// Channel lists never show the header.
			if (channels != null && channels.size() > 0) {
                removeHeaderView(headerView);

				for (Channel c: channels) {
                    mutableEntries.add(c);
                }
			}

            // The adapter is updated only when the page had content, so an empty page leaves the
            // visible list as it was.
            if ((stories != null && stories.size() > 0)  || (channels != null && channels.size() > 0)) {
                refreshListViewWithData(mutableEntries);
            }

			// Success path: these resets mirror the catch block so the next load or onResume can
			// proceed.
			dismissProgressDialog();

			loadingNewPage = false;
            isLoadingData = false;
		}	
		
	}

    /**
     * Assumes the layout's stories_list is a ParallaxListView. Called directly from
     * onActivityCreated, which already runs on the UI thread.
     */
    void setHeaderView(View view) {
        ((ParallaxListView) listView).addParallaxedHeaderView(view, null, false);
    }

    @UiThread
    void removeHeaderView(View view) {
        listView.removeHeaderView(view);
    }

    @UiThread
    void updateHeaderView(String background, String logoUrl) {
        View header = headerView;
        header.setPadding(0,0,0,0);

        ImageView coverImage = (ImageView) header.findViewById(R.id.channel_cover);
        ImageView channelLogo = (ImageView) header.findViewById(R.id.channel_cell_logo_imageview);
        View wrapper = header.findViewById(R.id.channel_cover_wrapper);
        View vignetteView = header.findViewById(R.id.vignette_view);

        if (Utils.isValidString(background)) {
            wrapper.setBackgroundColor(Color.parseColor("#FF000000"));

            ImageLoader.getInstance().displayImage(background, coverImage, BitmapHelper.defaultDisplayImageOptions(R.drawable.channel_placeholder));
        }
        else if (channelColor != null) {
            coverImage.setImageDrawable(null);
            wrapper.setBackgroundColor(Color.parseColor(channelColor));
        }
        else {
            coverImage.setImageResource(R.drawable.channel_placeholder);
        }

        if (Utils.isValidString(logoUrl)) {
            ImageLoader.getInstance().displayImage(logoUrl, channelLogo, BitmapHelper.defaultDisplayImageOptionsWithDensity(R.drawable.transparent_1x1_image, 240));
        }

    }

    /**
     * Converts dp to pixels with the display density and truncates. Example: 8 dp at density 2.0
     * gives 16 px.
     */
    @UiThread
    public void setDividerHeight(int heightInDp){
        Resources r = getResources();
        float heightInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, r.getDisplayMetrics());
        listView.setDividerHeight((int)heightInPx);
    }

    void loadFirstStoryForChannel(Channel channel) {
        loadFirstStoryForChannelWithId(channel.getId());
    }

    /**
     * Fetches page 1 of the given channel with the same user-state handling as loadStories and
     * opens its first story without autoplay. It does not touch entries or the loading flags, so
     * it can run alongside loadStories. A failed request or an empty story list only dismisses the
     * progress dialog.
     */
    @Background
    void loadFirstStoryForChannelWithId(String channelId) {

        Log.i("STORIE", "LOADING STORIES FOR CHANNELL: " + channelId);

        ChannelsStoriesResponse resp = null;

        // Create a progress bar to display while the list loads
        showProgressDialog();

        ResponseEntity<ChannelsStoriesResponse> response;
        try {
            response = restClientProxy.getClient().getChannelsOrStories(channelId, 1);
            String userState = response.getHeaders().get("X-EVSALIX-USERSTATE").get(0);
            if(Utils.isValidString(userState)) {
                User user = sessionManager.getUser();
                user.setState(userState);
                sessionManager.setUser(user);
                Activity activity = getActivity();
                if(activity instanceof ChannelsStoriesActivity) {
                    ((ChannelsStoriesActivity)activity).checkForRedStripeBar();
                }
            }
        } catch (Exception e) {
            handleRestClientException(e);
            dismissProgressDialog();
            return;
        }
        resp = response.getBody();

        List<Story> stories = resp.stories;

        if (stories == null || stories.size() == 0) {
            dismissProgressDialog();
            return;
        }

        Story story = stories.get(0);

        List newEntries = new ArrayList<Object>(entries);

        if (mCallbacks != null) {
            mCallbacks.showStoryDetails(story, false);
        }
    }

	/**
	 * Removes every UserStory and String row, which also drops old titles and the spacer, then
	 * prepends the incomplete user stories with fresh headers. Example: [s1, s2] with [u1] becomes
	 * [u1, s1, s2], then [u1, "STORIES", s1, s2], and finally ["", "USER STORIES", u1, "STORIES",
	 * s1, s2]. The title depends on the current listType.
	 */
	private List refreshUserStories() {

		Log.i("STORIE", "REFRESH USERSTORIES");
		
		// Remove all UserStories from Entries
		Iterator<Object> iter = entries.iterator();
		while (iter.hasNext()) {
			Object entry = iter.next();
			// Entries is modified in place before it is replaced below, so this must run on the UI
			// thread, like its callers.
			if ((entry instanceof UserStory) || (entry instanceof String)) {
				iter.remove();
			}
		}
		
		// Mark the user stories that have to be deleted
		UserStory.markUserStoriesToDelete();

        //Actually delete the UserStories marked above.
        removeUserStories();

		List<UserStory> userStories = UserStory.getIncomplete();
		
		List tmpEntries = new ArrayList<Object>(entries);
	
		if (userStories != null && userStories.size() > 0) {
			tmpEntries.addAll(0, userStories);

			// A list title is inserted only when other rows follow the user stories. With user
			// stories alone, no list title appears.
			if (tmpEntries.size() > userStories.size()) {
				String title = ((listType == ListType.ListTypeStories) ? 
						getString(R.string.stories_sectionizer_stories_title) 
						: 
						getString(R.string.stories_sectionizer_channels_title));
				tmpEntries.add(userStories.size(), title.toUpperCase());
			}
			
			String sectionTitle = getString(R.string.stories_sectionizer_userStories_title);
			tmpEntries.add(0,sectionTitle.toUpperCase());
			
			// Dummy String as spacer below user stories
			String elem = "";
			tmpEntries.add(0,elem);
			
		}

		entries = tmpEntries;
		return entries;
	}

	// Sends a delete request for each user story marked by UserStory.markUserStoriesToDelete().
    // If the request is successful, delete the entry from the database;
    @Background
    void removeUserStories() {
        List<UserStory> userStoriesToDelete = UserStory.getUserStoriesToDelete();

        if (userStoriesToDelete != null) {
            for (UserStory userStory : userStoriesToDelete) {
                try {
                    restClientProxy.getClient().deleteUserStoryFromCloud(userStory.getUserStoryId());
                    userStory.deleteUserStoryAndTakes();
                } catch (Exception ex) {
                    System.out.println("Error while posting userStory: " + ex);
                }
            }
        }
    }
	
	@UiThread
	void refreshListViewWithData(List<Object> data) {
		mChannelsStoriesAdapter.setEntries(data);
		entries = data;
		
        dismissProgressDialog();
	}

    /**
     * A negative incremental offset hides the bar. An offset above 1 shows it with a transparency
     * factor, and 0 or 1 changes nothing. While row 0 is first visible, the factor grows with how
     * far that row has scrolled. Example: top -100 and height 400 give 0.25 × 0.65 ≈ 0.16. Further
     * down, the factor stays at 0.65.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

        int scrollOffset = mScrollTracker.calculateIncrementalOffset(firstVisibleItem, visibleItemCount);

        if (scrollOffset < 0) {
            hideActionBar();
        } else if (scrollOffset > 1) {
            double percentTransparent = 0.65;
            if (firstVisibleItem == 0) {
                View firstChildView = listView.getChildAt(0);
                double topDistance = -firstChildView.getTop();
                double height = firstChildView.getHeight();
                double topDividedByHeight = topDistance / height;

                percentTransparent = 0.65 * topDividedByHeight;
                Log.d("ChannelStoriesFragment", "firstElementTop: " + firstChildView.getTop() + " height: " + firstChildView.getHeight() + " top/height: " + topDividedByHeight + " newTransparency: " + percentTransparent);
            }

            setActionBarTransparency(percentTransparent);
            showActionBar();
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// When scrolling stops and the last position, which counts the header, is visible, the
		// next page is requested unless a load is running or the end was reached. The event
		// records the requested page number.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (listView.getLastVisiblePosition() >= listView.getCount() -1) {
				if ((!loadingNewPage) && (!didReachEnd)) {
					loadStories(lastPageLoaded + 1);

                    EvsaLixTracker.getInstance().trackEvent(getActivity(), "stories", "scroll-stories", mChannelName, ((long) (lastPageLoaded + 1)));
				}
			}

            // If the last row's bottom fits inside the list, the bar is forced visible at 0.65,
            // since no further scroll event would show it.
            if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() -1 &&
                    listView.getChildAt(listView.getChildCount() -1).getBottom() <= listView.getHeight()) {

                setActionBarTransparency(0.65);
                showActionBar();

            }

		}
	}

    @ItemClick(R.id.stories_list)
    public void clickOnItem(int index) {

        // Click positions include the header. Subtracting one assumes at most one header view.
        if(listView.getHeaderViewsCount() > 0) {
            index = index - 1;
        }

		Object obj = mChannelsStoriesAdapter.getItem(index);

        // Title and spacer strings fall through every branch and do nothing.
        if (obj instanceof  UserStory) {
            // User story cells are handled through the adapter listener callbacks
        } else
		if (obj instanceof Story) {
			Story story = (Story)obj;

            EvsaLixTracker.getInstance().trackEvent(getActivity(), "stories", "show-story-" + story.getVanity(), mChannelName, null);

			// ShinyStat
			String albumName = getShinyStatChannelName();
			String photoName = story.getPlayerBrand();
            EvsaLixTracker.getInstance().trackShinyStatPageview(albumName, photoName, story.getVanity());


			if (mCallbacks != null) {
				mCallbacks.showStoryDetails(story, false);    
			}
		}
		else if (obj instanceof Channel) {
			Channel selectedChannel = (Channel)obj;

            // Channels without an id are ignored. A channel with more than one story opens its
            // detail view, and any other count jumps straight to its first story.
            if (selectedChannel.getId() != null && mCallbacks != null) {
                if (selectedChannel.getStoriesCount() > 1) {
			        mCallbacks.showChannelDetails(selectedChannel);
                }
                else {
                    mCallbacks.showFirstStoryOfChannel(selectedChannel);
                }
            }
		}
	}
	
	@UiThread
	@Override
	public void clickOnPlayButton(View v, Story story) {

        EvsaLixTracker.getInstance().trackEvent(getActivity(), "stories", "play-story-" + story.getVanity(), mChannelName, null);

        // ShinyStat
        String albumName = getShinyStatChannelName();
        String photoName = story.getPlayerBrand();
        EvsaLixTracker.getInstance().trackShinyStatPageview(albumName, photoName, story.getVanity());

		if (mCallbacks != null) {
            mCallbacks.showStoryDetails(story, true);    
        }
	}
	
	@UiThread
	@Override
	public void clickOnRecButton(View v, Story story) {

        EvsaLixTracker.getInstance().trackEvent(getActivity(), "stories", "rec-story-" + story.getVanity(), mChannelName, null);

        // ShinyStat
        EvsaLixTracker.getInstance().trackShinyStatEvent("Registra" , story.getVanity());

		if (mCallbacks != null) {
            mCallbacks.startRecordingStory(story);
        }
	}

    @UiThread
    @Override
    public void clickOnUserStoryCell(UserStory userStory) {
        if (userStory != null && userStory instanceof UserStory && userStory.isRecording()) {

            if (mCallbacks != null) {
                Story story = getStoryWithId(userStory.storyId);
                mCallbacks.resumeRecordingUserStory(userStory.getUserStoryId(), userStory.getStoryId(), userStory.getKlass(), story);
            }
        }
    }

    @UiThread
    @Override
    public void clickOnUserStoryCellButton(UserStory userStory) {
        if (userStory != null && userStory instanceof UserStory && userStory.isRecording()) {

            if (mCallbacks != null) {
                Story story = getStoryWithId(userStory.storyId);
                mCallbacks.resumeRecordingUserStory(userStory.getUserStoryId(), userStory.getStoryId(), userStory.getKlass(), story);
            }
        }
    }

    @UiThread
    @Override
    public void clickOnPopupMenuButton(UserStory userStory, View anchorView) {
        if (userStory != null && userStory instanceof UserStory) {

            popupUserStoryId = userStory.getUserStoryId();
            showPopoupMenu(anchorView);
        }
    }


    /**
     * Builds a focusable PopupWindow holding a delete button. The negative offsets shift it left
     * by the button's width and up by its height from the anchor. Any exception is printed and the
     * popup is not shown.
     */
    private void showPopoupMenu(View anchorView) {
        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.userstory_popoup_menu,null);
            final Button deleteButton = (Button) layout.findViewById(R.id.userstory_menu_delete_button);
            deleteButton.setText(getResources().getText(R.string.common_word_delete).toString().toUpperCase());

            // Returns false so the click still reaches the click listener. The touch only swaps
            // the button's background between a pressed and a normal colour.
            deleteButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        deleteButton.setBackgroundColor(Color.parseColor("#B20000"));
                    else if((motionEvent.getAction() == MotionEvent.ACTION_UP) ||
                            (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) ||
                            (motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) ||
                            (motionEvent.getAction() == MotionEvent.ACTION_SCROLL))
                        deleteButton.setBackgroundColor(Color.parseColor("#FFFF0000"));
                    return false;
                }

            });

            // Get the size of the the layout
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Instantiate a new PopupWindow with the inflated view, width and height
            final PopupWindow mDropdown = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            Drawable background = getResources().getDrawable(android.R.drawable.editbox_dropdown_dark_frame);
            mDropdown.setBackgroundDrawable(background);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no stored id nothing happens and the popup stays open. The upload
                    // service is stopped while the story is marked and the list rebuilt, then
                    // started again.
                    if (popupUserStoryId != null) {
                        showProgressDialog();

                        getActivity().stopService(new Intent(getActivity(), UploadService_.class));

                        UserStory userStoryToDelete = UserStory.getUserStoryById(popupUserStoryId);
                        userStoryToDelete.markAsToDelete();

                        refreshUserStories();
                        refreshListViewWithData(entries);

                        getActivity().startService(new Intent(getActivity(), UploadService_.class));

                        dismissProgressDialog();

                        mDropdown.dismiss();
                    }
                }
            });

            mDropdown.showAsDropDown(anchorView, -deleteButton.getMeasuredWidth(), -deleteButton.getMeasuredHeight());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The delete action follows the same flow as the popup button and returns true even when
		// no id is stored. Any other item returns false so other handlers can process it.
		boolean result = true;

        switch (item.getItemId()) {
            case R.id.delete_user_story:
                if (popupUserStoryId != null) {
                    showProgressDialog();

                    getActivity().stopService(new Intent(getActivity(), UploadService_.class));

                    UserStory userStoryToDelete = UserStory.getUserStoryById(popupUserStoryId);
                    userStoryToDelete.markAsToDelete();

                    refreshUserStories();
                    refreshListViewWithData(entries);

                    getActivity().startService(new Intent(getActivity(), UploadService_.class));

                    dismissProgressDialog();
                }
                return true;
            default:
                result = false;
        }
		
		return result;
	}

    public String getShinyStatChannelName() {
        return mChannelTitle;
    }

    /**
     * Child index i shows list position i + first visible position, and subtracting the header
     * count gives the adapter index. Example: first visible 3, one header, child 2 means list
     * position 5 and adapter item 4. Only RelativeLayout rows containing the user-story button are
     * compared, by case-insensitive id.
     */
    @Override
    public View getViewForUserStory(String userStoryId) {
        View result = null;

        if ((userStoryId != null) && (mChannelsStoriesAdapter != null) && (listView != null)) {
            int firstVisibleIndex = listView.getFirstVisiblePosition();
            int lastVisibleIndex = listView.getLastVisiblePosition();

            // Child index i shows list position i + firstVisibleIndex, and the header, when present,
            // takes list position 0. Returns null when no visible user-story row has this id.
            for (int i = 0; i <= (lastVisibleIndex - firstVisibleIndex); i++) {
                View view = listView.getChildAt(i); // True in-view index position.
                if (view != null && view instanceof RelativeLayout) {
                    if (view.findViewById(R.id.userstory_cell_button) != null) { // Button only exists on the user story item view.
                        Object item = mChannelsStoriesAdapter.getItem(i + firstVisibleIndex - listView.getHeaderViewsCount()); // Object index position relative to overall list.
                        if ((item != null) && (item instanceof UserStory)) {
                            if (userStoryId.equalsIgnoreCase(((UserStory) item).getUserStoryId())) {
                                result = view;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The finished id is not needed, because the whole user-story section is rebuilt.
     * refreshListViewWithData closes the dialog shown here.
     */
    @Override
    public void uploadCompletedForUserStory(String userStoryId) {
        // Create a progress bar to display while the list loads
        showProgressDialog();

        refreshUserStories();
        refreshListViewWithData(entries);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Returns the first Story whose id matches ignoring case. It returns null for an empty list,
     * no match, or a null id, since equalsIgnoreCase(null) is false.
     */
    private Story getStoryWithId(String id) {
        Story result = null;
        if ((entries != null) && (entries.size() > 0)) {
            for (Object obj : entries) {
                if (obj instanceof Story) {
                    Story story = (Story)obj;
                    if ((story.storyId != null) && (story.storyId.equalsIgnoreCase(id))) {
                        result = story;
                        break;
                    }
                }
            }
        }
        return result;
    }


    /** make actionbar visible! */
    @UiThread
    public void showActionBar() {
        // Calls show only when the bar is hidden, so repeated scroll events cost nothing.
        if (!mActionBar.isShowing() && !disableActionBarHiding) {
            mActionBar.show();
        }
    }

    /** hide actionbar! */
    @UiThread
    public void hideActionBar() {
        if (mActionBar.isShowing() && !disableActionBarHiding) {
            mActionBar.hide();
        }
    }


    /** forward the actionbar transparency to the activity */
    @UiThread
    public void setActionBarTransparency(double percent) {
        // Nothing is forwarded while hiding is disabled or no host is attached.
        if (mCallbacks != null && !disableActionBarHiding) {
            mCallbacks.setActionBarTransparency(percent);
        }
    }

    @UiThread
    void setActionBarTitle(String title) {
        if (mCallbacks != null) {
            mCallbacks.setActionBarTitle(title);
        }
    }

    /**
     * Position 0 is the header when one is present.
     */
    public void scrollToTop() {
        listView.smoothScrollToPosition(0);
    }
}
