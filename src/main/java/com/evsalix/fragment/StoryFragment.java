/*
 * Shows one story's details and plays a stream the server builds for that story: a sequence of
 * video takes, with an optional music track. onActivityCreated and onResume fetch the story on a
 * background thread, and updateView then fills the UI on the main thread. Pressing play runs
 * createNewStream, then preparePlayer, then startPlaying. startPlaying keeps a rolling list of
 * VideoViews whose head always plays the current take; each completion calls switchVideoView, and
 * the end of the last take asks the server for a new stream. A 100 ms timer advances streamTime
 * while video plays, which gates the music. Love and unlove requests update the UI first and
 * revert if the request fails. The host activity must implement StoryFragmentCallbacks, and every
 * call into it is skipped while the fragment is detached.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.activity.ChannelsStoriesActivity;
import com.evsalix.adapter.IncompleteUserStoriesAdapter;
import com.evsalix.components.UserStoryCellBroadcastReceiver;
import com.evsalix.model.Link;
import com.evsalix.model.SessionManager;
import com.evsalix.model.Story;
import com.evsalix.model.StoryStats;
import com.evsalix.model.Stream;
import com.evsalix.model.StreamMusic;
import com.evsalix.model.StreamTake;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;
import com.evsalix.rest.UploadService_;
import com.evsalix.util.BitmapHelper;
import com.evsalix.util.ButtonHighlighterOnTouchListener;
import com.facebook.Session;
import com.facebook.SessionState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The annotation supplies the layout and generates a subclass that injects views and beans and
 * wires the click, background and UI-thread annotations. The class itself is the completion, error
 * and prepared listener for the buffering VideoViews, and the delegate that the upload broadcast
 * receiver asks for list cells.
 */
@EFragment(R.layout.fragment_story)
public class StoryFragment extends DSFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, UserStoryCellBroadcastReceiver.UserStoryCellBroadcastReceiverDelegate {

    @ViewById(R.id.story_detail_main_view)
    RelativeLayout mainView;

    @ViewById(R.id.story_detail_player_wrapper)
    RelativeLayout playerWrapper;

    @ViewById(R.id.story_detail_player_metadata_popup_wrapper)
    View metadataBar;

    @ViewById(R.id.story_detail_scroll)
    ScrollView scrollView;

    @ViewById(R.id.story_detail_wrapper)
    LinearLayout storyDetailWrapper;

    @ViewById(R.id.story_detail_title_bar_wrapper)
    RelativeLayout titleBarWrapper;

    @ViewById(R.id.story_detail_cover)
    ImageView storyDetailCover;

    @ViewById(R.id.story_detail_expired_textView)
    TextView storyExpiredTextView;

    @ViewById(R.id.story_detail_description_links_wrapper)
    LinearLayout linksWrapper;

    @ViewById(R.id.story_player_logo_imageview)
    ImageView storyPlayerLogo;

    @ViewById(R.id.story_detail_player_rec_button)
    ImageButton recButton;

    @ViewById(R.id.story_detail_player_initial_piuuno_button)
    ImageButton initialPiuunoButton;

    @ViewById(R.id.story_detail_player_metadata_piuuno_button)
    ImageButton piuunoButton;

    @ViewById(R.id.story_detail_player_metadata_love_button)
    ImageButton loveButton;

    /**
     * Both this field and loveButton are bound to the same view id, so they refer to the same
     * button.
     */
    @ViewById(R.id.story_detail_player_metadata_love_button)
    ImageButton metadataLoveButton;

    @ViewById(R.id.story_detail_player_initial_love_button)
    ImageButton playerInitialLoveButton;

    @ViewById(R.id.story_detail_player_metadata_unlove_button)
    ImageButton unloveButton;

    /**
     * Both this field and unloveButton are bound to the same view id, so they refer to the same
     * button.
     */
    @ViewById(R.id.story_detail_player_metadata_unlove_button)
    ImageButton metadataUnloveButton;

    @ViewById(R.id.story_detail_player_initial_unlove_button)
    ImageButton playerInitialUnloveButton;

    @ViewById(R.id.story_detail_player_metadata_play_button)
    ImageButton playButton;

    @ViewById(R.id.story_detail_player_metadata_pause_button)
    ImageButton pauseButton;

    @ViewById(R.id.story_detail_player_metadata_reload_button)
    ImageButton reloadButton;

    @ViewById(R.id.story_detail_player_initial_share_button)
    ImageButton initialShareButton;

    @ViewById(R.id.story_detail_player_metadata_share_button)
    ImageButton metadataShareButton;

    @ViewById(R.id.story_detail_player_initial_play_button)
    ImageButton playerInitialPlayButton;

    @ViewById(R.id.story_detail_player_metadata_title)
    TextView playerMetadataTitle;

    @ViewById(R.id.story_detail_player_metadata_subtitle)
    TextView playerMetadataSubtitle;

    @ViewById(R.id.story_detail_player_initial_buttons_wrapper)
    View playerInititalButtonsWrapper;

    @ViewById(R.id.story_detail_player_popup_wrapper)
    View piuunoPopupWrapper;

    @ViewById(R.id.story_detail_player_popup)
    View piuunoPopup;

    @ViewById(R.id.story_detail_title)
    TextView storyDetailTitle;

    @ViewById(R.id.story_detail_description)
    TextView storyDetailDesc;

    @ViewById(R.id.story_detail_authorlogo)
    ImageView storyAuthorLogo;

    @ViewById(R.id.story_detail_incomplete_userStories_listView)
    ListView incompleteUserStoriesListView;

    @ViewById(R.id.story_detail_player_profile_fragment_content)
    FrameLayout profileContainer;

    @ViewById(R.id.close_button)
    ImageButton closeButton;

    @ViewById(R.id.story_detail_player_intv_icon)
    ImageView inTvIcon;

    @ViewById(R.id.story_detail_love_count_text)
    TextView loveStatsTextView;

    @ViewById(R.id.story_detail_love_count_icon)
    ImageView loveStatsIcon;

    @ViewById(R.id.story_detail_play_count_text)
    TextView playStatsTextView;

    @ViewById(R.id.story_detail_play_count_icon)
    ImageView playStatsIcon;

    @ViewById(R.id.story_detail_piuuno_count_text)
    TextView piuunoStatsTextView;

    @ViewById(R.id.story_detail_piuuno_count_icon)
    ImageView piuunoStatsIcon;

    @ViewById(R.id.story_detail_tv_count_text)
    TextView tvStatsTextView;

    @ViewById(R.id.story_detail_tv_count_icon)
    ImageView tvStatsIcon;

    @Bean
    SessionManager sessionManager;

    @Bean
    RestClientProxy restClientProxy;

    /**
     * The story being shown. It must be set through setStoryId before onActivityCreated, because
     * loadStoryForRec fetches it by this id. Fields marked InstanceState are kept across
     * recreation in the saved instance state bundle.
     */
    @InstanceState
    String storyId;

    /**
     * The user story that the scenes screen continues. getUserStory replaces it when it no longer
     * names a user story that is still recording.
     */
    @InstanceState
    String userStoryId;

    /**
     * When true, updateView starts playback on its own for non-picture stories. clickOnPlay clears
     * the flag on its first run, so an automatic start is tracked differently from a user tap.
     */
    @InstanceState
    boolean autoPlay;

    /**
     * This flag is not part of the saved state. loadStoryForRec clears it as soon as it runs, so
     * only the first load can open the recorder.
     */
    boolean startRecorder;

    @InstanceState
    Story story;

    private UserStoryCellBroadcastReceiver broadcastReceiver;

    private IncompleteUserStoriesAdapter incompleteUserStoriesAdapter;

    private ProfileFragment profileFragment;

    /**
     * Set in onPause and slidingMenuOpened when the pause button was visible, meaning a video was
     * playing. onResume and slidingMenuClosed then resume playback, and clickOnResume clears the
     * flag.
     */
    private boolean playerWasPlaying = false;

    /**
     * Counts how many times a stream has played to the end. The count is sent as the loop
     * parameter of the next stream request, and a reload reuses it.
     */
    int loops = 0;

