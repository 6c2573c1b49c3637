/*
 * Binds MainActivity to its views and threads. The beans are injected, the base onCreate runs,
 * then activity_main is set, which notifies this activity so it looks up the splash and background
 * views, wires the four login and sign-up buttons and calls afterViews. Every method that touches
 * the screen is queued on the main looper. The login, token, menu and registration steps each run
 * as a separate background task, so callers of either kind return before the work is done.
 */
package com.evsalix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.VideoView;

import com.evsalix.MediasetRestClient_;
import com.evsalix.R;
import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientProxy_;
import com.facebook.Session;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import twitter4j.auth.RequestToken;

/**
 * Subclass that injects the beans before MainActivity.onCreate reads them, sets activity_main
 * after it, looks up the views, attaches the click listeners, calls afterViews last, and moves the
 * annotated methods onto their threads. The UI-thread methods are always posted, so the ones that
 * onCreate calls run once the views are bound.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity: init_ registers the activity with it, and every setContentView
     * reports to it, which is what drives onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The base onCreate runs with the beans set but before any layout exists, and the view
        // fields have not been bound yet at this point.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the old notifier is restored; it still reaches onViewChanged because it
        // reports to the field notifier, with which init_ registered this activity.
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        sessionManager = SessionManager_.getInstance_(this);
        restClientProxy = RestClientProxy_.getInstance_(this);
        // Unlike the two beans fetched through getInstance_, the Mediaset client is built anew for
        // each activity instance.
        mediasetRestClient = new MediasetRestClient_(this);
    }

    /**
     * Plain delegate; onViewChanged looks views up through the HasViews interface, which this
     * override serves.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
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
        // Each lookup yields null if the layout lacks the id, and the cast fails at run time if
        // the id names a different view type.
        splashImage = ((ImageView) hasViews.findViewById(R.id.splashImage));
        backgroundImageView = ((ImageView) hasViews.findViewById(R.id.login_background_imageview));
        backgroundVideoView = ((VideoView) hasViews.findViewById(R.id.login_background_videoview));
        {
            View view = hasViews.findViewById(R.id.login_facebook_btn);
            // Buttons are optional: a missing one simply gets no listener.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Calls the overriding method, so the click handler itself is posted and
                        // runs on a later main-loop pass.
                        MainActivity_.this.onClickLoginFB();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.login_twitter_btn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.onClickLoginTW();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.register_play_btn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.onClickSignupEmail();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.login_play_btn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.onClickLoginEmail();
                    }

                }
                );
            }
        }
        // Runs after every field and listener is in place; since this happens on each
        // setContentView, calling setContentView again repeats both the lookups and afterViews.
        afterViews();
    }

    @Override
    protected void showSplashScreen() {
        // Queued rather than run in place, so background threads can call it and a main-thread
        // caller returns before the splash changes.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.showSplashScreen();
            }

        }
        );
    }

    @Override
    protected void hideSplashScreen() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.hideSplashScreen();
            }

        }
        );
    }

    @Override
    void onClickLoginFB() {
        // Clicks already arrive on the main thread, but posting still defers the handler to a
        // later loop pass.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.onClickLoginFB();
            }

        }
        );
    }

    @Override
    void onClickLoginTW() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.onClickLoginTW();
            }

        }
        );
    }

    @Override
    void onClickSignupEmail() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.onClickSignupEmail();
            }

        }
        );
    }

    @Override
    void onClickLoginEmail() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.onClickLoginEmail();
            }

        }
        );
    }

    @Override
    void loginFailed() {
        // Background tasks can call this to report failure; the post moves the super call onto the
        // main thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.loginFailed();
            }

        }
        );
    }

    @Override
    void presentApp() {
        // Also queued, so calls from any thread land on the main thread in the order they were
        // posted.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.presentApp();
            }

        }
        );
    }

    @Override
    void showProgressDialog() {
        // Show and dismiss share the same handler, so a dismiss posted after a show always runs
        // after it.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.showProgressDialog();
            }

        }
        );
    }

    @Override
    void dismissProgressDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.dismissProgressDialog();
            }

        }
        );
    }

    @Override
    protected void silentLoginEmail(final String email, final String password) {
        // Zero delay: the task goes to the executor at once, and this method returns without
        // waiting for the login.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The email and password were captured as final parameters; the super method
                    // runs on the executor's thread, not the caller's.
                    MainActivity_.super.silentLoginEmail(email, password);
                } catch (Throwable e) {
                    // Any failure, checked or not, goes to the process's default
                    // uncaught-exception handler rather than being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void loginTW() {
        // The Twitter login runs off the main thread, so anything in it that touches views has to
        // go through the posted methods.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.loginTW();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void getOAuthAccessToken(final RequestToken twRequestToken, final String twVerifier) {
        // The request token and verifier are captured for the task, and the exchange happens later
        // on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.getOAuthAccessToken(twRequestToken, twVerifier);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void authenticateOnEvsalix(final String provider, final String token, final String secret) {
        // Provider, token and secret are handed unchanged to the super method on the executor
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.authenticateOnEvsalix(provider, token, secret);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void loadMenu() {
        // Menu loading runs in the background, and this method returns before the menu is loaded.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.loadMenu();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void mediasetLoginFacebook(final Session session) {
        // The Facebook Session object is passed into the background task as it is.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.mediasetLoginFacebook(session);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void mediasetLoginTwitter(final String twToken, final String twTokenSecret, final String twApiKey) {
        // Token, secret and API key reach the super method on the executor thread in the same
        // order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.mediasetLoginTwitter(twToken, twTokenSecret, twApiKey);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void registerInBackground() {
        // Registration runs as its own background task, and each call queues another one.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.registerInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
