/*
 * Sets up SettingsFragment's session manager and REST proxy in onCreate. When the view is created,
 * onViewChanged binds the Facebook row, the Twitter row and the newsletter toggle, attaches seven
 * click handlers and then calls afterViews. The remaining overrides only decide which thread each
 * base method runs on. Six of them are posted to the main looper and five run on
 * BackgroundExecutor. All eleven return at once, so a caller gets neither a result nor an
 * exception from the base work; worker failures go to the default uncaught-exception handler.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ToggleButton;

import com.evsalix.R;
import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientProxy_;
import com.google.gson.internal.LinkedTreeMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment_
    extends com.evsalix.fragment.SettingsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Main-looper handler used by every override that must run on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while init_ runs and the base onCreate runs,
        // then the caller's notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups return null once onDestroyView has dropped the root view, and before
        // onCreateView has set it.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The settings layout is inflated only when the base class supplies no view.
            contentView_ = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both collaborators come from getInstance_ and are assigned before super.onCreate, so the
        // base onCreate can use them.
        sessionManager = SessionManager_.getInstance_(getActivity());
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingsFragment_.FragmentBuilder_ builder() {
        return new SettingsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These three are kept as fields because the listeners below and later calls use them; a
        // missing id leaves the field null.
        fbConnection = ((CheckedTextView) hasViews.findViewById(R.id.facebook_connection));
        twConnection = ((CheckedTextView) hasViews.findViewById(R.id.twitter_connection));
        newsLetterToggle = ((ToggleButton) hasViews.findViewById(R.id.edit_profile_newsletter_toggle));
        {
            // Rows without a field are found by id only to attach a handler, and are skipped if
            // the layout lacks them.
            View view = hasViews.findViewById(R.id.edit_profile_layout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsFragment_.this.clickOnEditProfile();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.edit_profile_change_password_layout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsFragment_.this.clickOnEditProfileChangePassword();
                    }

                }
                );
            }
        }
        // The toggle's listener is attached through its bound field, so this null check covers a
        // layout without that id.
        if (newsLetterToggle!= null) {
            newsLetterToggle.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.clickOnNewsLetterToggle();
                }

            }
            );
        }
        {
            // The view around the newsletter toggle has its own handler, clickOnNewsletterView,
            // separate from the toggle's clickOnNewsLetterToggle.
            View view = hasViews.findViewById(R.id.edit_profile_newsletter_view);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsFragment_.this.clickOnNewsletterView();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.edit_profile_termsandconditions_layout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsFragment_.this.clickOnTermsAndConditions();
                    }

                }
                );
            }
        }
        // The Facebook and Twitter rows reuse their bound fields, and each gets a listener only
        // when it was found.
        if (fbConnection!= null) {
            fbConnection.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.clickOnFbConnection();
                }

            }
            );
        }
        if (twConnection!= null) {
            twConnection.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsFragment_.this.clickOnTwConnection();
                }

            }
            );
        }
        // Called after every field and listener is set up, so afterViews sees a fully wired
        // screen.
        afterViews();
    }

    @Override
    public void createFbConnection() {
        // Unlike createTwConnection, this one is posted to the main looper rather than a worker,
        // and it still returns before the base body runs.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.createFbConnection();
            }

        }
        );
    }

    @Override
    public void connectionSucceded(final String provider) {
        // provider is final so the posted Runnable passes on the value given at call time.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.connectionSucceded(provider);
            }

        }
        );
    }

    @Override
    public void connectionFailed() {
        // The base connectionFailed always runs on the main thread, whichever thread reports the
        // failure.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.connectionFailed();
            }

        }
        );
    }

    @Override
    public void socialRemovedSucceded(final String provider) {
        // Posted like connectionSucceded, carrying the provider value from the moment of the call.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.socialRemovedSucceded(provider);
            }

        }
        );
    }

    @Override
    public void setCheckedText(final CheckedTextView ctv, final boolean checked) {
        // The widget and flag are captured at call time. The base method then runs on the main
        // thread even when a worker makes the call.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.setCheckedText(ctv, checked);
            }

        }
        );
    }

    @Override
    public void setCheckedNewsletter(final ToggleButton tgl, final boolean checked) {
        // Same hand-off as setCheckedText, for the newsletter ToggleButton.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.setCheckedNewsletter(tgl, checked);
            }

        }
        );
    }

    @Override
    public void updateSettings(final LinkedTreeMap settings) {
        // The map reference is handed to the worker as is, and the base updateSettings runs there
        // after this method has returned.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.updateSettings(settings);
                } catch (Throwable e) {
                    // Every Throwable from the base call goes to the default uncaught-exception
                    // handler along with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void createTwConnection() {
        // Runs the base createTwConnection on a worker, so the caller's thread is never blocked by
        // it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.createTwConnection();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void removeSocialConnection(final String provider) {
        // provider is captured at call time, and the base removal then runs on a worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.removeSocialConnection(provider);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getTwitterOAuthAccessToken(final String twVerifier) {
        // The verifier string is captured at call time, and the base method runs off the main
        // thread after this returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.getTwitterOAuthAccessToken(twVerifier);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void addIdentityToEvsalix(final String provider, final String accessToken, final String tokenSecret) {
        // All three strings are captured when the call is made, and the base addIdentityToEvsalix
        // then runs on a worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.addIdentityToEvsalix(provider, accessToken, tokenSecret);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SettingsFragment_.FragmentBuilder_, SettingsFragment>
    {


        @Override
        public SettingsFragment build() {
            // A new SettingsFragment_ gets the builder's arguments and is returned, so the thread
            // hand-offs above apply to it.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