    /**
     * The width and height that mainView had at its first landscape layout. Zero means not yet
     * measured, and setVideoViewLayout then falls back to MATCH_PARENT.
     */
    int playerWidthLandscape = 0;
    int playerHeightLandscape = 0;
    /**
     * Kept so that preparePlayer can remove the previous listener before it registers a new one.
     */
    ViewTreeObserver.OnGlobalLayoutListener mainViewLayoutListener;
    /**
     * Cached portrait top margin of the player bar. It is worked out once, from the player
     * wrapper's height, and reused after that.
     */
    int playerBarTopMarginPortrait = 0;

    Stream stream;
    /**
     * Rolling list of VideoViews. Index 0 plays the current take and later entries buffer the
     * takes that follow. switchVideoView drops the head on each take change, so the list moves
     * along the stream.
     */
    ArrayList<VideoView> videoViews;
    MediaPlayer musicPlayer;

    /**
     * Seconds of the stream that have played, compared with the music's from and to window. The
     * timer adds 0.1 per tick, and switchVideoView resets the value to the sum of the earlier
     * takes' durations.
     */
    float streamTime = 0;
    Timer timer;
    boolean musicIsPrepared = false;
    /**
     * Index into stream.getTakes() of the take that is playing. It is independent of the position
     * in videoViews, whose current view is always at index 0.
     */
    int currentVideoIndex;
    int currentVideoPosition = 0;
    /**
     * Milliseconds counted while the current video is not playing. After five timer ticks, that is
     * 500 ms, the music is paused.
     */
    int bufferingTime = 0;
    StreamMusic streamMusic;
    /**
     * Starts at the number of takes and drops by one on each switch while it is above 3. It
     * decides whether switchVideoView adds another buffering view.
     */
    int totalVideo;
    /**
     * Index of the highest take whose URI has been handed to a VideoView. The next buffering view
     * loads the take after it.
     */
    int lastVideoLoadedIndex;
    /**
     * True while loadStoryForRec is running, so that onResume does not start a second fetch.
     */
    boolean isLoading;
    StoryFragmentCallbacks mCallbacks = null;
    /**
     * View name passed to the pageview tracker when play starts. A value given through
     * setShinyStatView wins over the story's player brand.
     */
    String shinyStatView = null;

    ArrayList<TextView> descriptionLinks = new ArrayList<TextView>();

    /**
     * IDs of user stories sent as the us parameter of every stream request.
     */
    ArrayList<String> selectedUserStories = new ArrayList<String>();

    /**
     * ID of the user story whose popup menu is open. It is kept across recreation so the delete
     * action still knows its target.
     */
    @InstanceState
    protected String popupUserStoryId;

    /**
     * True until the first piuuno press. Until then, the first press shows an alert instead of the
     * popup, and startPlaying shows the notice popup.
     */
    boolean firstPiuuno = true;

    private boolean askFbPublishRequest = true;

    private boolean landscape = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The adapter lists this story's incomplete user stories. Taps on a cell or on its button
        // open the scenes screen only for user stories that are still recording.
        incompleteUserStoriesAdapter = new IncompleteUserStoriesAdapter(getActivity());
        incompleteUserStoriesAdapter.setListener(new IncompleteUserStoriesAdapter.IncompleteUserStoriesAdapterListener() {
            @Override
            public void clickOnUserStoryCell(UserStory userStory) {
                if (userStory.isRecording()) {
                    userStoryId = userStory.getUserStoryId();

                    showScenes(userStoryId);
                }
            }

            @Override
            public void clickOnUserStoryCellButton(UserStory userStory) {
                if (userStory.isRecording()) {
                    userStoryId = userStory.getUserStoryId();

                    showScenes(userStoryId);
                }
            }

            @UiThread
            @Override
            public void clickOnPopupMenuButton(UserStory userStory, View source) {
                if (userStory != null && userStory instanceof UserStory) {

                    popupUserStoryId = userStory.getUserStoryId();

                    showPopoupMenu(source);
                }
            }
        });
        incompleteUserStoriesListView.setAdapter(incompleteUserStoriesAdapter);

        // Created here but registered for the upload broadcasts only between onResume and onPause.
        broadcastReceiver = new UserStoryCellBroadcastReceiver(getActivity(), this);

        // Both branches fetch the story. Only when the host asked for the recorder does the fetch
        // go on to open the scenes screen.
        if (startRecorder) {
            loadStoryForRec(true);
        } else {
            loadStoryForRec(false);
        }

        if (mCallbacks != null) {
            mCallbacks.setOrientationPortrait();
        }

