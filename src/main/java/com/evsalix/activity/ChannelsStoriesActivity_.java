/*
 * Restores mChannelName and sharingStory from the saved bundle and injects the REST proxy and
 * session manager before ChannelsStoriesActivity.onCreate runs, with this screen's view notifier
 * active during that span. onSaveInstanceState writes the same two fields back under the keys
 * restoreSavedInstanceState_ reads. Six superclass methods run from the main-looper handler's
 * queue instead of directly: the action-bar toggles, the intent start, share completion, story
 * details and action-bar transparency.
 */
package com.evsalix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.evsalix.model.SessionManager_;
import com.evsalix.model.Story;
import com.evsalix.rest.RestClientProxy_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects DSActivity's beans, keeps the channel name and the shared story across
 * recreation and posts the annotated methods to the main thread.
 */
public final class ChannelsStoriesActivity_
    extends ChannelsStoriesActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Beans and saved fields are in place before ChannelsStoriesActivity.onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Restoring comes first so the superclass sees the saved values during its own onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // On first launch the bundle is null and both fields keep their defaults.
        restoreSavedInstanceState_(savedInstanceState);
        restClientProxy = RestClientProxy_.getInstance_(this);
        sessionManager = SessionManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        // The superclass state is saved first, and the two extra keys go into the same bundle.
        super.onSaveInstanceState(bundle_);
        // The keys must match restoreSavedInstanceState_.
        bundle_.putString("mChannelName", mChannelName);
        // Stored as a Parcelable, so Story has to be one. A null story is stored and comes back as
        // null.
        bundle_.putParcelable("sharingStory", sharingStory);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mChannelName = savedInstanceState.getString("mChannelName");
        // getParcelable returns null when the key is absent.
        sharingStory = savedInstanceState.getParcelable("sharingStory");
    }

    @Override
    public void hideActionBar() {
        // Always posted, so it runs after the current main-thread work even when called there.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesActivity_.super.hideActionBar();
            }

        }
        );
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesActivity_.super.showActionBar();
            }

        }
        );
    }

    @Override
    public void startIntentOnUIThread(final android.content.Intent intent) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesActivity_.super.startIntentOnUIThread(intent);
            }

        }
        );
    }

    @Override
    void shareCompleted(final String client, final boolean result) {
        // The superclass call happens on a later main-thread turn, so it has not yet run when this
        // method returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesActivity_.super.shareCompleted(client, result);
            }

        }
        );
    }

    @Override
    public void showStoryDetails(final Story story, final boolean autoPlay) {
        // Posted even from the main thread, so the details open only after the current event has
        // finished.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesActivity_.super.showStoryDetails(story, autoPlay);
            }

        }
        );
    }

    @Override
    public void setActionBarTransparency(final double alpha) {
        // alpha is passed through unchanged; no range is checked here.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesActivity_.super.setActionBarTransparency(alpha);
            }

        }
        );
    }

}
