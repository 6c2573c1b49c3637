/*
 * Wraps ChangePasswordActivity. It installs its own view-change notifier around the superclass's
 * onCreate, sets the REST proxy and session manager first, and signals a view change after each
 * setContentView. Action-bar and intent calls are deferred onto the main thread through a handler.
 */
package com.evsalix.activity;

import android.content.Intent;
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
 * Subclass that injects the beans (DSActivity's too) before onCreate runs and posts the UI-thread
 * methods to the main looper. Start it with an Intent naming this class.
 */
public final class ChangePasswordActivity_
    extends ChangePasswordActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces; putting that one back after
        // super.onCreate leaves the previous notifier in place for later code.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Done before super.onCreate so the superclass can already use both fields there.
        restClientProxy = RestClientProxy_.getInstance_(this);
        sessionManager = SessionManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires after the layout is set, when view lookups can succeed.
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
        // Posted even from the main thread, so the superclass call waits until the current message
        // is done.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChangePasswordActivity_.super.hideActionBar();
            }

        }
        );
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChangePasswordActivity_.super.showActionBar();
            }

        }
        );
    }

    @Override
    public void startIntentOnUIThread(final Intent intent) {
        // The intent is final so the posted runnable can capture it, and it is started on a later
        // turn of the main thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChangePasswordActivity_.super.startIntentOnUIThread(intent);
            }

        }
        );
    }

}
