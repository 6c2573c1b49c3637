/*
 * Runs Twitter OAuth sign-in for posting on top of twitter4j. The constructor builds a client from
 * the consumer key and secret and, when TwitterSession already holds a token, attaches it so a
 * returning user can post at once. authorize() fetches a request token on a worker thread and
 * shows the login page on the UI thread, where the WebView watches for the callback URL.
 * getAccessToken then trades the verifier for an access token on another worker thread, saves it
 * and reports the result. Network calls stay off the UI thread, and every listener call is posted
 * back to it.
 */
package com.evsalix.social;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in for posting. twitterObj carries the access token stored in TwitterSession, if
 * any. authorize() gets a request token through twitter4j, shows Twitter's login page in a dialog,
 * catches the callback URL there, exchanges the verifier for an access token, stores it and calls
 * the listener back on the UI thread.
 */
public class Twitter_Handler {

    /**
     * Twitter redirects to this after login. The WebView intercepts it, so it is never loaded as a
     * page.
     */
    private static final String CALLBACK_URL = "evsalix://t4joauthShare";

    /**
     * Static, and replaced by every new handler and by resetAccessToken, so it always holds the
     * client made last.
     */
    public static Twitter twitterObj;

    private final Activity mActivity;
    private final TwitterSession mSession;
    private final Configuration mConfiguration;
    private TwDialogListener mListener;
    /**
     * Written by authorize's worker thread and read by getAccessToken, so the exchange depends on
     * authorize having run first on this handler.
     */
    private RequestToken mRequestToken;

    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    public Twitter_Handler(Activity activity, String consumerKey, String consumerSecret) {
        mActivity = activity;
        mSession = new TwitterSession(activity);

        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(consumerKey);
        configurationBuilder.setOAuthConsumerSecret(consumerSecret);
        mConfiguration = configurationBuilder.build();

        twitterObj = new TwitterFactory(mConfiguration).getInstance();

        AccessToken accessToken = mSession.getAccessToken();
        if (accessToken != null) {
            twitterObj.setOAuthAccessToken(accessToken);
        }
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        // Reads the preferences on each call, so it turns false right after resetAccessToken.
        return mSession.getAccessToken() != null;
    }

    public void resetAccessToken() {
        mSession.resetAccessToken();
        // A new client is made because the old one still holds the token in memory.
        twitterObj = new TwitterFactory(mConfiguration).getInstance();
    }

    public void authorize() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Network call, hence the worker thread. The callback URL sent here is where
                    // Twitter redirects after login.
                    mRequestToken = twitterObj.getOAuthRequestToken(CALLBACK_URL);
                    final String authenticationUrl = mRequestToken.getAuthenticationURL();

                    // The dialog and WebView are built on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginDialog(authenticationUrl);
                        }
                    });
                } catch (Exception e) {
                    // If the request token fails, no dialog opens and only onError is called.
                    notifyError(e);
                }
            }
        }.start();
    }

    private void showLoginDialog(String authenticationUrl) {
        final Dialog dialog = new Dialog(mActivity);
        WebView webView = new WebView(mActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Prefix match, so the callback is caught whatever query string follows. Every
                // other URL returns false and loads normally in the WebView.
                if (url.startsWith(CALLBACK_URL)) {
                    dialog.dismiss();
                    // A missing oauth_verifier gives null here, and the exchange is still
                    // attempted with it.
                    getAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
                    return true;
                }
                return false;
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        // Loading starts only after the WebView is in the shown dialog.
        webView.loadUrl(authenticationUrl);
    }

    private void getAccessToken(final String verifier) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final AccessToken accessToken = twitterObj.getOAuthAccessToken(mRequestToken, verifier);
                    // Saved before the listener hears of it, so hasAccessToken is already true
                    // inside onComplete.
                    mSession.storeAccessToken(accessToken, accessToken.getScreenName());

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no listener set, the token is still stored; only the callback
                            // is skipped.
                            if (mListener != null) {
                                mListener.onComplete(accessToken.getScreenName());
                            }
                        }
                    });
                } catch (Exception e) {
                    notifyError(e);
                }
            }
        }.start();
    }

    private void notifyError(final Exception e) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    // Only the message is passed on, and it can be null.
                    mListener.onError(e.getMessage());
                }
            }
        });
    }
}
