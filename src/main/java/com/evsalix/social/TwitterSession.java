/*
 * Stores and reads one Twitter OAuth token pair and a screen name in a private preferences file.
 * resetAccessToken wipes the whole file.
 */
package com.evsalix.social;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token and screen name in SharedPreferences, so that Twitter_Handler
 * can post without asking the user to authorize again.
 */
public class TwitterSession {

    private static final String PREF_NAME = "twitter_session";
    private static final String TOKEN = "access_token";
    private static final String TOKEN_SECRET = "access_token_secret";
    private static final String SCREEN_NAME = "screen_name";

    private final SharedPreferences pref;

    public TwitterSession(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void storeAccessToken(AccessToken accessToken, String screenName) {
        // commit() writes synchronously, so the data is saved before this returns. Twitter_Handler
        // calls it on a worker thread.
        pref.edit()
                .putString(TOKEN, accessToken.getToken())
                .putString(TOKEN_SECRET, accessToken.getTokenSecret())
                .putString(SCREEN_NAME, screenName)
                .commit();
    }

    public void resetAccessToken() {
        // clear() removes every key in the file, the screen name too.
        pref.edit().clear().commit();
    }

    /**
     * Null when no token is stored.
     */
    public AccessToken getAccessToken() {
        String token = pref.getString(TOKEN, null);
        String tokenSecret = pref.getString(TOKEN_SECRET, null);

        // Both halves are required: a token without its secret gives null, the same as no token.
        // The stored screen name is not put into the returned token.
        if (token != null && tokenSecret != null) {
            return new AccessToken(token, tokenSecret);
        }
        return null;
    }
}
