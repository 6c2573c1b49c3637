/*
 * Exercises the Facebook and Twitter sign-ins from the point where each SDK answers, and the
 * completion of a draft account, against a fresh StubServer per test. facebookLogin taps the
 * button and returns a token result to Facebook's login activity. twitterLogin puts into the main
 * activity's static fields what it would hold after the Twitter button: a request token and a
 * proxy client. It then opens the callback link. StoredSessionTest reuses both helpers.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.activity.MainActivity;
import com.evsalix.activity.MainActivity_;
import com.evsalix.activity.SignUpActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.stubserver.StubServer;
import com.facebook.FacebookAnswer;
import com.facebook.LoginActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** Job 7: Facebook and Twitter logins, from their SDK's answer on; job 2: a draft account completes its data. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The Facebook button, then Facebook's answer with the token; returns the next screen. */
    static Activity facebookLogin(String token) {
        Activity main = AppStart.launch();
        AppStart.tap(main, R.id.login_facebook_btn);
        // The tap starts Facebook's login activity for a result; its intent is kept so the answer
        // can be returned to that same request.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The token is returned as RESULT_OK on the same intent, as the login activity would
        // return it.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, FacebookAnswer.tokenResult(login, token));
        return AppStart.next();
    }

    /**
     * The user tapped the Twitter button (strategy "twitter", request token asked) and approved in
     * the browser, which calls the app back; Twitter's access-token step is handed in as it would
     * answer. Returns the next screen.
     */
    static Activity twitterLogin(final String token, final String secret) throws Exception {
        // The session's strategy must be twitter before the callback arrives.
        SessionManager_.getInstance_(RuntimeEnvironment.getApplication()).setStrategy("twitter");
        set("requestToken", new RequestToken("request-token", "request-secret"));
        set("twitter", Proxy.newProxyInstance(Twitter.class.getClassLoader(), new Class<?>[] {Twitter.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getOAuthAccessToken") && args.length == 2
                                && "verifier".equals(args[1])) {
                            return new AccessToken(token, secret);
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                }));
        // The callback carries the same request token and the verifier the proxy checks.
        AppStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse("evsalix://t4joauth?oauth_token=request-token&oauth_verifier=verifier"),
                RuntimeEnvironment.getApplication(), MainActivity_.class));
        return AppStart.next();
    }

    /**
     * Writes a private static field of MainActivity by reflection; the null receiver works because
     * the field is static.
     */
    private static void set(String staticField, Object value) throws Exception {
        Field field = MainActivity.class.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void aNewFacebookAccountIsADraftThatCompletesItsDataThenEntersTheApp() {
        // An unknown Facebook token leads to a draft account, so the sign-up form opens with
        // completeData set instead of the channels screen.
        Activity form = facebookLogin("fb-token-new");
        assertEquals(SignUpActivity_.class, form.getClass());
        assertTrue(form.getIntent().getBooleanExtra("completeData", false));

        // Completing the form uses the ordinary sign-up helper; the main activity that follows is
        // skipped to reach the channels screen.
        SignUpTest.signUp(form, "Nuovo", "new@example.com", "segreto99", 30);
        AppStart.next();
        Activity channel = AppStart.next();
        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        // The account turns active and the session keeps the facebook strategy.
        assertEquals("active", SessionManager_.getInstance_(channel).getUser().getState());
        assertEquals("facebook", SessionManager_.getInstance_(channel).getStrategy());
    }

    @Test
    public void aTwitterCallbackWithAVerifierSignsInAKnownAccount() throws Exception {
        Activity channel = twitterLogin("tw-token-marco", "tw-secret-marco");
        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        SessionManager_ session = SessionManager_.getInstance_(channel);
        // The server matches the access token to an existing account, and the session keeps the
        // token secret as well.
        assertEquals("5a0000000000000000000002", session.getUser().getId());
        assertEquals("tw-secret-marco", session.getTokenSecret());
    }

    @Test
    public void aTwitterCallbackToAnAppThatAndroidEndedMeanwhileFailsBackToTheLogin() throws Exception {
        // The new process has neither the request token nor the Twitter client.
        set("requestToken", null);
        set("twitter", null);
        // The strategy is still set, so the callback is taken as a Twitter login although the
        // fields it needs are null.
        SessionManager_.getInstance_(RuntimeEnvironment.getApplication()).setStrategy("twitter");
        Activity main = AppStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse("evsalix://t4joauth?oauth_token=request-token&oauth_verifier=verifier"),
                RuntimeEnvironment.getApplication(), MainActivity_.class));
        AppStart.settle();
        // The splash gives way to the login buttons, and the failure is told.
        assertEquals(View.GONE, main.findViewById(R.id.splashImage).getVisibility());
        // The failure toast is compared as a literal text.
        assertEquals("Utente o password errate.", ShadowToast.getTextOfLatestToast());
    }
}
