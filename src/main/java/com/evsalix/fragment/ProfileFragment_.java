/*
 * Subclass of ProfileFragment that supplies the runtime behaviour behind its annotations. In
 * onCreate it obtains the proxy and session manager through getInstance_, builds a rest client and
 * registers itself for view changes; once the view exists, onViewCreated triggers onViewChanged,
 * which looks up every view field by id and attaches the button click listeners. Main-thread
 * methods are re-posted to a Handler on the main looper, and loadUser and toggleFollowState are
 * handed to BackgroundExecutor, so callers of either kind return at once. The builder creates
 * instances with their arguments attached.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalix.MediasetRestClient_;
import com.evsalix.R;
import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientProxy_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileFragment_
    extends com.evsalix.fragment.ProfileFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and notifies them once the view is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global notifier is swapped out around init_ so that registerOnViewChangedListener
        // adds this fragment to its own notifier; the previous one is then restored so other
        // components are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so view lookups then find
        // nothing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the profile layout when the superclass supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile, container, false);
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
        // Dependencies are set before super.onCreate, so they exist before any of the parent's
        // lifecycle code runs.
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
        sessionManager = SessionManager_.getInstance_(getActivity());
        mediasetRestClient = new MediasetRestClient_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the view fields after the parent's onViewCreated has run.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileFragment_.FragmentBuilder_ builder() {
        return new ProfileFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up in the current root, and an id missing from the layout leaves
        // null, which the listener blocks below check for. The story list gets no listener here;
        // its rows report through the adapter.
        userStoriesListView = ((ListView) hasViews.findViewById(R.id.profile_user_stories_list));
        logoutButton = ((Button) hasViews.findViewById(R.id.profile_logout_button));
        followersCount = ((TextView) hasViews.findViewById(R.id.profile_followers_count));
        followButton = ((Button) hasViews.findViewById(R.id.profile_following_state));
        storiesCount = ((TextView) hasViews.findViewById(R.id.profile_stories_count));
        twButton = ((Button) hasViews.findViewById(R.id.profile_twitter_link));
        followingCount = ((TextView) hasViews.findViewById(R.id.profile_following_count));
        fbButton = ((Button) hasViews.findViewById(R.id.profile_facebook_link));
        profileSettings = ((Button) hasViews.findViewById(R.id.profile_settings));
        loadingView = ((ProgressBar) hasViews.findViewById(R.id.profile_loading));
        userPicture = ((ImageView) hasViews.findViewById(R.id.profile_picture));
        username = ((TextView) hasViews.findViewById(R.id.profile_username));
        if (profileSettings!= null) {
            profileSettings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.clickOnProfileSettings();
                }

            }
            );
        }
        if (followButton!= null) {
            followButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.clickOnFollowButton();
                }

            }
            );
        }
        if (logoutButton!= null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.clickOnLogOut();
                }

            }
            );
        }
        if (twButton!= null) {
            twButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.clickOnTwitterProfile();
                }

            }
            );
        }
        if (fbButton!= null) {
            fbButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.clickOnFacebookProfile();
                }

            }
            );
        }
    }

    @Override
    public void hideLoadingView() {
        // Posting instead of calling means even a call made on the main thread runs later, after
        // the current work finishes.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.hideLoadingView();
            }

        }
        );
    }

    @Override
    public void updateUI() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.updateUI();
            }

        }
        );
    }

    @Override
    public void showLoadingView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.showLoadingView();
            }

        }
        );
    }

    @Override
    public void updateFollowButtonState() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.updateFollowButtonState();
            }

        }
        );
    }

    @Override
    public void loadUser(final String userId) {
        // Any Throwable from the load is passed to the default uncaught exception handler, not
        // dropped inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ProfileFragment_.super.loadUser(userId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void toggleFollowState() {
        // Same dispatch as loadUser, so toggleFollowStateInBackground always runs on a background
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ProfileFragment_.super.toggleFollowState();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileFragment_.FragmentBuilder_, ProfileFragment>
    {


        @Override
        public ProfileFragment build() {
            ProfileFragment_ fragment_ = new ProfileFragment_();
            // Arguments collected by the builder are attached before the fragment is returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
