/*
 * Lets the user review a prefilled tweet with a preview image and posts it to Twitter using OAuth.
 * The client is built in onActivityCreated from the app's consumer credentials, and afterViews
 * fills the image and text from values passed in through the setters beforehand. Confirming only
 * hands the text to the host activity. Login runs in two steps: authenticateUser fetches a request
 * token and asks the host to show the login URL, then twitterAuthorizationCallback takes the
 * redirect URI, exchanges its verifier for an access token and posts the text. Network work runs
 * on background threads, and every outcome is reported through shareCompleted.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evsalix.Const;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.SessionManager;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

@EFragment(R.layout.fragment_twitter_share)
public class TwitterShareFragment extends DSFragment {

    @ViewById(R.id.share_image)
    ImageView shareImage;

    @ViewById(R.id.share_text)
    EditText shareText;

    @Bean
    SessionManager sessionManager;

    /**
     * twitter is built in onActivityCreated and requestToken is filled by authenticateUser; the
     * authorization step uses both, so authenticateUser must have completed before
     * twitterAuthorizationCallback is called.
     */
    private Twitter twitter;
    private RequestToken requestToken;

    private String mShareImage;
    private String mShareMessage;
    private String mShareUrl;



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // At this point the client holds only the app's consumer credentials; the user's access
        // token is added later in getOAuthAccessToken.
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(Const.TW_CONSUMER_KEY);
        configurationBuilder.setOAuthConsumerSecret(Const.TW_CONSUMER_SECRET);
        Configuration configuration = configurationBuilder.build();
        twitter = new TwitterFactory(configuration).getInstance();
    }

    @AfterViews
    void afterViews() {

        if (Utils.isValidString(mShareImage)) {

            Picasso.with(getActivity()).load(mShareImage)
                    .placeholder(R.drawable.story_placeholder)
                    .fit()
                    .noFade()
                    .into(shareImage);

        } else {
            shareImage.setImageDrawable(getResources().getDrawable(R.drawable.story_placeholder));
        }

        // Joins message and URL with one space: message M and URL U give "M U", a missing message
        // gives " U" with a leading space, and the field is only prefilled when the result passes
        // isValidString.
        String shareMessageAux = "";
        if (Utils.isValidString(mShareMessage)) {
            shareMessageAux+=mShareMessage;
        }
        if (Utils.isValidString(mShareUrl)) {
            shareMessageAux+=" " + mShareUrl;
        }

        if (Utils.isValidString(shareMessageAux)) {

            shareText.setText(shareMessageAux);
        }

    }

    @Background
    public void twitterAuthorizationCallback(Uri uri) {

        // Reads the verifier from the redirect URI; if the URI has no such parameter,
        // getQueryParameter returns null and that null is passed on to the token exchange.
        String verifier = uri.getQueryParameter("oauth_verifier");
        getOAuthAccessToken(requestToken, verifier);
    }

    @Background
    void getOAuthAccessToken(RequestToken requestoken, String verifier) {
        try {
            // Get the access token from twitter.
            AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

            // Use the access token for the following requests.
            twitter.setOAuthAccessToken(accessToken);

            // Posts whatever the edit text holds at this moment, so edits the user made before
            // authorizing are what gets shared.
            share(shareText.getText().toString());

        } catch (TwitterException e) {
            e.printStackTrace();
            if (mCallbacks != null) {
                mCallbacks.shareCompleted(false);
            }
        }
    }

    @Click(R.id.share_button_confirm)
    void clickOnShareConfirm() {

        if (Utils.isNetworkAvailable(getActivity())) {

            if (mCallbacks != null) {
                // Confirming only asks the activity to start the Twitter flow, and the image
                // argument passed here is always null.
                mCallbacks.shareToTwitter(shareText.getText().toString(), null);
            }
        } else {

            Toast.makeText(getActivity().getApplicationContext(),
                    "No Network Connection Available", Toast.LENGTH_LONG).show();
        }
    }

    /** Generate authentication URL in background thread to prevent
     * UI from getting unresponsive while doing network I/O */
    @Background void authenticateUser() {

        try {
            // Stores the request token in the field so the later token exchange can use it; any
            // failure here reports shareCompleted(false).
            requestToken = twitter.getOAuthRequestToken("evsalix://t4joauthShare");

            showTwitterLogin(requestToken.getAuthenticationURL());

        } catch (Exception e) {
            e.printStackTrace();
            if (mCallbacks != null) {
                mCallbacks.shareCompleted(false);
            }
        }
    }

    @UiThread void showTwitterLogin(String twitterUrl) {

        if (mCallbacks != null) {
            mCallbacks.showTwitterLogin(twitterUrl);
        }
    }

    @Background
    void share(String text) {

        // The result is reported from this background thread, so shareCompleted may be called off
        // the UI thread; a failure returns early, so only one of true or false is sent.
        try {
            twitter.updateStatus(text);
        } catch (TwitterException e) {
            e.printStackTrace();

            if (mCallbacks != null) {
                mCallbacks.shareCompleted(false);
            }
            return;
        }

        if (mCallbacks != null) {
            mCallbacks.shareCompleted(true);
        }
    }

    public void setShareImage(String shareImageUrl) {
        mShareImage = shareImageUrl;
    }

    public void setShareMessage(String shareMessage) {
        mShareMessage = shareMessage;
    }

    public void setShareUrl(String shareUrl) {
        mShareUrl = shareUrl;
    }


    /**
     * Null while detached; every use checks it, so background results that arrive after onDetach
     * are dropped.
     */
    private TwitterShareFragmentCallbacks mCallbacks = null;

    /**
     * A callback interface that all activities containing this fragments must implement.
     */
    public interface TwitterShareFragmentCallbacks {

        /**
         * Share completed
         */
        public void shareCompleted(boolean success);

        /**
         * Show the Twitter login on browser
         */
        public void showTwitterLogin(String twitterUrl);

        /**
         * Share the text to Twitter
         */
        public void shareToTwitter(String text, File image);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        try {
            mCallbacks = (TwitterShareFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TwitterShareFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface.
        mCallbacks = null;
    }
}
