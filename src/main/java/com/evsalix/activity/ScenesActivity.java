/*
 * Hosts the scene list for one story and one user story, loads both from the launching intent, and
 * routes the fragment's callbacks to recording, trimming, title and description editing, and
 * upload. It also links Facebook and Twitter accounts when the user ticks a share box. The
 * Facebook path runs through a session status callback and onActivityResult. The Twitter path is a
 * browser OAuth round trip that comes back through onNewIntent. Both paths end in
 * addIdentityListener, which updates the user story's share flag, saves it and sets the matching
 * checkbox on the upload card, while twitterAuthorizationOngoing and the static Twitter client and
 * request token carry the Twitter login from one step to the next.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.evsalix.Const;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.fragment.SceneCardFragment;
import com.evsalix.fragment.ScenesFragment;
import com.evsalix.fragment.ScenesFragment_;
import com.evsalix.fragment.UploadCardFragment;
import com.evsalix.model.SessionManager;
import com.evsalix.model.Story;
import com.evsalix.model.Take;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;
import com.evsalix.rest.UploadService_;
import com.facebook.Session;
import com.facebook.SessionState;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

@EActivity
public class ScenesActivity extends CameraIntentHelperActivity implements ScenesFragment.ScenesFragmentCallbacks, SceneCardFragment.SceneCardFragmentCallbacks, UploadCardFragment.UploadCardFragmentCallbacks{

    /**
     * Loaded in onCreate from the userStoryId extra and left null when that id is not a valid
     * string; the share, connection and edit methods dereference it, so they need a user story to
     * have been found.
     */
    protected UserStory userStory = null;
    protected String storyVanity = null;
    protected Story story = null;

    /**
     * Created, or found again under the tag "scenesFragment", in onCreate; most callbacks delegate
     * to it or to its upload card.
     */
    ScenesFragment_ fragment;

    @Bean
    RestClientProxy restClientProxy;

    @Bean
    SessionManager sessionManager;

    /**
     * Static, so the client and request token made in createTwConnection are still there when the
     * browser hands back the verifier, even to a new instance of this activity in the same
     * process.
     */
    private static Twitter twitter;
    private static RequestToken requestToken;

    /**
     * True from the start of createTwConnection until the callback URI arrives or a connection
     * result is handled; onResume reads it to detect a return without authorization.
     */
    private boolean twitterAuthorizationOngoing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();

        // getExtras() is dereferenced directly, so the activity must be started with extras.
        String userStoryId = getIntent().getExtras().getString("userStoryId");
        this.story = getIntent().getExtras().getParcelable("story");
        if (this.story != null) {
            this.story.getTitle();
            this.story.getCover();
            this.storyVanity = this.story.getVanity();
        }

        if (Utils.isValidString(userStoryId))
            this.userStory = UserStory.getUserStoryById(userStoryId);

        // On recreation the fragment manager has already restored the fragment under its tag, so
        // it is looked up rather than added twice, then handed the newly loaded user story and
        // story.
        if (savedInstanceState != null) {
            this.fragment = (ScenesFragment_) this.getSupportFragmentManager().findFragmentByTag("scenesFragment");
            this.fragment.setUserStory(this.userStory);
            this.fragment.setStory(this.story);
        }
        else
        {
            this.fragment = new ScenesFragment_();
            this.fragment.setUserStory(this.userStory);
            this.fragment.setStory(this.story);

            setFragmentWithTag(fragment, "scenesFragment");
        }

        System.gc();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the active Facebook session, when there is one, so the publish-permission
        // login started in facebookShareToggled can finish.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // The Twitter authorization page redirects to this custom scheme URI, given as callback in
        // createTwConnection; its oauth_verifier query parameter completes the token exchange.
        if (uri != null && uri.toString().startsWith("evsalix://t4joauthUpload")) {
            // Cleared here because Android calls onNewIntent before onResume, so onResume does not
            // report this return as a failure.
            twitterAuthorizationOngoing = false;
            showProgressDialog();
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            getTwitterOAuthAccessToken(oauthVerifier);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ProfileActivity", "onResume uri:" + getIntent().getData());
        Uri uri = getIntent().getData();
        // Coming back while a Twitter authorization is still pending, without the callback URI,
        // means the user left the browser without finishing, so the link is reported as failed.
        // getIntent() still holds the launching intent, since onNewIntent does not replace it.
        if (twitterAuthorizationOngoing && (uri  == null || !uri.toString().startsWith("evsalix://t4joauthUpload"))) {
            connectionFailed("twitter");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.userStory != null)
            this.userStory.toDelete();
    }

    void saveTakesToGallery() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    Session.StatusCallback facebookCallback = new SessionStatusCallback();

    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // The callback detaches itself, so later state changes of the same session do not
            // start another identity link.
            session.removeCallback(this);
            // Only an opened session that also holds publish permissions links the Facebook
            // identity; the result comes back through addIdentityListener.
            if (session != null && session.isOpened() && sessionManager.hasSessionPublishPermissions(session)) {
                sessionManager.addIdentityToEvsalix("facebook", session.getAccessToken(), null, addIdentityListener);
            } else if (session != null && (session.isClosed() || !sessionManager.hasSessionPublishPermissions(session))) {
                // A closed session, or one without publish permissions, only hides the progress
                // dialog; the share flag and checkbox stay as they were.
                dismissProgressDialog();
            }
        }
    }

    /**
     * Shared by the Facebook and Twitter paths; the provider string it receives picks which share
     * flag and checkbox are updated.
     */
    SessionManager.AddIdentityListener addIdentityListener = new SessionManager.AddIdentityListener() {
        @Override
        public void addIdentityFinished(Boolean success, String provider, Exception e) {
            dismissProgressDialog();
            if (success) {
                connectionSucceded(provider);
            } else {
                handleRestClientException(e);
                connectionFailed(provider);
            }
        }
    };

    @Background
    void createTwConnection() {
        // Set on the background thread before the browser opens, so onResume can tell that an
        // authorization is pending when the user returns.
        twitterAuthorizationOngoing = true;
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        Configuration conf = confbuilder.setOAuthConsumerKey(Const.TW_CONSUMER_KEY)
                .setOAuthConsumerSecret(Const.TW_CONSUMER_SECRET)
                .build();
        //Instantiate a new Twitter instance
        twitter = new TwitterFactory(conf).getInstance();
        //setup request token with the return URL
        try {
            // The callback URI must match the prefix checked in onNewIntent and onResume, or the
            // verifier never reaches getTwitterOAuthAccessToken.
            requestToken = twitter.getOAuthRequestToken("evsalix://t4joauthUpload");
            //send user to authorization page
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
        } catch (Exception e) {
            // connectionFailed is posted to the UI thread, where it clears the pending flag, turns
            // Twitter sharing off and unticks the box.
            connectionFailed("twitter");
            e.printStackTrace();
        }
    }

    @Background
    public void getTwitterOAuthAccessToken(String twVerifier) {
        try {
            // verifier provided by Twitter after user authenticates
            AccessToken accToken = twitter.getOAuthAccessToken(requestToken, twVerifier);
            sessionManager.addIdentityToEvsalix("twitter", accToken.getToken(), accToken.getTokenSecret(), addIdentityListener);
        } catch (Exception e) {
            connectionFailed("twitter");
            System.out.println(e);
        }
    }

    @UiThread
    void connectionSucceded(String provider) {
        // Example: provider "twitter" sets twShare true, saves, ticks the Twitter box and clears
        // the pending flag; any other provider string only dismisses the dialog and shows the
        // success alert.
        if ("facebook".equals(provider)) {
            userStory.setFbShare(true);
            userStory.save();
            this.fragment.getUploadCardFragment().getFbCheckBox().setChecked(true);
        } else if ("twitter".equals(provider)) {
            twitterAuthorizationOngoing = false;
            userStory.setTwShare(true);
            userStory.save();
            this.fragment.getUploadCardFragment().getTwCheckBox().setChecked(true);
        }

        dismissProgressDialog();
        showAlert(null, getString(R.string.settings_social_account_message_profile_added));
    }

    /**
     * Mirrors connectionSucceded: resets the provider's share flag, saves, unticks its box, then
     * shows the error alert.
     */
    @UiThread
    void connectionFailed(String provider) {
        if ("facebook".equals(provider)) {
            userStory.setFbShare(false);
            userStory.save();
            this.fragment.getUploadCardFragment().getFbCheckBox().setChecked(false);
        } else if ("twitter".equals(provider)) {
            twitterAuthorizationOngoing = false;
            userStory.setTwShare(false);
            userStory.save();
            this.fragment.getUploadCardFragment().getTwCheckBox().setChecked(false);
        }

        dismissProgressDialog();
        showAlert(null, getString(R.string.settings_social_account_error_profile_not_added));
    }

    @Override
    public void showRecorder(Take take) {
        Intent intent = new Intent(this, RecorderActivity_.class);
        intent.putExtra("takeId", take.getTakeId());
        intent.putExtra("story", story);

        startActivity(intent);
    }

    @Override
    public void uploadButtonClicked(UserStory userStory) {
        // The parameter, not the field, is marked for upload; then the upload service is started
        // and this screen closes.
        userStory.toUpload();
        Intent intent = new Intent(this, UploadService_.class);
        startService(intent);

        finish();
    }

    @Override
    public void showTrimmer(Take take, boolean preview) {
        Intent intent = new Intent(this, TrimmerActivity_.class);
        intent.putExtra("takeId", take.getTakeId());
        intent.putExtra("story", story);
        intent.putExtra("preview", preview);
        intent.putExtra("source", TrimmerActivity.Source.LIBRARY);
        startActivity(intent);
    }

    @Override
    public void showFirstSceneToRec() {
        this.fragment.showFirstSceneToRec();
    }

    @Override
    public void showEditTitleInterface() {
        Intent intent = new Intent(this, EditUserStoryTitleActivity_.class);
        intent.putExtra("userStoryId", this.userStory.getUserStoryId());
        startActivity(intent);
    }

    @Override
    public void showEditDescriptionInterface() {
        Intent intent = new Intent(this, EditUserStoryDescriptionActivity_.class);
        intent.putExtra("userStoryId", this.userStory.getUserStoryId());
        startActivity(intent);
    }

    @Override
    public void twitterShareToggled(boolean checked) {
        if (checked) {
            User user = sessionManager.getUser();
            // A Twitter account already linked to the user, meaning a valid twUid, only needs the
            // share flag set; otherwise the OAuth flow runs first and connectionSucceded sets the
            // flag.
            if (Utils.isValidString(user.getTwUid())) {
                userStory.setTwShare(true);
                userStory.save();
            } else {
                showProgressDialog();
                createTwConnection();
            }
        } else {
            userStory.setTwShare(false);
            // Unticking Twitter also sets the network state to "toupdate"; unticking Facebook
            // below does not.
            userStory.setNetworkState("toupdate");
            userStory.save();
        }
    }

    @Override
    public void facebookShareToggled(boolean checked) {
        if (checked) {
            // Ticking Facebook always goes through a publish-permission session, even for an
            // already linked user; facebookCallback and onActivityResult carry it on from here.
            showProgressDialog();
            sessionManager.createFbPublishConnection(this, facebookCallback);
        } else {
            userStory.setFbShare(false);
            userStory.save();
        }
    }

    @Override
    protected void onPhotoUriFound() {
        logMessage("Your photo is stored under: "+this.photoUri.toString());
        // photoUri comes from CameraIntentHelperActivity; only its file path is handed to the
        // fragment to load the picture.
        this.fragment.loadPictureFromUrl(photoUri.getPath());
    }

    @Override
    public UploadCardFragment getUploadCardFragment() {
        return this.fragment.getUploadCardFragment();
    }
}
