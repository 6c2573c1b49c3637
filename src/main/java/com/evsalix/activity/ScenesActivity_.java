/*
 * Extends ScenesActivity to inject its beans, queue UI updates on the main looper and run the
 * Twitter connection steps on a background executor. onCreate registers this activity for
 * view-change notices between the two notifier swaps, but onViewChanged is empty.
 * connectionSucceded and connectionFailed are posted to the main thread. createTwConnection and
 * getTwitterOAuthAccessToken return at once and run the parent's code off the main thread.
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

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScenesActivity_
    extends ScenesActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with onViewChangedNotifier_, which is current only between the two
        // replaceNotifier calls in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restClientProxy = RestClientProxy_.getInstance_(this);
        // The next two lines assign through a DSActivity cast. They reach the parent's fields if
        // ScenesActivity hides them with its own fields of the same name.
        sessionManager = SessionManager_.getInstance_(this);
        ((DSActivity) this).restClientProxy = RestClientProxy_.getInstance_(this);
        ((DSActivity) this).sessionManager = SessionManager_.getInstance_(this);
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
    public void onViewChanged(HasViews hasViews) {
    }

    /**
     * Queued on the main looper, so it may be called from any thread; provider is captured as
     * passed.
     */
    @Override
    void connectionSucceded(final String provider) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesActivity_.super.connectionSucceded(provider);
            }

        }
        );
    }

    @Override
    void connectionFailed(final String provider) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesActivity_.super.connectionFailed(provider);
            }

        }
        );
    }

    @Override
    public void hideActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesActivity_.super.hideActionBar();
            }

        }
        );
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesActivity_.super.showActionBar();
            }

        }
        );
    }

    @Override
    public void startIntentOnUIThread(final Intent intent) {
        // The intent is started on a later main-thread turn, not within this call.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesActivity_.super.startIntentOnUIThread(intent);
            }

        }
        );
    }

    /**
     * Returns at once. The parent's createTwConnection runs on a BackgroundExecutor thread, so it
     * must not touch views directly.
     */
    @Override
    void createTwConnection() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                // Anything thrown, errors included, is handed to the default uncaught exception
                // handler instead of being lost inside the executor.
                try {
                    ScenesActivity_.super.createTwConnection();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * twVerifier is captured and used later on a background thread; the caller gets nothing back
     * from this call.
     */
    @Override
    public void getTwitterOAuthAccessToken(final String twVerifier) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ScenesActivity_.super.getTwitterOAuthAccessToken(twVerifier);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
