/*
 * Extends EditProfileActivity so that its injected beans are filled in before its onCreate runs.
 * Content changes are reported to a notifier owned by this activity, and the action-bar and intent
 * methods always run later on the main looper. onCreate makes that notifier current just long
 * enough for init_ to register this activity with it.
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
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditProfileActivity_
    extends com.evsalix.activity.EditProfileActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier first means registerOnViewChangedListener in init_
        // adds the listener to it, not to whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so restClientProxy and sessionManager are already set
        // when the inherited onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    /**
     * Empty: this activity binds no views, so each setContentView notification ends in a no-op.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
    }

    @Override
    public void hideActionBar() {
        // Posting returns at once, and the real call runs on a later pass of the main loop, even
        // when the caller is already on the main thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.hideActionBar();
            }

        }
        );
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.showActionBar();
            }

        }
        );
    }

    @Override
    public void startIntentOnUIThread(final android.content.Intent intent) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.startIntentOnUIThread(intent);
            }

        }
        );
    }

}
