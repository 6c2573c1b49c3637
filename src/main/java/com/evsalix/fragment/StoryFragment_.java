/*
 * Adds view binding, dependency injection, saved-state handling and thread dispatch on top of
 * StoryFragment, the story detail screen. During onCreate it puts its own notifier in place,
 * registers itself on it, injects the session and REST singletons and restores saved fields, all
 * before the parent's onCreate runs. onCreateView keeps the root view so findViewById can resolve
 * children. onViewCreated then fires onViewChanged, which copies every child view into the
 * parent's fields and attaches the click listeners. Many parent methods are overridden to re-run
 * the parent code later: UI work is posted to the main thread and network or data work goes to
 * BackgroundExecutor, so these calls return at once from any thread.
 */
package com.evsalix.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.Story;
import com.evsalix.model.StreamTake;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Final subclass that instances are meant to be created as, through builder(), so that the
 * injection and view binding below take place; it is both the view source (HasViews) and the
 * listener that binds the views.
 */
public final class StoryFragment_
    extends StoryFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_; onViewCreated calls notifyViewChanged on it exactly
     * once per view creation.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper at construction, so every post below runs on the UI thread in
     * posting order, whichever thread made the call.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    /**
     * Root view of the fragment; it is null before onCreateView and again after onDestroyView, and
     * findViewById depends on it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this fragment's notifier as the current one and returns the
        // previous one, so the registerOnViewChangedListener call inside init_ lands on
        // onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the parent's onCreate already sees sessionManager,
        // restClientProxy and any restored fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the earlier notifier back, so registrations made by other components after this
        // point do not attach to this fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before the view exists, and after it is destroyed, lookups return null instead of
        // failing; onViewChanged's null checks then skip the listener setup.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build its own view; the fragment_story layout is inflated only when the
        // parent returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_story, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent tears down, so later findViewById calls return null and the
        // old hierarchy is no longer referenced from here.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // During onCreate the current notifier is onViewChangedNotifier_, so this registration
        // ties onViewChanged to this fragment's own view creation.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both singletons are obtained with getActivity(), so init_ must run while the fragment is
        // attached, which holds during onCreate.
        sessionManager = SessionManager_.getInstance_(getActivity());
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
        // Runs after injection; on a first creation the bundle is null and the fields keep
        // whatever values they already had.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the parent's onViewCreated; contentView_ was set in onCreateView, so the
        // lookups in onViewChanged resolve against the new hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment with arguments; see FragmentBuilder_.build.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Rebinds every view field each time the view is created, so after a view rebuild the fields
     * point at the new widgets and not at the destroyed ones.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout yields null through findViewById; the cast accepts null,
        // so that field simply stays null.
        titleBarWrapper = ((RelativeLayout) hasViews.findViewById(R.id.story_detail_title_bar_wrapper));
        initialPiuunoButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_initial_piuuno_button));
        unloveButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_metadata_unlove_button));
        scrollView = ((ScrollView) hasViews.findViewById(R.id.story_detail_scroll));
        playerInitialLoveButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_initial_love_button));
        piuunoPopupWrapper = hasViews.findViewById(R.id.story_detail_player_popup_wrapper);
        initialShareButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_initial_share_button));
        incompleteUserStoriesListView = ((ListView) hasViews.findViewById(R.id.story_detail_incomplete_userStories_listView));
        piuunoStatsIcon = ((ImageView) hasViews.findViewById(R.id.story_detail_piuuno_count_icon));
        closeButton = ((ImageButton) hasViews.findViewById(R.id.close_button));
        storyDetailTitle = ((TextView) hasViews.findViewById(R.id.story_detail_title));
        playStatsIcon = ((ImageView) hasViews.findViewById(R.id.story_detail_play_count_icon));
        mainView = ((RelativeLayout) hasViews.findViewById(R.id.story_detail_main_view));
        playerWrapper = ((RelativeLayout) hasViews.findViewById(R.id.story_detail_player_wrapper));
        pauseButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_metadata_pause_button));
        playStatsTextView = ((TextView) hasViews.findViewById(R.id.story_detail_play_count_text));
        linksWrapper = ((LinearLayout) hasViews.findViewById(R.id.story_detail_description_links_wrapper));
        recButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_rec_button));
        storyExpiredTextView = ((TextView) hasViews.findViewById(R.id.story_detail_expired_textView));
        playerMetadataSubtitle = ((TextView) hasViews.findViewById(R.id.story_detail_player_metadata_subtitle));
        storyDetailCover = ((ImageView) hasViews.findViewById(R.id.story_detail_cover));
        loveStatsIcon = ((ImageView) hasViews.findViewById(R.id.story_detail_love_count_icon));
        playerInititalButtonsWrapper = hasViews.findViewById(R.id.story_detail_player_initial_buttons_wrapper);
        piuunoButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_metadata_piuuno_button));
        storyPlayerLogo = ((ImageView) hasViews.findViewById(R.id.story_player_logo_imageview));
        tvStatsIcon = ((ImageView) hasViews.findViewById(R.id.story_detail_tv_count_icon));
        reloadButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_metadata_reload_button));
        metadataLoveButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_metadata_love_button));
        playerMetadataTitle = ((TextView) hasViews.findViewById(R.id.story_detail_player_metadata_title));
        storyAuthorLogo = ((ImageView) hasViews.findViewById(R.id.story_detail_authorlogo));
        playButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_metadata_play_button));
        inTvIcon = ((ImageView) hasViews.findViewById(R.id.story_detail_player_intv_icon));
        metadataBar = hasViews.findViewById(R.id.story_detail_player_metadata_popup_wrapper);
        piuunoPopup = hasViews.findViewById(R.id.story_detail_player_popup);
        // Not a second lookup: metadataUnloveButton becomes the same object as unloveButton, so
        // the listener attached to unloveButton below also serves it.
        metadataUnloveButton = unloveButton;
        loveStatsTextView = ((TextView) hasViews.findViewById(R.id.story_detail_love_count_text));
        storyDetailDesc = ((TextView) hasViews.findViewById(R.id.story_detail_description));
        metadataShareButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_metadata_share_button));
        piuunoStatsTextView = ((TextView) hasViews.findViewById(R.id.story_detail_piuuno_count_text));
        playerInitialUnloveButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_initial_unlove_button));
        storyDetailWrapper = ((LinearLayout) hasViews.findViewById(R.id.story_detail_wrapper));
        // loveButton aliases metadataLoveButton, so the clickOnLovePlayerButton listener attached
        // below is reached through both fields.
        loveButton = metadataLoveButton;
        tvStatsTextView = ((TextView) hasViews.findViewById(R.id.story_detail_tv_count_text));
        playerInitialPlayButton = ((ImageButton) hasViews.findViewById(R.id.story_detail_player_initial_play_button));
        profileContainer = ((FrameLayout) hasViews.findViewById(R.id.story_detail_player_profile_fragment_content));
        // Each listener is attached only when its view was found, so a layout without a given
        // button leaves that action unwired instead of throwing.
        if (playerInitialUnloveButton!= null) {
            playerInitialUnloveButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The clicked view is handed on here, which lets the parent tell the
                    // initial-bar buttons apart; the metadata unlove button below calls a
                    // no-argument method instead.
                    StoryFragment_.this.clickOnUnloveStoryButton(view);
                }

            }
            );
        }
        if (closeButton!= null) {
            closeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnCloseButton();
                }

            }
            );
        }
        // clickOnPlay is itself overridden below to post to handler_, so a tap here only queues
        // the play action for a later main-loop pass.
        if (playerInitialPlayButton!= null) {
            playerInitialPlayButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnPlay();
                }

            }
            );
        }
        if (piuunoButton!= null) {
            piuunoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnPiuuno();
                }

            }
            );
        }
        if (initialShareButton!= null) {
            initialShareButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnShareStoryButton(view);
                }

            }
            );
        }
        if (playerMetadataTitle!= null) {
            playerMetadataTitle.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnMetadataTitle();
                }

            }
            );
        }
        if (metadataLoveButton!= null) {
            metadataLoveButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnLovePlayerButton();
                }

            }
            );
        }
        // recButtonPortraitClicked is not one of the dispatched overrides, so it runs directly
        // inside the click callback.
        if (recButton!= null) {
            recButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.recButtonPortraitClicked();
                }

            }
            );
        }
        if (pauseButton!= null) {
            pauseButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnPause();
                }

            }
            );
        }
        if (playerInitialLoveButton!= null) {
            playerInitialLoveButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnLoveStoryButton(view);
                }

            }
            );
        }
        // The metadata play button calls clickOnResume, not clickOnPlay; only the initial play
        // button goes through clickOnPlay.
        if (playButton!= null) {
            playButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnResume();
                }

            }
            );
        }
        if (unloveButton!= null) {
            unloveButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnUnlovePlayerButton();
                }

            }
            );
        }
        if (reloadButton!= null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnReload();
                }

            }
            );
        }
        // The metadata share button is routed to clickOnAction together with the clicked view,
        // unlike the initial share button, which calls clickOnShareStoryButton.
        if (metadataShareButton!= null) {
            metadataShareButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StoryFragment_.this.clickOnAction(view);
                }

            }
            );
        }
    }

    /**
     * The five keys written here must match the ones read in restoreSavedInstanceState_; renaming
     * one on a single side silently loses that field after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("popupUserStoryId", popupUserStoryId);
        outState.putBoolean("autoPlay", autoPlay);
        outState.putString("userStoryId", userStoryId);
        // story travels as a Parcelable, so whatever the Story object holds goes through its
        // parcel code on each save and restore.
        outState.putParcelable("story", story);
        outState.putString("storyId", storyId);
    }

    /**
     * Called from init_ with the bundle onCreate received; a missing boolean key reads back as
     * false and a missing string or parcelable key reads back as null.
     */
    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            popupUserStoryId = savedInstanceState.getString("popupUserStoryId");
            autoPlay = savedInstanceState.getBoolean("autoPlay");
            userStoryId = savedInstanceState.getString("userStoryId");
            // The cast is needed because getParcelable returns a generic Parcelable here.
            story = ((Story) savedInstanceState.getParcelable("story"));
            storyId = savedInstanceState.getString("storyId");
        }
    }

    /**
     * Posts the parent's update to the main thread and returns before it runs;
     * StoryFragment_.super targets the parent's method directly, so the Runnable does not call
     * this override again and re-post forever.
     */
    @Override
    public void updateView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.updateView();
            }

        }
        );
    }

    /**
     * Same main-thread dispatch as updateView; effects are visible only after the posted Runnable
     * runs.
     */
    @Override
    public void slidingMenuOpened() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.slidingMenuOpened();
            }

        }
        );
    }

    /**
     * All four arguments are final so the Runnable can capture them; they reach the parent
     * unchanged when the post runs.
     */
    @Override
    public void showPiuunoPopup(final String message, final int ttl, final Drawable background, final int vImageResId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.showPiuunoPopup(message, ttl, background, vImageResId);
            }

        }
        );
    }

    /**
     * Posted like the other UI methods; if a caller already on the main thread expects the switch
     * to happen at once, it will not, because the work runs on a later loop pass.
     */
    @Override
    public void switchVideoView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.switchVideoView();
            }

        }
        );
    }

    /**
     * Main-thread dispatch of the parent's state refresh; several quick calls queue several
     * refreshes and run them in order.
     */
    @Override
    public void updateLoveStoryButtonState() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.updateLoveStoryButtonState();
            }

        }
        );
    }

    @Override
    public void updateLovePlayerButton() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.updateLovePlayerButton();
            }

        }
        );
    }

    /**
     * Posted to the main looper, so calls made from background tasks below can safely reach views
     * through the parent code.
     */
    @Override
    public void resumeMusic() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.resumeMusic();
            }

        }
        );
    }

    /**
     * The millis value is captured as it is at call time and passed through unchanged.
     */
    @Override
    public void musicResumePauseCheck(final long millis) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.musicResumePauseCheck(millis);
            }

        }
        );
    }

    @Override
    public void slidingMenuClosed() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.slidingMenuClosed();
            }

        }
        );
    }

    /**
     * The view and both flags are captured when the method is called; if the view is detached
     * before the post runs, the parent still receives it.
     */
    @Override
    public void setPlayerBarLayout(final View v, final boolean landscape, final boolean initialBar) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.setPlayerBarLayout(v, landscape, initialBar);
            }

        }
        );
    }

    @Override
    public void hideMainView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.hideMainView();
            }

        }
        );
    }

    /**
     * index is passed to the parent unchanged when the posted Runnable runs.
     */
    @Override
    public void setVideoURI(final int index) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.setVideoURI(index);
            }

        }
        );
    }

    /**
     * The parameter shadows the userStoryId field; the Runnable passes the argument, not the
     * field, to the parent.
     */
    @Override
    public void showScenes(final String userStoryId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.showScenes(userStoryId);
            }

        }
        );
    }

    @Override
    public void startFirstPlayer() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.startFirstPlayer();
            }

        }
        );
    }

    /**
     * Reached both from the initial play button and from any direct call; in both cases the
     * parent's play logic runs on the main thread later.
     */
    @Override
    public void clickOnPlay() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.clickOnPlay();
            }

        }
        );
    }

    @Override
    public void updateMetadatas() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.updateMetadatas();
            }

        }
        );
    }

    @Override
    public void startPlaying() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.startPlaying();
            }

        }
        );
    }

    @Override
    public void showMainView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.showMainView();
            }

        }
        );
    }

    @Override
    public void updateInTvIcon() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.updateInTvIcon();
            }

        }
        );
    }

    /**
     * Posted like the others, so the order of preparePlayer, startPlaying and startFirstPlayer
     * calls is the order of their posts.
     */
    @Override
    public void preparePlayer() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.preparePlayer();
            }

        }
        );
    }

    @Override
    public void updatePiuunoButton() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.updatePiuunoButton();
            }

        }
        );
    }

    @Override
    public void clickOnRec() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.clickOnRec();
            }

        }
        );
    }

    /**
     * Refreshing the list is posted to the main thread, so callers running in background tasks may
     * use it.
     */
    @Override
    public void refreshIncompleteUserStoriesList() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryFragment_.super.refreshIncompleteUserStoriesList();
            }

        }
        );
    }

    /**
     * Runs the parent's piuunoTake off the calling thread via BackgroundExecutor and returns
     * immediately; every task in this class uses the same constructor arguments.
     */
    @Override
    public void piuunoTake(final StreamTake take) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                // Any Throwable from the parent is handed to the default uncaught-exception
                // handler along with the worker thread, so failures surface the same way an
                // uncaught crash would and are not dropped inside the executor.
                try {
                    StoryFragment_.super.piuunoTake(take);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Background dispatch identical to piuunoTake; the take object is shared, not copied, with the
     * task.
     */
    @Override
    public void unloveTake(final StreamTake take) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.unloveTake(take);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * forRec is captured at call time and handed to the parent on a worker thread.
     */
    @Override
    public void loadStoryForRec(final boolean forRec) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.loadStoryForRec(forRec);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The two lists are passed by reference to the background task, so changes a caller makes to
     * them after this returns may be seen by the parent's code.
     */
    @Override
    public void createNewStream(final String storyId, final String streamId, final ArrayList<String> us, final ArrayList<String> actors, final int loop) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.createNewStream(storyId, streamId, us, actors, loop);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Runs the parent's upload of the user story on a worker thread; the caller learns nothing of
     * success or failure from this method.
     */
    @Override
    public void userStoryToTheCloud(final UserStory userStory) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.userStoryToTheCloud(userStory);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Background dispatch; UI changes the parent makes afterwards have to go through the posted
     * methods above, such as updateLoveStoryButtonState.
     */
    @Override
    public void loveStory() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.loveStory();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Overload carrying a retry count, which is passed through unchanged; it is dispatched the
     * same way as the one-argument version.
     */
    @Override
    public void piuunoTake(final StreamTake take, final int retryCounter) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.piuunoTake(take, retryCounter);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Background dispatch of the parent's loveTake, with the same error forwarding.
     */
    @Override
    public void loveTake(final StreamTake take) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.loveTake(take);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Background counterpart of loveStory; the two are separate tasks, so their relative
     * completion order follows BackgroundExecutor's scheduling, not call order.
     */
    @Override
    public void unloveStory() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryFragment_.super.unloveStory();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder typed on StoryFragment but creating StoryFragment_, so callers get the subclass with
     * injection and view binding while holding the base type.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<StoryFragment_.FragmentBuilder_, StoryFragment>
    {


        @Override
        public StoryFragment build() {
            StoryFragment_ fragment_ = new StoryFragment_();
            // Arguments are attached before the fragment is handed out, which is required because
            // a fragment's arguments must be set before it is added.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
