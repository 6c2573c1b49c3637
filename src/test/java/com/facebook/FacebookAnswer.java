/*
 * Builds the result that the Facebook SDK's LoginActivity would return. It reads the
 * AuthorizationRequest the login intent carries under "request" and makes a web-view access token
 * with that request's permissions. It then wraps a token result for both under
 * LoginActivity.RESULT_KEY.
 */
package com.facebook;

import android.content.Intent;

/**
 * Test stand-in of the answer of Facebook's sign-in (its LoginActivity), which can't be had here:
 * the result intent that LoginActivity gives back for the request it was started with, carrying
 * an access token.
 */
public class FacebookAnswer {

    public static Intent tokenResult(Intent loginIntent, String token) {
        AuthorizationClient.AuthorizationRequest request =
                (AuthorizationClient.AuthorizationRequest) loginIntent.getSerializableExtra("request");
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.WEB_VIEW, request.getPermissions());
        return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createTokenResult(request, accessToken));
    }
}
