/*
 * Shows a user's profile screen: it fetches the user and their stories off the main thread, then
 * fills in the counts, the picture, a story list capped at two rows, and buttons that depend on
 * whether the profile belongs to the signed-in user. The fields user and userStories are written
 * by the background load and by the follow toggle, and the UI methods read them, so updateUI must
 * run only after loadUser has set them. Taps on buttons and story rows are logged through the
 * tracker and passed to the host activity through ProfileFragmentCallbacks, which onAttach
 * requires and onDetach clears. Follow and unfollow change the state on screen before the request
 * is sent and undo it when the request does not succeed.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.MediasetRestClient;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.adapter.UserStoriesAdapter;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends DSFragment implements UserStoriesAdapter.UserStoriesAdapterListener {

    @Bean
    RestClientProxy restClientProxy;

    @RestService
    MediasetRestClient mediasetRestClient;

    @Bean
    SessionManager sessionManager;

    @ViewById(R.id.profile_loading)
    ProgressBar loadingView;

    @ViewById(R.id.profile_picture)
    ImageView userPicture;

    @ViewById(R.id.profile_username)
    TextView username;

    @ViewById(R.id.profile_stories_count)
    TextView storiesCount;

    @ViewById(R.id.profile_followers_count)
    TextView followersCount;

    @ViewById(R.id.profile_following_count)
    TextView followingCount;

    @ViewById(R.id.profile_facebook_link)
    Button fbButton;

    @ViewById(R.id.profile_twitter_link)
    Button twButton;

    @ViewById(R.id.profile_following_state)
    Button followButton;

    @ViewById(R.id.profile_settings)
    Button profileSettings;

    @ViewById(R.id.profile_user_stories_list)
    ListView userStoriesListView;

    @ViewById(R.id.profile_logout_button)
    Button logoutButton;

    /**
     * Id of the profile to show, set through setUserId or refreshWithUser; follow requests also
     * target it, and tracked clicks use it as their label.
     */
    private String userId;
    /**
     * Last user returned by loadUser's getUser call; updateUI and most click handlers read it
     * directly, so they expect a load to have set it.
     */
    private User user;
    /**
     * Starts empty so the size check in updateUI works before any load; after a load it holds a
     * fixed-size list over the response array.
     */
    private List<UserStory> userStories = new ArrayList<UserStory>();
    /**
     * When true, loadUser skips the progress dialog, and the settings and logout buttons stay
     * hidden on the signed-in user's own profile.
     */
    private boolean showedInPlayer = false;
    /**
     * One-shot request to follow the loaded user; loadUser clears it after its first successful
     * load, whether or not a follow was sent.
     */
    private boolean autoFollow = false;
    /**
     * Host activity seen through its callbacks; it is null outside the attach/detach window, so
     * every use checks it first.
     */
    private ProfileFragmentCallbacks mCallbacks = null;

    public ProfileFragment()
    {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setShowedInPlayer(boolean showedInPlayer)
    {
        this.showedInPlayer = showedInPlayer;
    }

	public boolean isAutoFollow() {
		return autoFollow;
	}

	public void setAutoFollow(boolean autoFollow) {
		this.autoFollow = autoFollow;
	}

	@Override
    public void onResume()
    {
        super.onResume();

        EvsaLixTracker.getInstance().trackShinyStatPageview("Profilo", "Profilo", "Profilo");
        EvsaLixTracker.getInstance().trackShinyStatEvent("Profilo", "Profilo");

        // Each resume reloads the profile, but only when a valid id has been set; without one
        // nothing is fetched.
        if (Utils.isValidString(userId))
        {
            loadUser(userId);
        }
    }

	@Background
    void loadUser(String userId)
    {
        showLoadingView();

        // Show progress dialog only if it isn't shown in the player
        if (!showedInPlayer)
        {
            showProgressDialog();
        }

        // Both requests share one try block. If either fails, handleRestClientException gets the
        // error, and the check below shows the error alert instead of updateUI, whatever user and
        // userStories still hold from an earlier load.
        boolean loaded = false;
        try
        {
            // Retrieve the user.
            user = restClientProxy.getClient().getUser(userId);

            // Stories are requested with the id the server returned, not the userId argument, and
            // with a fixed second argument of 1.
            ResponseEntity<UserStory[]> userStoriesResult =  restClientProxy.getClient().getUserStories(user.getId(), 1);

            // Arrays.asList wraps the body array in a fixed-size list, so later code must not add
            // to or remove from userStories.
            userStories = Arrays.asList(userStoriesResult.getBody());
            loaded = true;

        } catch (Exception e) {
            handleRestClientException(e);
        }

        // Dismiss progress dialog only if it isn't shown in the player
        if (!showedInPlayer)
        {
            dismissProgressDialog();
        }

        hideLoadingView();


        // Check the result.
        if (loaded)
        {
            // Follow the user automatically if requested, once.
            if (!user.following && autoFollow)
            {
                // Goes through the tap handler, so the automatic follow is also logged as a
                // profile click and runs as its own background task.
                clickOnFollowButton();
            }
            autoFollow = false;

            updateUI();
        }
        else
        {
            // The dialog's button finishes the host activity, so a failed load closes the screen
            // instead of leaving stale or empty views.
            showAlert("", getString(R.string.connection_error), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    getActivity().finish();
                }
            });
        }
    }

    @UiThread
    void showLoadingView()
    {
        loadingView.setVisibility(View.VISIBLE);
    }

    @UiThread
    void hideLoadingView()
    {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Switches to another user and reloads at once, without the isValidString check that onResume
     * applies.
     */
    public void refreshWithUser(String userId)
    {
        this.userId = userId;
        loadUser(userId);
    }

    @UiThread
    void updateUI()
    {
        username.setText(user.getName());
        storiesCount.setText(Integer.toString(user.getUserStoriesCount()));
        followersCount.setText(Integer.toString(user.getFollowersCount()));
        followingCount.setText(Integer.toString(user.getFollowingCount()));

        userPicture.setAdjustViewBounds(true);
        userPicture.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);

        if (Utils.isValidString(user.getPicture())) {
            Picasso.with(getActivity()).load(user.getPicture()).placeholder(R.drawable.profile_placeholder).fit().centerCrop().noFade().into(userPicture);
        } else {
            userPicture.setImageResource(R.drawable.profile_placeholder);
        }


        // With stories, a new adapter replaces any old one and shows at most 2 rows; with none,
        // the whole list is hidden. For example, 5 stories give a visible list limited to 2 rows,
        // and 0 stories hide it.
        if(userStories.size()>0){
            userStoriesListView.setVisibility(View.VISIBLE);
            UserStoriesAdapter adadapter = new UserStoriesAdapter(getActivity());
            adadapter.setEntries(userStories);
            adadapter.setMaxRowToShow(2);
            adadapter.setListener(this);

            userStoriesListView.setAdapter(adadapter);
            Utils.setListViewHeightBasedOnChildren(userStoriesListView);
        }else{
            userStoriesListView.setVisibility(View.GONE);
        }
        // Each social button appears only when its matching id is a valid string.
        fbButton.setVisibility(Utils.isValidString(user.fbUid) ? View.VISIBLE : View.GONE);
        twButton.setVisibility(Utils.isValidString(user.twUid) ? View.VISIBLE : View.GONE);

        // Own profile: no follow button, and settings and logout show only outside the player;
        // seen in the player, all three are hidden. Other users: settings and logout are hidden,
        // and the follow button is shown with text set from user.getFollowing().
        if (sessionManager.isMe(user.getId()))
        {
            followButton.setVisibility(View.GONE);
            profileSettings.setVisibility(showedInPlayer ? View.GONE : View.VISIBLE);
            logoutButton.setVisibility(showedInPlayer ? View.GONE : View.VISIBLE);
        }
        else
        {
            profileSettings.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            updateFollowButtonState();
            followButton.setVisibility(View.VISIBLE);
        }


        hideLoadingView();
    }

    @UiThread
    protected void updateFollowButtonState()
    {
        // The flag is read when the posted call runs, not when it was posted, so after quick
        // successive toggles the button shows the latest value.
        followButton.setText(user.getFollowing() ? R.string.profile_unfollow : R.string.profile_follow);
        followButton.invalidate();
    }

    @Click(R.id.profile_settings)
    void clickOnProfileSettings()
    {
        // Logged as "you" when the shown id equals the signed-in user's id, ignoring case, and
        // with the shown id otherwise; the other profile clicks label their events the same way.
        EvsaLixTracker.getInstance().trackEvent(getActivity(), userId.equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : userId, "profile-click", "settings", null);

        if (mCallbacks != null)
        {
            mCallbacks.showUserSettings();
        }
    }

    @Click(R.id.profile_following_state)
    void clickOnFollowButton()
    {
        // The action label is taken before the toggle, so it names what the tap asks for:
        // "unfollow" while the user is currently followed.
        EvsaLixTracker.getInstance().trackEvent(getActivity(), userId.equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : userId, "profile-click", user.getFollowing() ? "unfollow" : "follow", null);

        toggleFollowState();
    }

    @Background
    protected void toggleFollowState()
    {
        toggleFollowStateInBackground();
    }

    /**
     * Runs on the background thread through toggleFollowState. The flag and button change first,
     * then the request is sent. A response that is not 200, or a request that throws, flips both
     * back; for example, a 204 counts as a failure.
     */
    protected void toggleFollowStateInBackground()
    {
        // The branch is chosen from the flag at the moment the task runs, and the request targets
        // the userId field, not user.getId().
        if (user.following)
        {
            user.setFollowing(false);
            updateFollowButtonState();

            try
            {
                ResponseEntity<Object> response = restClientProxy.getClient().unfollowUser(userId);

                if (response.getStatusCode().value() != HttpStatus.OK.value())
                {
                    user.setFollowing(true);
                    updateFollowButtonState();
                }
            } catch (Exception e) {
                user.setFollowing(true);
                updateFollowButtonState();
                // After the rollback, the exception goes to handleRestClientException, as load
                // errors do.
                handleRestClientException(e);
            }
        }
        else
        {
            user.setFollowing(true);
            updateFollowButtonState();

            try
            {
                ResponseEntity<Object> response = restClientProxy.getClient().followUser(userId);

                if (response.getStatusCode().value() != HttpStatus.OK.value())
                {
                    user.setFollowing(false);
                    updateFollowButtonState();
                }
            } catch (Exception e) {
                user.setFollowing(false);
                updateFollowButtonState();
                handleRestClientException(e);
            }
        }
    }

    @Click(R.id.profile_facebook_link)
    void clickOnFacebookProfile()
    {
        EvsaLixTracker.getInstance().trackEvent(getActivity(), userId.equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : userId, "profile-click", "facebook", null);

        // An invalid Facebook id gets an alert; a valid one is forwarded only if a host is
        // attached.
        if (Utils.isValidString(user.fbUid))
        {
            if (mCallbacks != null)
            {
                mCallbacks.showFacebookProfile(user.fbUid);
            }
        }
        else
        {
            showAlert(null, getString(R.string.profile_message_facebook_profile_not_available));
        }
    }

    @Click(R.id.profile_twitter_link)
    void clickOnTwitterProfile()
    {
        EvsaLixTracker.getInstance().trackEvent(getActivity(), userId.equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : userId, "profile-click", "twitter", null);

        // Same rule as the Facebook button, applied to the Twitter id and its own alert text.
        if (Utils.isValidString(user.twUid))
        {
            if (mCallbacks != null)
            {
                mCallbacks.showTwitterProfile(user.twUid);
            }
        }
        else
        {
            showAlert(null, getString(R.string.profile_message_twitter_profile_not_available));
        }
    }

    @Click(R.id.profile_logout_button)
    void clickOnLogOut()
    {
        EvsaLixTracker.getInstance().trackShinyStatEvent("Profilo", "Logout");
        // Logout is left entirely to the activity returned by getDSActivity; this fragment clears
        // none of its own fields.
        getDSActivity().logOut();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The cast fails at attach time when the host does not implement the callbacks, and
            // the exception is rethrown with a clearer message.
            mCallbacks = (ProfileFragmentCallbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement ProfileFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared so taps after detach reach no activity; each use of the callbacks checks for
        // null.
        mCallbacks = null;
    }

    /**
     * Actions the host activity must provide; the fragment only forwards to them.
     */
    public static interface ProfileFragmentCallbacks
    {
        void showFacebookProfile(String fbUid);
        void showTwitterProfile(String twUid);
        void showUserSettings();
        void playUserStory(UserStory userStory, boolean playFromBeginning);
        void showUserUserStories(User user);
        void showUserStoryLove(UserStory userStory);

    }

    @Override
    public void clickOnCover(View userStoryRow, UserStory userStory) {
        if (mCallbacks != null) {
            mCallbacks.playUserStory(userStory, true);
        }
    }

    @Override
    public void clickOnTitle(View userStoryRow, UserStory userStory) {
        if (mCallbacks != null) {
            mCallbacks.playUserStory(userStory, true);
        }
    }

    @Override
    public void clickOnLoveButton(View userStoryRow,UserStory userStory) {
        if (mCallbacks != null) {
            mCallbacks.showUserStoryLove(userStory);
        }
    }

    @Override
    public void clickOnPlayButton(View userStoryRow, UserStory userStory) {
        if (mCallbacks != null) {
            mCallbacks.playUserStory(userStory, true);
        }
    }

    @Override
    public void clickOnLovedCount(View userStoryRow, UserStory userStory) {
        if (mCallbacks != null) {
            mCallbacks.showUserStoryLove(userStory);
        }
    }

    @Override
    public void clickOnMore(View userStoryRow) {
        if (mCallbacks != null) {
            mCallbacks.showUserUserStories(user);
        }
    }

}
