/*
 * Shows the stories of one channel under an overlay action bar and routes the fragment's requests
 * to story, channel and sharing screens. onCreate reuses a fragment found by tag after recreation,
 * or creates one, and configures it from the intent extras before adding it. The action bar
 * background alpha follows the fragment's scroll transparency and blends toward opaque while the
 * drawer slides. When shouldShowRedStripeBar says so, a red stripe bar pads the content below the
 * action bar and stops the fragment from hiding the bar.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.fragment.ChannelsStoriesFragment;
import com.evsalix.fragment.ChannelsStoriesFragment_;
import com.evsalix.model.Channel;
import com.evsalix.model.Story;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;

@EActivity
public class ChannelsStoriesActivity extends DSShareActivity implements ChannelsStoriesFragment.ChannelsStoriesFragmentCallbacks, DSShareActivity.DSShareActivityDelegate {

    /**
     * Saved with instance state so share tracking events keep the channel label after recreation.
     */
    @InstanceState
    public String mChannelName = null;

    /**
     * The story being shared, saved with instance state. The later share result can then still
     * read its vanity for tracking, and shareCompleted needs it to be set.
     */
    @InstanceState
    public Story sharingStory = null;

    ChannelsStoriesFragment_ storiesFragment;
    /**
     * The alpha fraction last set by the fragment, where 1 maps to 255. onDrawerSlide blends from
     * this value toward opaque.
     */
    double startTransparency = 0.0;
    /**
     * Set when a drawer slide found the action bar hidden, so onDrawerClosed hides it again.
     */
    boolean closeActionBarOnMenuClose = false;
    /**
     * Mirrors the flag pushed to the fragment in updateRedStripeBar. The drawer handlers check it
     * before showing or hiding the bar.
     */
    boolean disableActionBarHiding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this runs ahead of
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // Touching the custom title view scrolls the stories back to the top. Returning false lets
        // the touch continue to the view's other handling.
        getSupportActionBar().getCustomView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(storiesFragment != null) {
                    storiesFragment.scrollToTop();
                }
                return false;
            }
        });

        setSlidingMenuEnable(true);
        setShareDelegate(this);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager already holds the fragment under this tag. Reusing
        // it avoids a second copy, and addFragment records whether it still has to be added.
        storiesFragment = (ChannelsStoriesFragment_) fragmentManager.findFragmentByTag("storiesFragment");
        boolean addFragment = (storiesFragment == null);

        if (storiesFragment == null) {
            storiesFragment = new ChannelsStoriesFragment_();
        }

        // Runs before the extras are applied, so a reused or new fragment gets its hiding flag
        // first.
        updateRedStripeBar();

        Bundle b = getIntent().getExtras();
        // Without extras, the fragment keeps its defaults and the action bar colors are left
        // unchanged.
        if (b != null) {
            storiesFragment.setChannelId(b.getString("channelId"));
            mChannelName = b.getString("channelName");
            storiesFragment.setChannelName(mChannelName);
            storiesFragment.setChannelTitle(b.getString("channelTitle"));

            setActionBarTitleColor("#FFFFFF");
            setActionBarColor(b.getString("channelColor"));

            storiesFragment.setChannelColor(b.getString("channelColor"));
        }

        if (addFragment) {
            setFragmentWithTag(storiesFragment, "storiesFragment");
        }

        setCustomBackgroundDrawable();
    }

    /**
     * If shouldShowRedStripeBar is true, it shows the bar, disables hiding, and pads the stripe
     * container by the theme's actionBarSize (0 when absent) so the content starts below the
     * overlaid bar. Otherwise it only re-enables hiding and leaves any padding and background set
     * earlier in place.
     */
    public void updateRedStripeBar() {

        if (shouldShowRedStripeBar()) {
            if (storiesFragment != null) {
                storiesFragment.setDisableActionBarHiding(true);
            }
            disableActionBarHiding = true;
            View redStripeContainer = findViewById(R.id.red_stripe_container);
            TypedArray ta = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            int actionBarHeight = (int) ta.getDimension(0, 0);
            // TypedArray must be recycled once read.
            ta.recycle();
            if (redStripeContainer != null) {
                redStripeContainer.setPadding(0, actionBarHeight, 0, 0);
                redStripeContainer.setBackgroundColor(Color.BLACK);
            }
            showActionBar();
        } else {
            disableActionBarHiding = false;
            if (storiesFragment != null) {
                storiesFragment.setDisableActionBarHiding(false);
            }
        }
    }

    @Override
    public void checkForRedStripeBar() {

        super.checkForRedStripeBar();
        // Posted to the UI thread because updateRedStripeBar changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRedStripeBar();
            }
        });
    }

    @UiThread
    void shareCompleted(String client, boolean result) {

        if (result) {
            // The resource name is built from the client name. For example, a successful "twitter"
            // share looks up stories_share_twitter_completed and tracks "share-twitter-story-"
            // followed by the vanity.
            showAlert(null, getString(stringIdFromString("stories_share_" + client + "_completed")));
            EvsaLixTracker.getInstance().trackEvent(this, "stories", "share-" + client + "-story-" + sharingStory.getVanity(), mChannelName, null);
        } else {
            showAlert(null, getString(stringIdFromString("stories_share_" + client + "_failed")));
            EvsaLixTracker.getInstance().trackEvent(this, "stories", "share-" + client + "-error-story-" + sharingStory.getVanity(), mChannelName, null);
        }
    }

    // region interface ChannelsStoriesFragmentCallbacks
    // --------------------------------------------------------------------------------------------------------------------------------------

    @Override
    @UiThread
    public void showStoryDetails(Story story, boolean autoPlay) {

        // Forwards the current extras, such as the channel id and color, so the story screen keeps
        // the channel context. The story fields added afterwards override any extras with the same
        // names.
        Intent intent = new Intent(this, StoryActivity_.class);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            intent.putExtras(b);
        }
        intent.putExtra("storyTitle", story.getTitle());
        intent.putExtra("storyId", story.getId());
        intent.putExtra("klass", story.getKlass());
        intent.putExtra("autoPlay", autoPlay);
        startActivity(intent);
    }

    @Override
    public void showChannelDetails(Channel channel) {

        Intent intent = new Intent(this, ChannelsStoriesActivity_.class);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            intent.putExtras(b);
        }
        intent.putExtra("channelId", channel.getId());
        intent.putExtra("channelTitle", channel.getTitle());
        startActivity(intent);
    }

    @Override
    public void showFirstStoryOfChannel(Channel channel) {

        Intent intent = new Intent(this, StoryActivity_.class);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            intent.putExtras(b);
        }
        intent.putExtra("channelId", channel.getId());
        intent.putExtra("channelName", channel.getId());
        intent.putExtra("channelTitle", channel.getTitle());

        // The tracking channel name comes from the fragment, so storiesFragment must already exist
        // here.
        intent.putExtra("shinyStatChannelName", storiesFragment.getShinyStatChannelName());

        // Channel colors arrive without a leading "#". For example, "3366CC" becomes "#3366CC",
        // and a null color falls back to the fixed default.
        String channelColor = "#222222";
        if (channel.getColor() != null) {
            channelColor = "#" + channel.getColor();
        }

        intent.putExtra("channelColor", channelColor);

        startActivity(intent);
    }

    @Override
    public void startRecordingStory(Story story) {

        Intent intent = new Intent(this, StoryActivity_.class);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            intent.putExtras(b);
        }
        intent.putExtra("storyTitle", story.getTitle());
        intent.putExtra("storyId", story.getId());
        intent.putExtra("klass", story.getKlass());
        intent.putExtra("startRecorder", true);
        startActivity(intent);
    }

    @Override
    public void shareStory(Story story, View button) {

        // Stored before the menu opens, because the share result arrives later and shareCompleted
        // reads it.
        sharingStory = story;

        setShareUrl(story.getVanityUrl());
        setShareImage(story.getCover());
        setShareFecebookMessage(story.getShareMsgFb());
        setShareTwitterMessage(story.getShareMsgTw());
        showSharingContextMenu(button);
    }

    @Override
    public void resumeRecordingUserStory(String userStoryId, String storyId, String klass, Story story) {

        Intent intent = new Intent(this, StoryActivity_.class);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            intent.putExtras(b);
        }
        // story may be null, in which case the title is omitted. The ids and klass are passed
        // separately, so the recorder can still resume.
        if (story != null)
            intent.putExtra("storyTitle", story.getTitle());
        intent.putExtra("storyId", storyId);
        intent.putExtra("userStoryId", userStoryId);
        intent.putExtra("klass", klass);
        intent.putExtra("startRecorder", true);
        startActivity(intent);
    }

    @Override
    @UiThread
    public void setActionBarTransparency(double alpha) {

        startTransparency = alpha;
        // alpha is a fraction. For example, 0.5 gives (int)(127.5) = 127 out of 255.
        mBackgroundDrawable.setAlpha((int) (alpha * 255));
    }

    // region interface DSShareActivityDelegate
    // --------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void shareTwitterCompleted(DSShareActivity dsShareActivity, boolean result) {

        // The client names "twitter", "facebook" and "copy" become parts of the alert resource
        // names and the event names in shareCompleted.
        shareCompleted("twitter", result);
    }

    @Override
    public void shareFacebookCompleted(DSShareActivity dsShareActivity, boolean result) {

        shareCompleted("facebook", result);
    }

    /**
     * A cancelled Facebook share shows no alert and tracks nothing.
     */
    @Override
    public void shareFacebookCancelled(DSShareActivity dsShareActivity, boolean result) {

    }

    @Override
    public void copyLinkCompleted(DSShareActivity dsShareActivity, boolean result) {

        shareCompleted("copy", result);
    }

    // region interface NavigationDrawerCallbacks
    // --------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

        super.onDrawerSlide(drawerView, slideOffset);
        // If scrolling had hidden the bar, a slide shows it again unless hiding is disabled.
        // Either way the bar is marked to be hidden again when the drawer closes.
        if (getSupportActionBar().isShowing() == false) {
            if (disableActionBarHiding == false) {
                getSupportActionBar().show();
            }
            closeActionBarOnMenuClose = true;
        }
        // Blends linearly from startTransparency to opaque. For example, a start of 0.2 with an
        // offset of 0.5 gives (0.2 + 0.8 × 0.5) × 255 = 0.6 × 255 = 153.
        mBackgroundDrawable.setAlpha((int) ((startTransparency + (1 - startTransparency) * slideOffset) * 255));
    }

    @Override
    public void onDrawerClosed(View drawerView) {

        super.onDrawerClosed(drawerView);
        // The flag is cleared before hiding, so only the first close after a reveal hides the bar.
        if (closeActionBarOnMenuClose == true) {
            closeActionBarOnMenuClose = false;
            if (disableActionBarHiding == false) {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {

        // No handling beyond the base class's.
        super.onDrawerOpened(drawerView);
    }
}
