package com.evsalix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientProxy_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the beans (TwitterShareActivity's own sessionManager and DSActivity's)
 * and posts DSActivity's annotated methods to the main thread.
 */
public final class TwitterShareActivity_
    extends TwitterShareActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The beans are in place before TwitterShareActivity.onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // TwitterShareActivity declares its own sessionManager, which hides DSActivity's: both
        // are set.
        sessionManager = SessionManager_.getInstance_(this);
        ((DSActivity) this).sessionManager = SessionManager_.getInstance_(this);
        restClientProxy = RestClientProxy_.getInstance_(this);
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

    public static TwitterShareActivity_.IntentBuilder_ intent(Context context) {
        return new TwitterShareActivity_.IntentBuilder_(context);
    }

    public static TwitterShareActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TwitterShareActivity_.IntentBuilder_(fragment);
    }

    public static TwitterShareActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TwitterShareActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void hideActionBar() {
        // Always posted, so it runs after the current main-thread work even when called there.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TwitterShareActivity_.super.hideActionBar();
            }

        }
        );
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TwitterShareActivity_.super.showActionBar();
            }

        }
        );
    }

    @Override
    public void startIntentOnUIThread(final android.content.Intent intent) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TwitterShareActivity_.super.startIntentOnUIThread(intent);
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<TwitterShareActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TwitterShareActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), TwitterShareActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TwitterShareActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // The result goes to whichever caller built the intent: a support fragment, a
            // platform fragment or an activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }

    }

}