        // Each tappable player button gets the same touch highlighter. Both love fields and both
        // unlove fields point to the same views, so those two listeners are set twice.
        recButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(recButton));
        loveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(loveButton));
        unloveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(unloveButton));
        closeButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(closeButton));
        initialShareButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(initialShareButton));
        metadataShareButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(metadataShareButton));
        playerInitialLoveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playerInitialLoveButton));
        metadataLoveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(metadataLoveButton));
        playerInitialUnloveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playerInitialUnloveButton));
        metadataUnloveButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(metadataUnloveButton));
        playButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playButton));
        pauseButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(pauseButton));
        reloadButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(reloadButton));
        playerInitialPlayButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playerInitialPlayButton));

        registerForContextMenu(incompleteUserStoriesListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread from local storage, because user stories may have been deleted or finished while
        // the fragment was paused.
        refreshIncompleteUserStoriesList();

        // The same receiver is registered for two actions.
        // LocalBroadcastManager.unregisterReceiver in onPause removes both registrations at once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("uploadProgress"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("uploadCompleted"));

        // Playback that was running when the fragment paused is resumed in place. Otherwise the
        // story is fetched again so its stats and flags are current, unless a fetch is already
        // running.
        if (playerWasPlaying) {
            clickOnResume();
        } else {
            if (!isLoading) {
                loadStoryForRec(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pause button is visible only while playing, so this records whether to resume later.
        // It must run before pauseVideo swaps the buttons.
        if (getCurrentVideoView() != null && pauseButton.getVisibility() == View.VISIBLE) {
            this.playerWasPlaying = true;
        }

        pauseVideo();
        pauseMusic();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the timer here freezes streamTime while the fragment is not visible.
        cancelTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelTimer();
        // Releases the music player. Video views are not released here.
        stopMusic();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to the Facebook SDK's active session so that a login or permission flow
        // can finish.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Runs on a background thread. The UI work it starts (updateView, showScenes, showMainView) is
     * marked UiThread and is posted to the main thread. Any exception from the fetch is passed to
     * handleRestClientException and the progress dialog is closed. The finally block clears
     * isLoading on every path.
     */
    @Background
    void loadStoryForRec(boolean forRec) {
        try {
            isLoading = true;

            showProgressDialog();
            // Cleared before the request, so even a failed load does not open the recorder again
            // on a later reload.
            startRecorder = false;

            story = restClientProxy.getClient().getStory(storyId);

            // A brand given earlier through setShinyStatView is kept. Only an invalid or missing
            // value is taken from the story.
            if (!Utils.isValidString(shinyStatView)) {
                shinyStatView = story.getPlayerBrand();
            }

            if (mCallbacks != null) {
                mCallbacks.storyLoaded(story);
            }

            // getUserStory may create a new temporary user story and post it to the server, so the
            // scenes screen always receives an ID for a recording user story, or null if creation
            // failed.
            if (forRec) {
                dismissProgressDialog();
                showScenes(getUserStory());
                updateView();
            } else {
                updateView();
            }

            showMainView();
        } catch (Exception e) {

            handleRestClientException(e);

            dismissProgressDialog();
            return;

        } finally {
            isLoading = false;
        }
    }

    /**
     * Shows a focusable dropdown with a single delete action, anchored to the tapped cell button.
     * Any failure while building it is only printed.
     */
    private void showPopoupMenu(View source) {

        try {

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater
                    .inflate(R.layout.userstory_popoup_menu, null);

            final Button deleteButton = (Button) layout.findViewById(R.id.userstory_menu_delete_button);
            deleteButton.setText(getResources().getText(R.string.common_word_delete).toString().toUpperCase());
            // Darkens the button while it is pressed and restores the red on release, cancel,
            // hover exit or scroll. Returning false leaves the event to the normal click handling.
            deleteButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        deleteButton.setBackgroundColor(Color.parseColor("#B20000"));
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                            || motionEvent.getAction() == MotionEvent.ACTION_CANCEL
                            || motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT
                            || motionEvent.getAction() == MotionEvent.ACTION_SCROLL) {
                        deleteButton.setBackgroundColor(Color.parseColor("#FFFF0000"));
                    }
                    return false;
                }
            });

            // The layout is measured first so that getMeasuredWidth and getMeasuredHeight give
            // real sizes for the offsets used below.
            layout.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);

            final PopupWindow mDropdown = new PopupWindow(
                    layout,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true /* focusable */);
            Drawable background = getResources().getDrawable(
                    android.R.drawable.editbox_dropdown_light_frame);

            mDropdown.setBackgroundDrawable(background);

            // The upload service is stopped before the user story is marked for deletion, and
            // started again afterwards. The list is refreshed in between so the marked entry drops
            // out.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (popupUserStoryId != null) {
                        showProgressDialog();

                        getActivity().stopService(new Intent(getActivity(), UploadService_.class));

                        UserStory userStoryToDelete = UserStory.getUserStoryById(popupUserStoryId);
                        userStoryToDelete.markAsToDelete();

                        refreshIncompleteUserStoriesList();

                        getActivity().startService(new Intent(getActivity(), UploadService_.class));

                        dismissProgressDialog();

                        mDropdown.dismiss();
                    }
                }
            });

            // Negative offsets shift the popup left by the button's width and up by its height,
            // relative to the anchor's lower-left corner.
            mDropdown.showAsDropDown(source, -deleteButton.getMeasuredWidth(), -deleteButton.getMeasuredHeight());

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @UiThread
    void showMainView() {
        mainView.setAlpha(1f);
    }

    @UiThread
    void hideMainView() {
        mainView.setAlpha(0f);
    }

    @UiThread
    void refreshIncompleteUserStoriesList() {

        // A null result leaves the adapter's previous entries in place, but the list is still
        // notified and resized.
        List<UserStory> userStories = UserStory.getIncompleteForStoryId(storyId);
        if (userStories != null) {
            incompleteUserStoriesAdapter.setEntries(userStories);
        }

        incompleteUserStoriesAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(incompleteUserStoriesListView);
    }

    /**
     * Sets a ListView's height to the total height of all its rows plus the dividers, so that
     * every row shows without the list scrolling by itself. Example: 3 rows of 100 px and a 2 px
     * divider give 300 + 2 × 2 = 304 px. A null adapter leaves the list untouched.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null)
            return;

        // Rows are measured at most as wide as the list's current width, and with no height limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh with no view to recycle, and given placeholder layout params
            // so that measure can run on a view that has no parent.
            view = listAdapter.getView(i, null, listView);

            if (view != null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @UiThread
    public void slidingMenuOpened() {
        if (getCurrentVideoView() != null) {

            if (pauseButton.getVisibility() == View.VISIBLE) {
                this.playerWasPlaying = true;
            }

            clickOnPause();
        }
    }

    @UiThread
    public void slidingMenuClosed() {
        if (this.playerWasPlaying) {
            clickOnResume();
        }
    }

    /**
     * The host activity must implement this interface; onAttach enforces that. The fragment leaves
     * fullscreen, orientation, sharing, opening scenes and following links to the host.
     */
    public interface StoryFragmentCallbacks {
        void setFullScreen(boolean fullscreen);

        void shareStory(Story story, String streamId, View actionButton);

        void showScenes(Story story, String userStoryId);

        void setOrientationSensor();

        void setOrientationLandscape();

        void setOrientationPortrait();

        void linkClicked(Link link);

        void storyLoaded(Story story);
    }

    /**
     * Waits for a session that has publish permissions and then links its access token to the
     * user's account. Any call clears askFbPublishRequest. An open session with publish
     * permissions, or a closed one, removes this callback. Other states, such as opening, leave it
     * registered for the next change.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        SessionManager.AddIdentityListener addIdentityListener;

        SessionStatusCallback(SessionManager.AddIdentityListener addIdentityListener) {
            this.addIdentityListener = addIdentityListener;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            askFbPublishRequest = false;

            if (state.isOpened() && sessionManager.hasSessionPublishPermissions(session)) {
                session.removeCallback(this);

                sessionManager.addIdentityToEvsalix("facebook", session.getAccessToken(), null, addIdentityListener);
            } else if (state.isClosed() || (state.isOpened() && !sessionManager.hasSessionPublishPermissions(session))) {
                session.removeCallback(this);

                // A session that closed, or opened without publish permissions, is reported as a
                // failed facebook identity.
                addIdentityListener.addIdentityFinished(false, "facebook", new Exception());

            }
        }
    }

    @Override
    public View getViewForUserStory(String userStoryId) {
        View resultView = null;

        if (userStoryId != null && incompleteUserStoriesAdapter != null && incompleteUserStoriesListView != null) {
            int start = incompleteUserStoriesListView.getFirstVisiblePosition();
            int finish = incompleteUserStoriesAdapter.getCount();

            for (int i = 0; i < finish; i++) {
                View cell = incompleteUserStoriesListView.getChildAt(i);
                if (cell != null && cell instanceof RelativeLayout) {
                    Object userStoryObj = incompleteUserStoriesAdapter.getItem(i + start);
                    if (userStoryObj != null && userStoryObj instanceof UserStory) {
                        UserStory userStory = (UserStory) userStoryObj;
                        if (userStoryId.equalsIgnoreCase(userStory.getUserStoryId())) {
                            resultView = cell;
                            break;
                        }

                    }
                }
            }
        }

        return (resultView);
    }

    @Override
    public void uploadCompletedForUserStory(String userStoryId) {
        refreshIncompleteUserStoriesList();
    }

    @UiThread
    void updateView() {
        initialShareButton.setVisibility(story.canShare() ? View.VISIBLE : View.GONE);
        metadataShareButton.setVisibility(story.canShare() ? View.VISIBLE : View.GONE);

        initialPiuunoButton.setVisibility(story.canPiuUno() ? View.VISIBLE : View.GONE);
        piuunoButton.setVisibility(story.canPiuUno() ? View.VISIBLE : View.GONE);

        // The load is over once the story is being shown, so the dialog is closed before the
        // images are requested.
        dismissProgressDialog();

        if (Utils.isValidString(story.getCover())) {
            ImageLoader.getInstance().displayImage(story.getCover(),
                    storyDetailCover,
                    BitmapHelper.defaultDisplayImageOptions(R.drawable.story_placeholder));
        } else {
            storyDetailCover.setImageDrawable(getResources().getDrawable(R.drawable.story_placeholder));
        }

        if (Utils.isValidString(story.getPlayerLogo())) {
            ImageLoader.getInstance().displayImage(story.getPlayerLogo(),
                    storyPlayerLogo,
                    BitmapHelper.defaultDisplayImageOptions(R.drawable.transparent_1x1_image));
        } else {
            storyPlayerLogo.setImageDrawable(null);
        }

        storyDetailTitle.setText(story.getTitle().toUpperCase());
        storyDetailDesc.setText(story.getDescription());


        storyExpiredTextView.setVisibility(story.isRecordingExpired() ? View.VISIBLE : View.GONE);
        recButton.setVisibility(story.isRecordingExpired() ? View.INVISIBLE : View.VISIBLE);


        // Links added by an earlier updateView are detached from their parent. Without this, each
        // reload would append a second copy of every link.
        for (TextView textView : descriptionLinks) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
                ((ViewGroup) textView.getParent()).removeView(textView);
            }
        }

        descriptionLinks = new ArrayList<TextView>();

        if (story.getDescriptionLink() != null) {
            for (final Link link : story.getDescriptionLink()) {

                TextView linkView = new TextView(getActivity());
                linkView.setTextSize(12);
                linkView.setTextColor(Color.parseColor("#0099FF"));
                linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                linkView.setText(link.getText());

                linksWrapper.addView(linkView);

                // After addView, the link has the layout params that its LinearLayout parent
                // generated. The 8 is in pixels, not dp, because setMargins takes pixels.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linkView.getLayoutParams();
                params.setMargins(0, 8, 0, 0);

                linkView.setLayoutParams(params);

                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbacks != null) {
                            mCallbacks.linkClicked(link);
                        }
                    }
                });

                descriptionLinks.add(linkView);
            }
        }


        // Picture stories have no stream to play, so the initial play button is disabled and shows
        // a picture icon.
        if (story.isPictureStory()) {
            playerInitialPlayButton.setEnabled(false);
            playerInitialPlayButton.setImageResource(R.drawable.player_pict);
        }

        // Each stat's icon and count are shown only for values above zero. stringFromStats returns
        // an empty string for zero anyway.
        playStatsIcon.setVisibility(story.getStats().getPlayed() > 0 ? View.VISIBLE : View.GONE);
        playStatsTextView.setVisibility(story.getStats().getPlayed() > 0 ? View.VISIBLE : View.GONE);
        playStatsTextView.setText(stringFromStats(story.getStats().getPlayed()));

        loveStatsIcon.setVisibility(story.getStats().getLoved() > 0 ? View.VISIBLE : View.GONE);
        loveStatsTextView.setVisibility(story.getStats().getLoved() > 0 ? View.VISIBLE : View.GONE);
        loveStatsTextView.setText(stringFromStats(story.getStats().getLoved()));

        piuunoStatsIcon.setVisibility(story.getStats().getPiuuno() > 0 ? View.VISIBLE : View.GONE);
        piuunoStatsTextView.setVisibility(story.getStats().getPiuuno() > 0 ? View.VISIBLE : View.GONE);
        piuunoStatsTextView.setText(stringFromStats(story.getStats().getPiuuno()));

        tvStatsIcon.setVisibility(story.getStats().getIntv() > 0 ? View.VISIBLE : View.GONE);
        tvStatsTextView.setVisibility(story.getStats().getIntv() > 0 ? View.VISIBLE : View.GONE);
        tvStatsTextView.setText(stringFromStats(story.getStats().getIntv()));

        // Called with initialBar true, but setPlayerBarLayout does not read that flag. The
        // portrait top margin that is cached here is later reused for the metadata bar.
        setPlayerBarLayout(playerInititalButtonsWrapper, false, true);

        updateLoveStoryButtonState();

        playerInititalButtonsWrapper.setVisibility(View.VISIBLE);

        if (autoPlay && !story.isPictureStory()) {
            clickOnPlay();
        }

        showMainView();
    }

    /**
     * Formats a counter compactly with one decimal. Examples: 2500000 gives 2.5M, 1500 gives 1.5k,
     * 999 gives 999, and 0 or a negative value gives an empty string. The limits are strict, so
     * exactly 1000 prints as 1000. String.format uses the default locale, so the decimal mark may
     * be a comma.
     */
    protected String stringFromStats(int stat) {
        String result = "";
        if (stat > 1000000) {
            result = String.format("%.1fM", stat / 1000000f);
        } else if (stat > 1000) {
            result = String.format("%.1fk", stat / 1000f);
        } else if (stat > 0) {
            result = String.format("%d", stat);
        }

        return result;
    }

    @UiThread
    void updateLoveStoryButtonState() {
        if (!story.canLove()) {
            playerInitialLoveButton.setVisibility(View.GONE);
            playerInitialUnloveButton.setVisibility(View.GONE);
        } else if (story.getLoved()) {
            playerInitialUnloveButton.setVisibility(View.VISIBLE);
            playerInitialLoveButton.setVisibility(View.GONE);
        } else {
            playerInitialLoveButton.setVisibility(View.VISIBLE);
            playerInitialUnloveButton.setVisibility(View.GONE);
        }
    }

    @Click(R.id.story_detail_player_rec_button)
    void recButtonPortraitClicked() {
        clickOnRec();
    }

    @UiThread
    void clickOnRec() {

        // Tracking failures are printed and do not stop the recorder from opening.
        try {
            EvsaLixTracker.getInstance().trackEvent(getActivity(), "player", "take-part", story.getVanity(), null);
            EvsaLixTracker.getInstance().trackShinyStatEvent("Registra", story.getVanity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        playButton.setVisibility(View.GONE);

        pauseButton.setVisibility(View.VISIBLE);

        // Cleared so that getUserStory always creates a fresh temporary user story for a new
        // recording, instead of continuing the one last used.
        userStoryId = null;

        showScenes(getUserStory());
    }

    @Click(R.id.story_detail_player_metadata_reload_button)
    void clickOnReload() {
        if (stream != null) {
            VideoView videoView = getCurrentVideoView();
            if (videoView != null) {
                videoView.stopPlayback();
            }

            if (mCallbacks != null) {
                mCallbacks.setOrientationPortrait();
            }

            // The video is stopped but not removed here. preparePlayer removes all the old views
            // when the new stream arrives.
            createNewStream(story.getId(), stream.getId(), selectedUserStories != null ? selectedUserStories : new ArrayList<String>(), new ArrayList<String>(), loops);

            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);

        }
    }

    @Click(R.id.story_detail_player_initial_love_button)
    void clickOnLoveStoryButton(View view) {
        // The button state changes at once and the request follows on a background thread.
        // loveStory reverts the flag if the server refuses.
        story.setLoved(true);
        updateLoveStoryButtonState();
        loveStory();

        EvsaLixTracker.getInstance().trackShinyStatEvent("Love", story.getVanity());
    }

    /**
     * Runs after the loved flag has already been set. A non-200 response or an exception puts the
     * flag and the buttons back. On success the returned stats replace the story's stats.
     */
    @Background
    void loveStory() {
        try {

            ResponseEntity<StoryStats> response = restClientProxy.getClient().loveStory(story.getId());


            if (response.getStatusCode().value() != 200) {
                story.setLoved(false);
                updateLoveStoryButtonState();
            } else {
                StoryStats stats = response.getBody();
                if (stats != null) {
                    story.setStats(stats);
                }
            }
        } catch (Exception e) {

            story.setLoved(false);
            updateLoveStoryButtonState();

            handleRestClientException(e);

        }
    }

    @Click(R.id.story_detail_player_metadata_piuuno_button)
    void clickOnPiuuno() {
        if (firstPiuuno) {
            clickOnPause();
            showAlert(getString(R.string.player_piuuno_first_alert_title),
                    getString(R.string.player_piuuno_video_first_alert_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clickOnResume();
                        }
                    }
            );
        } else {
            showPiuunoPopup(getString(R.string.player_piuuno_popup_message), 2000, getResources().getDrawable(R.drawable.popup_green_background), R.drawable.popup_arrow_green);
        }
        firstPiuuno = false;
        piuunoTake(getCurrentStreamTake());
    }

    @UiThread
    void showPiuunoPopup(String message, int ttl, Drawable background, int vImageResId) {
        piuunoPopupWrapper.setBackground(background);

        TextView popupTextView = (TextView) piuunoPopup.findViewById(R.id.story_detail_player_popup_textView);
        popupTextView.setText(message);

        ImageView popupVImageView = (ImageView) piuunoPopup.findViewById(R.id.story_detail_player_popup_v_imageView);
        popupVImageView.setImageResource(vImageResId);

        ViewGroup.MarginLayoutParams popupVMarginLayoutParams = (ViewGroup.MarginLayoutParams) popupVImageView.getLayoutParams();
        // The arrow sits further from the right edge when a share button takes up room.
        // applyDimension scales by display density, so at density 2.0 a value of 61 dp becomes 122
        // px.
        int rightMarginDp = story.canShare() ? 61 : 21;
        Resources r = getActivity().getResources();
        int rightMarginPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightMarginDp, r.getDisplayMetrics());
        popupVMarginLayoutParams.rightMargin = rightMarginPX;
        popupVImageView.setLayoutParams(popupVMarginLayoutParams);

        piuunoPopup.setVisibility(View.VISIBLE);
        piuunoPopup.setAlpha(1f);
        // Clears any earlier animation, so a popup shown again restarts instead of finishing the
        // old fade.
        piuunoPopup.clearAnimation();


        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setStartOffset(ttl);
        fadeOut.setDuration(300);

        // The false argument lets each fade keep its own interpolator instead of sharing one set
        // for the whole group.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setFillAfter(true);

        piuunoPopup.startAnimation(animation);
    }

    @Click(R.id.story_detail_player_initial_unlove_button)
    void clickOnUnloveStoryButton(View view) {
        story.setLoved(false);
        updateLoveStoryButtonState();
        unloveStory();
    }

    /**
     * Mirror of loveStory. On failure the loved flag is set back to true, and the buttons with it.
     */
    @Background
    void unloveStory() {
        try {

            ResponseEntity<StoryStats> response = restClientProxy.getClient().unloveStory(story.getId());


            if (response.getStatusCode().value() != 200) {
                story.setLoved(true);
                updateLoveStoryButtonState();
            } else {
                StoryStats stats = response.getBody();
                if (stats != null) {
                    story.setStats(stats);
                }
            }
        } catch (Exception e) {

            story.setLoved(true);
            updateLoveStoryButtonState();

            handleRestClientException(e);
        }
    }

    @Click(R.id.story_detail_player_initial_share_button)
    void clickOnShareStoryButton(View view) {
        clickOnAction(view);
    }

    @Click(R.id.story_detail_player_metadata_share_button)
    void clickOnAction(View view) {

        String streamId = null;

        if (stream != null) {
            streamId = stream.getId();
        }

        if (mCallbacks != null) {
            mCallbacks.shareStory(story, streamId, view);
        }

        EvsaLixTracker.getInstance().trackEvent(getActivity(), "player", "stream-action", story.getVanity(), null);

    }

    @UiThread
    void showScenes(String userStoryId) {
        if (mCallbacks != null) {
            mCallbacks.showScenes(story, userStoryId);
        }
    }

    /**
     * Returns the current user story ID if it names a user story that still exists locally and is
     * recording. Otherwise it creates a temporary one, stores its ID and returns it. The result is
     * null when creation fails.
     */
    String getUserStory() {
        if (userStoryId == null || userStoryId.equals("") || UserStory.getUserStoryById(userStoryId) == null || !UserStory.getUserStoryById(userStoryId).isRecording()) {
            userStoryId = null;
            userStoryId = createUserStory();
        }

        return userStoryId;
    }

    String createUserStory() {
        // The user story is created locally first, and its ID is returned at once. The upload to
        // the server runs in the background and does not hold up the caller.
        UserStory userStory = UserStory.createTemporaryUserStory(story);
        if (userStory == null) {
            return null;
        }
        userStoryToTheCloud(userStory);

        return userStory.userStoryId;
    }

    /**
     * On a 200 reply, the local user story is marked as updated and saved. A 403 client error
     * deletes the local user story and its takes. Any other failure is only printed.
     */
    @Background
    void userStoryToTheCloud(UserStory userStory) {
        try {

            ResponseEntity<HashMap> response = restClientProxy.getClient().userStoryToTheCloud(userStory.toMap());

            if (response.getStatusCode().value() == 200) {
                userStory.setNetworkState("updated");
                userStory.save();
            }
        } catch (Exception e) {
            if (e instanceof HttpClientErrorException) {

                HttpClientErrorException httpError = (HttpClientErrorException) e;

                if (httpError.getStatusCode().value() == 403) {
                    userStory.deleteUserStoryAndTakes();
                }
            } else {
                System.out.println("Error while posting userStory: " + e.getStackTrace().toString());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;

            updateFullscreenStatus(true);

            // Every live VideoView is resized, including the ones still buffering, so the next
            // take appears at the right size.
            if (videoViews != null) {
                for (VideoView videoView : videoViews) {
                    if (videoView != null) {
                        setVideoViewLayout(videoView, true);
                    }
                }
            }

            if (metadataBar != null) {
                setPlayerBarLayout(metadataBar, true, false);
            }

            if (recButton != null) {
                recButton.setVisibility(View.GONE);
            }

            if (storyDetailWrapper != null) {
                storyDetailWrapper.setVisibility(View.GONE);
            }

            if (titleBarWrapper != null) {
                titleBarWrapper.setVisibility(View.GONE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;

            updateFullscreenStatus(false);

            if (videoViews != null) {
                for (VideoView videoView : videoViews) {
                    if (videoView != null) {
                        setVideoViewLayout(videoView, false);
                    }
                }
            }

            if (metadataBar != null) {
                setPlayerBarLayout(metadataBar, false, false);
            }

            if (profileFragment == null) {
                if (recButton != null && story != null) {
                    recButton.setVisibility(story.isRecordingExpired() ? View.INVISIBLE : View.VISIBLE);
                }

                if (storyDetailWrapper != null) {
                    storyDetailWrapper.setVisibility(View.VISIBLE);
                }

                if (profileContainer != null) {
                    profileContainer.setVisibility(View.GONE);
                }
            } else {
                if (storyDetailTitle != null) {
                    storyDetailTitle.setVisibility(View.GONE);
                }

                if (storyExpiredTextView != null) {
                    storyExpiredTextView.setVisibility(View.GONE);
                }

                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                }

                if (storyDetailWrapper != null) {
                    storyDetailWrapper.setVisibility(View.GONE);
                }

                if (profileContainer != null) {
                    profileContainer.setVisibility(View.VISIBLE);
                }
            }

            if (titleBarWrapper != null) {
                titleBarWrapper.setVisibility(View.VISIBLE);
            }
        }

        // Runs for both orientations, keeping the record button above any VideoViews that were
        // added after it.
        if (recButton != null) {
            recButton.bringToFront();
            recButton.requestLayout();
        }
    }

    private void updateFullscreenStatus(boolean bUseFullscreen) {

        if (mCallbacks != null) {
            mCallbacks.setFullScreen(bUseFullscreen);
        }

        if (mainView != null) {
            mainView.requestLayout();
        }
    }

    /**
     * In landscape, the wrapper takes the size measured at the first landscape layout, or
     * MATCH_PARENT until that size is known, and the video fills it, centered. In portrait, the
     * wrapper wraps its content and the video gets the wrapper's current pixel size, which is zero
     * if the wrapper has not been laid out yet.
     */
    protected void setVideoViewLayout(VideoView videoView, boolean landscape) {

        if (landscape) {
            // The layout params are copied from the wrapper's current ones, so any rules it
            // already has are kept and only the size changes.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(playerWrapper.getLayoutParams());

            if (playerWidthLandscape != 0 && playerHeightLandscape != 0) {
                params.width = playerWidthLandscape;
                params.height = playerHeightLandscape;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            playerWrapper.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(videoView.getLayoutParams());
            params.setMargins(0, 0, 0, 0);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            videoView.setLayoutParams(params);
        } else {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(playerWrapper.getLayoutParams());
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

            playerWrapper.setLayoutParams(params);

            videoView.setLayoutParams(new RelativeLayout.LayoutParams(playerWrapper.getWidth(), playerWrapper.getHeight()));
        }

        videoView.requestLayout();
    }

    /**
     * The profile panel opens only in portrait, for a take with an actor. An existing profile
     * fragment is refreshed only when the current take's actor differs.
     */
    @Click(R.id.story_detail_player_metadata_title)
    void clickOnMetadataTitle() {
        // Each getCurrentStreamTake call reads stream and currentVideoIndex again; both change on
        // the main thread as takes switch.
        if (!landscape && getCurrentStreamTake() != null && getCurrentStreamTake().getActor() != null) {
            if (profileFragment == null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                profileFragment = new ProfileFragment_();
                profileFragment.setShowedInPlayer(true);
                profileFragment.setUserId(getCurrentStreamTake().getActor().getId());

                // The profile fragment is added into a container inside this fragment's layout.
                // clickOnCloseButton removes it.
                fragmentTransaction.add(R.id.story_detail_player_profile_fragment_content, profileFragment);
                fragmentTransaction.commit();
            } else {
                if (profileFragment.getUserId() == null || !profileFragment.getUserId().equalsIgnoreCase(getCurrentStreamTake().getActor().getId())) {
                    profileFragment.refreshWithUser(getCurrentStreamTake().getActor().getId());
                }
            }

            storyDetailWrapper.setVisibility(View.GONE);
            storyDetailTitle.setVisibility(View.GONE);
            storyExpiredTextView.setVisibility(View.GONE);

            closeButton.setVisibility(View.VISIBLE);

            profileContainer.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.close_button)
    void clickOnCloseButton() {
        if (profileFragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(profileFragment);
            fragmentTransaction.commit();
        }

        profileFragment = null;

        storyDetailWrapper.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        storyDetailTitle.setVisibility(View.VISIBLE);
        storyExpiredTextView.setVisibility(story.isRecordingExpired() ? View.VISIBLE : View.GONE);

        profileContainer.setVisibility(View.GONE);
    }

    VideoView getCurrentVideoView() {
        // The playing view is always the head of the list, because switchVideoView removes the old
        // head on each switch.
        return videoViews != null && videoViews.size() > 0 ? videoViews.get(0) : null;
    }

    StreamTake getCurrentStreamTake() {
        // Returns null while no stream is loaded, during a new stream request (createNewStream
        // clears stream first), and once the index passes the last take.
        return stream != null && stream.getTakes().size() > currentVideoIndex ? stream.getTakes().get(currentVideoIndex) : null;
    }

    @Click(R.id.story_detail_player_metadata_play_button)
    void clickOnResume() {
        VideoView videoView = getCurrentVideoView();
        if (videoView != null) {
            videoView.start();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);

            resetTimer();
        }
        this.playerWasPlaying = false;
    }

    @Click(R.id.story_detail_player_metadata_pause_button)
    void clickOnPause() {
        pauseMusic();
        cancelTimer();
        pauseVideo();
    }

    @Click(R.id.story_detail_player_metadata_love_button)
    void clickOnLovePlayerButton() {
        VideoView videoView = getCurrentVideoView();
        final StreamTake take = getCurrentStreamTake();
        if (videoView != null && take != null) {
            take.setLoved(true);
            updateLovePlayerButton();
            sessionManager.getUser().getFbUid();
            loveTake(take);
        }

        EvsaLixTracker.getInstance().trackShinyStatEvent("Love", story.getVanity());
    }

    @Background
    void loveTake(StreamTake take) {
        HashMap<String, String> bodyHash = new HashMap<String, String>();
        // Reads the stream field when this runs, which is assumed to be non-null. The take may by
        // then belong to a stream that has since been replaced.
        bodyHash.put("stream_id", stream.getId());

        try {

            ResponseEntity<HashMap> responseEntity = restClientProxy.getClient().loveTake(take.getId(), bodyHash);

            if (responseEntity.getStatusCode().value() != 200) {
                take.setLoved(false);
                updateLovePlayerButton();
                Log.e("PLAYER", "ERROR LOVE " + responseEntity.getStatusCode().value());
            }
        } catch (Exception exception) {
            take.setLoved(false);
            updateLovePlayerButton();

            handleRestClientException(exception);
        }
    }

    @Click(R.id.story_detail_player_metadata_unlove_button)
    void clickOnUnlovePlayerButton() {
        VideoView videoView = getCurrentVideoView();
        final StreamTake take = getCurrentStreamTake();
        if (videoView != null && take != null) {
            take.setLoved(false);
            updateLovePlayerButton();
            unloveTake(take);
        }
    }

    @Background
    void unloveTake(StreamTake take) {
        HashMap<String, String> bodyHash = new HashMap<String, String>();
        bodyHash.put("stream_id", stream.getId());

        try {

            ResponseEntity<HashMap> responseEntity = restClientProxy.getClient().unloveTake(take.getId(), bodyHash);

            if (responseEntity.getStatusCode().value() != 200) {
                take.setLoved(true);
                updateLovePlayerButton();
                Log.e("PLAYER", "ERROR UNLOVE " + responseEntity.getStatusCode().value());
            }

        } catch (Exception exception) {
            take.setLoved(true);
            updateLovePlayerButton();

            handleRestClientException(exception);
        }
    }

    @Background
    void piuunoTake(StreamTake take) {
        // Starts with a counter of 0, so nextRetry is -1 and the ERR-008 branch makes no further
        // call.
        piuunoTake(take, 0);
    }

    @Background
    void piuunoTake(StreamTake take, int retryCounter) {
        int nextRetry = retryCounter - 1;

        HashMap<String, String> bodyHash = new HashMap<String, String>();
        bodyHash.put("stream_id", stream.getId());
        bodyHash.put("token", sessionManager.getMediasetToken());

        try {

            ResponseEntity<HashMap> responseEntity = restClientProxy.getClient().piuunoTake(take.getId(), bodyHash);

            if (responseEntity.getStatusCode().value() != 200) {
                if (responseEntity.hasBody()) {
                    String mediasetError = (String) responseEntity.getBody().get("error");

                    if ("ERR-008".equalsIgnoreCase(mediasetError)) {
                        if (nextRetry > 0) {
                            piuunoTake(take, nextRetry);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Pauses only the current view and swaps the play and pause buttons. Music and the timer are
     * left to the caller.
     */
    void pauseVideo() {
        VideoView videoView = getCurrentVideoView();
        if (videoView != null) {
            videoView.pause();
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.story_detail_player_initial_play_button)
    @UiThread
    void clickOnPlay() {

        // An automatic start consumes autoPlay and skips the stream-play event. Every play after
        // that, including later taps, is tracked. The pageview and start events are sent in both
        // cases.
        if (autoPlay) {
            autoPlay = false;
        } else {
            EvsaLixTracker.getInstance().trackEvent(getActivity(), "player", "stream-play", story.getVanity(), null);
        }

        EvsaLixTracker.getInstance().trackShinyStatPageview(shinyStatView, "Video", story.getVanity());
        EvsaLixTracker.getInstance().trackShinyStatEvent("Video", "Start");

        storyPlayerLogo.setVisibility(View.INVISIBLE);

        playerInititalButtonsWrapper.setVisibility(View.GONE);

        // A first play always asks for a new stream, with no stream ID and loop 0.
        createNewStream(story.getId(), null,
                selectedUserStories != null ? selectedUserStories : new ArrayList<String>(),
                new ArrayList<String>(), 0);
    }

    /**
     * Runs on a background thread. The storyId argument is not read: story_id comes from the story
     * field. The params are built before stream is cleared, so created_with and loop_with carry
     * over from the previous stream, or are empty maps on the first play.
     */
    @Background
    void createNewStream(String storyId, String streamId, ArrayList<String> us, ArrayList<String> actors, int loop) {

        showProgressDialog();

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("story_id", story.getId());
        params.put("loop", loop);
        params.put("stream_id", streamId != null ? streamId : "");
        params.put("us", us);
        params.put("actors", actors);
        params.put("created_with", stream != null && stream.getCreatedWith() != null ? stream.getCreatedWith() : new HashMap<String, String>());
        params.put("loop_with", stream != null && stream.getLoopWith() != null ? stream.getLoopWith() : new HashMap<String, String>());

        try {

            // The old stream and its music are dropped before the request, so nothing reads them
            // while the new stream loads. If the request fails they stay null.
            stream = null;
            streamMusic = null;
            musicIsPrepared = false;

            stream = restClientProxy.getClient().createStream(params);
            // Only the first music entry is used, and only when it is non-null.
            if (stream.getMusic() != null && stream.getMusic().size() > 0 && stream.getMusic().get(0) != null) {
                streamMusic = stream.getMusic().get(0);
            }

            preparePlayer();

        } catch (Exception exception) {
            dismissProgressDialog();
            handleRestClientException(exception);
        }
    }

    @UiThread
    void preparePlayer() {
        if (stream == null || stream.getTakes() == null || stream.getTakes().size() <= 0) {
            dismissProgressDialog();
            showAlert(null, getString(R.string.player_error_stream));
            return;
        }

        storyDetailCover.setVisibility(View.GONE);
        totalVideo = stream.getTakes().size();


        // Removes the views left by the previous stream, so repeated loops do not pile up
        // VideoViews in the wrapper.
        if (videoViews != null) {
            for (VideoView videoView : videoViews) {
                videoView.setVisibility(View.GONE);
                ((ViewManager) videoView.getParent()).removeView(videoView);
            }
            videoViews = null;
        }

        stopMusic();

        // The first view plays the current take, the other two buffer the next ones
        videoViews = new ArrayList<VideoView>(3);

        for (int i = 0; i < 3; i++) {

            // Adding at index -1 appends the view last, so it draws above the wrapper's earlier
            // children, including the cover.
            VideoView videoView = new VideoView(getActivity());
            videoView.setVisibility(View.VISIBLE);

            videoViews.add(videoView);
            setVideoViewLayout(videoView, false);
            playerWrapper.addView(videoView, -1);

            Log.i("VIEWS", "Child count: " + playerWrapper.getChildCount());
        }

        List<StreamMusic> musics = stream.getMusic();
        // The check reads the stream's list, but the URL comes from streamMusic, which
        // createNewStream set from the same first entry.
        if (musics != null && musics.size() > 0 && musics.get(0) != null) {
            try {
                musicPlayer = new MediaPlayer();
                musicIsPrepared = false;
                musicPlayer.setDataSource(streamMusic.getUrl());
                musicPlayer.prepareAsync();
                musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {

                        Log.i("PLAYER", "From " + streamMusic.getFrom() + " to " + streamMusic.getTo());
                        musicIsPrepared = true;

                        startPlaying();
                    }
                });
            } catch (Exception e) {
                Log.e("PLAYER", "Can't play music.");
                e.printStackTrace();
                musicIsPrepared = false;

                startPlaying();
            }
        } else {
            startPlaying();
        }

        setPlayerBarLayout(metadataBar, false, false);
        metadataBar.setVisibility(View.VISIBLE);

        // Once a stream is playing, the host may follow the device sensor, so rotating reaches
        // onConfigurationChanged.
        if (mCallbacks != null) {
            mCallbacks.setOrientationSensor();
        }

        // Records mainView's size after the first layout in landscape and then unregisters. Until
        // both values are set, landscape video uses MATCH_PARENT. In portrait the listener stays
        // registered until the next preparation replaces it.
        final ViewTreeObserver viewTreeObserver = mainView.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeGlobalOnLayoutListener(mainViewLayoutListener);
            viewTreeObserver.addOnGlobalLayoutListener(mainViewLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    // Runs once per landscape session. The zero checks stop it from measuring
                    // again after the size is known.
                    if (landscape && playerWidthLandscape == 0 && playerHeightLandscape == 0) {
                        playerWidthLandscape = mainView.getWidth();
                        playerHeightLandscape = mainView.getHeight();

                        mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        for (VideoView videoView : videoViews) {
                            setVideoViewLayout(videoView, landscape);
                        }

                        Log.i("PLAYER", "MAINVIEW: " + playerWidthLandscape + " x " + playerHeightLandscape);
                    }
                }


            });
        }
    }

    @UiThread
    protected void setPlayerBarLayout(View playerBar, boolean landscape, boolean initialBar) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerBar.getLayoutParams();

        int topMargin = 0;
        if (!landscape && playerBarTopMarginPortrait != 0) {
            topMargin = playerBarTopMarginPortrait;
        } else if (!landscape && playerBarTopMarginPortrait == 0) {
            topMargin = playerWrapper.getHeight() - Utils.getPixelFromDp(getResources(), 67);
            playerBarTopMarginPortrait = topMargin;
        } else if (landscape) {
            topMargin = playerWrapper.getHeight() - Utils.getPixelFromDp(getResources(), 75);
        }

        layoutParams.setMargins(0, topMargin, 0, 0);
        playerBar.setLayoutParams(layoutParams);

        playerBar.invalidate();
        playerBar.requestLayout();
    }

    @UiThread
    public void startPlaying() {
        currentVideoIndex = 0;
        streamTime = 0;

        cancelTimer();

        playerWrapper.setBackgroundColor(Color.BLACK);

        // The blue notice shows on every stream start for 4 seconds, until the first piuuno press
        // clears firstPiuuno.
        if (firstPiuuno && story.canPiuUno()) {
            showPiuunoPopup(getString(R.string.player_piuuno_popup_notice), 4000, getResources().getDrawable(R.drawable.popup_blue_background), R.drawable.popup_arrow_blue);
        }

        for (int i = 0; i < 3; i++) {

            VideoView videoView = videoViews.get(i);
            // stopPlayback is called first on each view, so nothing from an earlier run still
            // plays.
            videoView.stopPlayback();

            if (i == 0) {
                // Only the first view's error listener closes the progress dialog, since the
                // dialog waits only for the first take.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        dismissProgressDialog();

                        Log.e("ERROR", "errore: " + what + " extra: " + extra);
                        return false;
                    }
                });

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {

                        startFirstPlayer();
                        // Set after startFirstPlayer has already handed take 1 to view 1, so the
                        // index matches the highest loaded take.
                        lastVideoLoadedIndex = 1;
                    }
                });
                videoView.setOnCompletionListener(this);

                try {
                    videoView.setVideoURI(Uri.parse(stream.getStreamTake(i).getTakeUrl()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                lastVideoLoadedIndex = i;
            } else if (i == 1) {
                videoView.setOnErrorListener(this);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        setVideoURI(2);

                        lastVideoLoadedIndex = 2;
                    }
                });
                videoView.setOnCompletionListener(this);
            } else {
                videoView.setOnErrorListener(this);
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
            }
        }
    }

    @UiThread
    public void startFirstPlayer() {
        updateMetadatas();
        updateInTvIcon();
        updatePiuunoButton();

        dismissProgressDialog();

        resetTimer();

        videoViews.get(0).start();

        // Music whose window begins later is started by musicResumePauseCheck once streamTime
        // reaches the window's start.
        if (streamMusic != null && streamMusic.getFrom() <= 0 && streamMusic.getTo() >= 0) {
            resumeMusic();
        }

        metadataBar.bringToFront();
        metadataBar.requestLayout();

        recButton.bringToFront();
        recButton.requestLayout();

        inTvIcon.bringToFront();
        inTvIcon.requestLayout();

        try {
            // A stream with a single take makes getStreamTake(1) fail here; the exception is only
            // printed.
            videoViews.get(1).setVideoURI(Uri.parse(stream.getStreamTake(1).getTakeUrl()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    public void setVideoURI(int index) {

        try {
            videoViews.get(index).setVideoURI(Uri.parse(stream.getStreamTake(index).getTakeUrl()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any running timer, so only one timer ever ticks. It fires at once and then every
     * 100 ms, and the UiThread method it calls is posted to the main thread.
     */
    protected void resetTimer() {
        cancelTimer();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                musicResumePauseCheck(100);
            }
        }, 0, 100);
    }

    @UiThread
    protected void musicResumePauseCheck(long timerDelay) {
        if (getCurrentVideoView() != null && getCurrentVideoView().isPlaying()) {
            bufferingTime = 0;
            currentVideoPosition = getCurrentVideoView().getCurrentPosition();
            streamTime = streamTime + (timerDelay / 1000f);
            if (shouldPlayMusic() && musicIsPrepared && musicPlayer != null && !musicPlayer.isPlaying()) {
                resumeMusic();
            } else if (!shouldPlayMusic()) {
                pauseMusic();
            }
        } else {
            bufferingTime = bufferingTime + (int) timerDelay;
            if (bufferingTime >= 5 * timerDelay) {
                pauseMusic();
            }
        }
    }

    protected void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();

            timer = null;
        }
    }

    /**
     * The music window is half open. With from 2 and to 8, a streamTime of 1.9 gives false, 2.0
     * gives true and 8.0 gives false. The result is false whenever no music is set or no view
     * exists.
     */
    protected boolean shouldPlayMusic() {
        return (streamMusic != null && streamTime >= streamMusic.getFrom() && streamTime < streamMusic.getTo() && getCurrentVideoView() != null) ? true : false;
    }

    /**
     * Left empty on purpose of design here: buffering views use this listener, so preparing them
     * starts nothing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        switchVideoView();
    }

    @UiThread
    void switchVideoView() {
        currentVideoIndex++;

        Log.i("VIDEO PLAYER", "VIDEO: " + currentVideoIndex);

        if (currentVideoIndex >= stream.getTakes().size()) {
            Log.i("PLAYER", "FINISH!!!");

            playerDidFinish();
        } else {
            VideoView currentVideoView = videoViews.get(0);
            VideoView nextVideoView = videoViews.get(1);

            float time = 0;
            // streamTime is rebuilt from the take durations, not from what was counted, so timer
            // drift does not carry across takes. Takes of 4.0 and 6.5 seconds put the start of the
            // third take at 10.5.
            for (int takeIndex = 0; takeIndex < currentVideoIndex; takeIndex++) {
                StreamTake take = stream.getStreamTake(takeIndex);
                time = time + take.getDuration();
            }

            streamTime = time;

            resetTimer();
            updateMetadatas();
            updatePiuunoButton();
            updateInTvIcon();

            Log.i("VIDEOVIEW", "" + nextVideoView.getBufferPercentage());

            // The next take starts 50 ms in.
            nextVideoView.seekTo(50);
            nextVideoView.start();

            final VideoView viewToRemove = currentVideoView;

            Handler delayHandler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    removeVideoView(viewToRemove);
                }
            };

            // The finished view is removed a short time after the next one starts. removeVideoView
            // skips the removal if the fragment has detached by then.
            delayHandler.postDelayed(r, 60);

            // After this, videoViews.get(0) is the view that just started, and getCurrentVideoView
            // and later switches depend on that.
            videoViews.remove(0);

            Log.i("VIDEO SIZE", "" + videoViews.size());

            // With 5 takes: the first switch lowers totalVideo to 4 and loads take 3, the second
            // lowers it to 3 and loads take 4, and later switches add no views. Every take is
            // loaded exactly once, provided lastVideoLoadedIndex had reached 2 before the first
            // switch.
            if (totalVideo > 3) {
                totalVideo--;

                VideoView toBuffer = new VideoView(getActivity());
                toBuffer.setVisibility(View.VISIBLE);

                videoViews.add(toBuffer);
                setVideoViewLayout(toBuffer, false);
                playerWrapper.addView(toBuffer, -1);

                if (landscape) {
                    setVideoViewLayout(toBuffer, landscape);
                }

                toBuffer.stopPlayback();

                toBuffer.setOnPreparedListener(this);
                toBuffer.setOnErrorListener(this);
                toBuffer.setOnCompletionListener(this);

                try {
                    // The pre-increment moves lastVideoLoadedIndex to the take being loaded here.
                    toBuffer.setVideoURI(Uri.parse(stream.getStreamTake(++lastVideoLoadedIndex).getTakeUrl()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // New VideoViews are appended on top of the wrapper's children, so the overlays are
            // raised again after every switch.
            metadataBar.bringToFront();
            recButton.bringToFront();
            inTvIcon.bringToFront();
        }
    }

    public void removeVideoView(VideoView currentVideoView) {
        if (!isDetached()) {
            currentVideoView.setVisibility(View.GONE);
            ((ViewManager) currentVideoView.getParent()).removeView(currentVideoView);
        }
    }

    /**
     * At the end of a stream, the loop count goes up and a fresh stream is requested with no
     * stream ID. On the first finish, loops goes from 0 to 1. The host returns to portrait while
     * the new stream loads.
     */
    protected void playerDidFinish() {
        cancelTimer();
        stopMusic();

        if (mCallbacks != null) {
            mCallbacks.setOrientationPortrait();
        }
        loops++;
        createNewStream(story.getId(), null, selectedUserStories != null ? selectedUserStories : new ArrayList<String>(), new ArrayList<String>(), loops);
    }

    /**
     * Releases the player and nulls it, so the guarded music methods do nothing until
     * preparePlayer creates a new one. The timer is cancelled only when there was a player.
     */
    protected void stopMusic() {
        if (musicPlayer != null) {
            cancelTimer();

            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;

        }
    }

    protected void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    @UiThread
    protected void resumeMusic() {
        // Starting a player before its prepare has finished is avoided by the musicIsPrepared
        // flag, which the prepared callback sets.
        if (musicPlayer != null && musicIsPrepared) {
            musicPlayer.start();
        }
    }

    @UiThread
    void updateMetadatas() {
        StreamTake streamTake = getCurrentStreamTake();

        if (streamTake != null) {
            playerMetadataTitle.setText(streamTake.getActor() != null ? streamTake.getActor().getName() : "");
            playerMetadataTitle.invalidate();

            updateLovePlayerButton();

            HashMap<String, String> location = streamTake.getLocation();

            if (location != null && location.get("city") != null) {
                playerMetadataSubtitle.setText(location.get("city").toUpperCase());
            } else {
                playerMetadataSubtitle.setText("");
            }

            playerMetadataSubtitle.invalidate();
        }
    }

    @UiThread
    void updatePiuunoButton() {
        StreamTake streamTake = getCurrentStreamTake();

        if (streamTake != null && streamTake.getActor() != null) {
            piuunoButton.setEnabled(true);
            piuunoButton.setAlpha(1f);
        } else {
            piuunoButton.setEnabled(false);
            piuunoButton.setAlpha(0.56f);
        }
    }

    @UiThread
    void updateLovePlayerButton() {
        if (!story.canLove()) {
            loveButton.setVisibility(View.GONE);
            unloveButton.setVisibility(View.GONE);
        } else {
            StreamTake streamTake = getCurrentStreamTake();

            if (streamTake != null) {
                if (streamTake.isLoved()) {
                    loveButton.setVisibility(View.GONE);
                    unloveButton.setVisibility(View.VISIBLE);
                } else {
                    loveButton.setVisibility(View.VISIBLE);
                    unloveButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @UiThread
    void updateInTvIcon() {
        StreamTake streamTake = getCurrentStreamTake();

        if (streamTake != null) {
            inTvIcon.setVisibility(streamTake.isIntv() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("ERROR", "errore: " + what + " extra: " + extra);
        return false;
    }

    /**
     * The setters below are meant for the host before the fragment is attached. storyId in
     * particular must be set before onActivityCreated.
     */
    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setUserStoryId(String userStoryId) {
        this.userStoryId = userStoryId;
    }

    public void setStartRecorder(boolean startRecorder) {
        this.startRecorder = startRecorder;
    }

    public void setSelectedUserStories(ArrayList<String> selectedUserStories) {
        this.selectedUserStories = selectedUserStories;
    }

    /**
     * A story set here is replaced as soon as loadStoryForRec fetches the story by ID.
     */
    public void setStory(Story story) {
        this.story = story;
    }

    /**
     * Setting this before the load keeps loadStoryForRec from replacing it with the story's player
     * brand.
     */
    public void setShinyStatView(String shinyStatView) {
        this.shinyStatView = shinyStatView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (StoryFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement StoryFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, which is why every callback use in the fragment is guarded by a null
        // check.
        mCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        // The profile and activities items appear only when the host is a ChannelsStoriesActivity.
        // In every other host, both are hidden.
        if (!(getActivity() instanceof ChannelsStoriesActivity)) {
            menu.findItem(R.id.profile_button).setVisible(false);
            menu.findItem(R.id.activities_button).setVisible(false);
        } else {
            menu.findItem(R.id.activities_button).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

}
