/*
 * Extends StoryActivity so that klass is restored and the beans are set before the parent's
 * onCreate. UI methods run on the main looper, while story loads run on a background executor. On
 * recreation the saved bundle's klass string is read back first, then the proxies and session
 * manager are assigned. setupView, setActionBarTransparency and shareCompleted are queued on the
 * main thread. loadStory and loadFirstStoryForChannelWithId return at once and do their work off
 * the main thread, returning nothing to the caller.
 */
package com.evsalix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.evsalix.model.SessionManager_;
import com.evsalix.model.Story;
import com.evsalix.rest.RestClientResultListener;
import com.evsalix.rest.RestClientProxy_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the beans (StoryActivity's own restClientProxy and DSActivity's), keeps
 * the story klass across recreation, runs the loads in the background and posts the annotated
 * methods to the main thread.
 */
public final class StoryActivity_
    extends StoryActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Beans and saved fields are in place before StoryActivity.onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Runs before the beans are set and before super.onCreate, so the parent's onCreate
        // already sees the restored klass.
        restoreSavedInstanceState_(savedInstanceState);
        // StoryActivity declares its own restClientProxy, which hides DSActivity's: both are set.
        restClientProxy = RestClientProxy_.getInstance_(this);
        ((DSActivity) this).restClientProxy = RestClientProxy_.getInstance_(this);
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
        // The superclass saves its state first; the klass entry is then added to the same bundle.
        super.onSaveInstanceState(bundle_);
        // The key must match restoreSavedInstanceState_.
        bundle_.putString("klass", klass);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first launch passes null, leaving klass at whatever value it already holds.
        if (savedInstanceState == null) {
            return;
        }
        // If the bundle lacks the key, getString returns null and klass becomes null.
        klass = savedInstanceState.getString("klass");
    }

    @Override
    public void hideActionBar() {
        // Always posted, so it runs after the current main-thread work even when called there.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryActivity_.super.hideActionBar();
            }

        }
        );
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryActivity_.super.showActionBar();
            }

        }
        );
    }

    @Override
    public void startIntentOnUIThread(final android.content.Intent intent) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryActivity_.super.startIntentOnUIThread(intent);
            }

        }
        );
    }

    /**
     * The story is captured and applied later on the main thread, so setupView may be called from
     * a background thread.
     */
    @Override
    public void setupView(final Story story) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryActivity_.super.setupView(story);
            }

        }
        );
    }

    /**
     * alpha is passed through unchanged; no clamping happens here.
     */
    @Override
    public void setActionBarTransparency(final double alpha) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryActivity_.super.setActionBarTransparency(alpha);
            }

        }
        );
    }

    /**
     * Both arguments are captured, so the queued call reports this share's client and outcome.
     */
    @Override
    void shareCompleted(final String client, final boolean success) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StoryActivity_.super.shareCompleted(client, success);
            }

        }
        );
    }

    /**
     * Returns at once; the parent's loadStory runs on a BackgroundExecutor thread. Any view work
     * it triggers must therefore go back through the posted methods above.
     */
    @Override
    void loadStory(final String storyId, final RestClientResultListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                // A Throwable from the load goes to the default uncaught exception handler; the
                // listener is not told of it here.
                try {
                    StoryActivity_.super.loadStory(storyId, listener);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same background pattern as loadStory, with the channel id captured for the later call.
     */
    @Override
    void loadFirstStoryForChannelWithId(final String channelId, final RestClientResultListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StoryActivity_.super.loadFirstStoryForChannelWithId(channelId, listener);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
