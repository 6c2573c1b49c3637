/*
 * Extends TwitterShareFragment so the sharing screen and its Twitter sign-in steps run on the
 * right threads. onCreate hands over the session manager, and onViewChanged binds the image and
 * text views and the confirm click before afterViews. The four network-facing methods,
 * twitterAuthorizationCallback, getOAuthAccessToken, authenticateUser and share, each run their
 * superclass body on a BackgroundExecutor worker. Only showTwitterLogin is posted to the main
 * looper, so the login URL it receives can be shown from whichever worker produced it.
 */
package com.evsalix.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evsalix.R;
import com.evsalix.model.SessionManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import twitter4j.auth.RequestToken;

/**
 * Subclass that injects the session manager, inflates fragment_twitter_share, binds its views
 * and the confirm click, runs the Twitter calls in the background and posts the login hand-off to
 * the main thread.
 */
public final class TwitterShareFragment_
    extends TwitterShareFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Private to this fragment; onCreate lets it be the current notifier just long enough for
     * init_ to register on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Targets the main looper, used only by showTwitterLogin.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session manager is injected before super.onCreate runs, and the prior notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups fail soft with null when the root view is absent.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback inflation when the superclass supplies no root; attachToRoot is false since
            // the fragment manager attaches it.
            contentView_ = inflater.inflate(R.layout.fragment_twitter_share, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Releases the old hierarchy so later lookups return null instead of stale views.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity is non-null here because onCreate follows attachment.
        sessionManager = SessionManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // shareImage and shareText are bound only by this call, after the superclass
        // onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TwitterShareFragment_.FragmentBuilder_ builder() {
        return new TwitterShareFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        shareImage = ((ImageView) hasViews.findViewById(R.id.share_image));
        shareText = ((EditText) hasViews.findViewById(R.id.share_text));
        {
            // The confirm button is only looked up for its listener; no field holds it.
            View view = hasViews.findViewById(R.id.share_button_confirm);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TwitterShareFragment_.this.clickOnShareConfirm();
                    }

                }
                );
            }
        }
        // Last, once every field is bound.
        afterViews();
    }

    @Override
    void showTwitterLogin(final String twitterUrl) {
        // twitterUrl is captured and the superclass call waits for the main loop, so a caller on a
        // worker is not blocked and views are changed on the UI thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TwitterShareFragment_.super.showTwitterLogin(twitterUrl);
            }

        }
        );
    }

    @Override
    public void twitterAuthorizationCallback(final Uri uri) {
        // Public entry taking the callback Uri; it returns at once and processes the Uri on a
        // worker, so calling it from the UI thread does not block.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TwitterShareFragment_.super.twitterAuthorizationCallback(uri);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void getOAuthAccessToken(final RequestToken requestoken, final String verifier) {
        // The twitter4j RequestToken and the verifier are captured as finals so exchanging them
        // can run off the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TwitterShareFragment_.super.getOAuthAccessToken(requestoken, verifier);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void authenticateUser() {
        // Returns straight away; the superclass authenticateUser runs on a worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TwitterShareFragment_.super.authenticateUser();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void share(final String text) {
        // The text argument is fixed when share is called and posted from a worker, keeping
        // network work off the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TwitterShareFragment_.super.share(text);
                } catch (Throwable e) {
                    // Throwables from the worker are forwarded to the default handler with the
                    // current thread, not swallowed.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TwitterShareFragment_.FragmentBuilder_, TwitterShareFragment>
    {


        @Override
        public TwitterShareFragment build() {
            // Creating the subclass is what gives the fragment its background and main-thread
            // hops; the builder's args are attached before return.
            TwitterShareFragment_ fragment_ = new TwitterShareFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
