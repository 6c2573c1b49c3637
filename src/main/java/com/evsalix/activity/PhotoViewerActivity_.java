/*
 * Extends PhotoViewerActivity to fill its restClientProxy and sessionManager fields before the
 * parent's onCreate runs, and to move three methods onto the main looper. onCreate installs this
 * instance's notifier, injects the beans, runs the parent's onCreate, then puts the previous
 * notifier back. Each setContentView overload notifies that notifier once the layout is in place.
 * hideActionBar, showActionBar and startIntentOnUIThread only queue the parent's version on a
 * Handler bound to the main looper, so callers on any thread return at once.
 */
package com.evsalix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientProxy_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects DSActivity's beans and posts its annotated methods to the main thread.
 */
public final class PhotoViewerActivity_
    extends PhotoViewerActivity
    implements HasViews
{

    /**
     * Holds the listeners registered while it is the current notifier, which is only during
     * onCreate; setContentView tells them the views changed.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper rather than the calling thread's, so posts made from worker threads
     * still run on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The beans are in place before PhotoViewerActivity.onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was current before, so objects created later do not register
        // with this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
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
    public void hideActionBar() {
        // Always posted, so it runs after the current main-thread work even when called there.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoViewerActivity_.super.hideActionBar();
            }

        }
        );
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoViewerActivity_.super.showActionBar();
            }

        }
        );
    }

    /**
     * The intent is captured and started later on the main thread; the caller gets nothing back
     * from this call.
     */
    @Override
    public void startIntentOnUIThread(final android.content.Intent intent) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoViewerActivity_.super.startIntentOnUIThread(intent);
            }

        }
        );
    }

}
