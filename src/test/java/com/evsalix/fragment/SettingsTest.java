/*
 * Exercises the settings screen against the local server: the newsletter toggle, linking and
 * unlinking Facebook and Twitter, the refusal to unlink the account used to log in, and the
 * password and terms rows. Facebook's login is answered by passing a result straight into the
 * settings activity. Twitter is faked by using reflection to write a RequestToken and a dynamic
 * proxy of Twitter into the owner class's static fields, then resolving the OAuth callback link.
 * Server state is read back as JSON through userByEmail and compared with the session's User.
 * After each test the Twitter request-token URL property is cleared.
 */
package com.evsalix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ToggleButton;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ChangePasswordActivity_;
import com.evsalix.activity.MainActivity;
import com.evsalix.activity.MainActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.User;
import com.evsalix.profile.Steps;
import com.evsalix.record.Recording;
import com.evsalix.stubserver.StubServer;
import com.facebook.FacebookAnswer;
import com.facebook.LoginActivity;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Job 5 of issue 7: settings. Facebook and Twitter can't be reached: linking runs from their SDKs'
 * answer on, as their logins do (login/SocialLoginTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        // Clearing the property keeps the unreachable request-token address from carrying over
        // into later tests.
        System.clearProperty("twitter4j.oauth.requestTokenURL");
        server.stop();
    }

    @Test
    public void newsletterAndLinkedAccountsAreSavedAndKeptInTheSession() throws Exception {
        Activity profile = Steps.menu(AppStart.signIn("anna@example.com", "anna1234"), R.id.profile_button);
        Activity settings = settings(profile);
        // The newsletter starts switched on for this user.
        assertTrue(checked(settings, R.id.edit_profile_newsletter_toggle));

        AppStart.tap(settings, R.id.edit_profile_newsletter_toggle);
        // The wait reads settings.newsletter from the server's copy of the user, not from the
        // screen.
        AppStart.waitFor("the newsletter off on the server", new AppStart.Condition() {
            public boolean holds() {
                return !anna().getAsJsonObject("settings").get("newsletter").getAsBoolean();
            }
        });

        // Facebook's login cancelled, then Twitter out of reach: the row says it is not linked.
        AppStart.tap(settings, R.id.facebook_connection);
        // The first Facebook attempt is answered with RESULT_CANCELED and no data, which must
        // produce the failure alert.
        Intent cancelled = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertEquals("Non è stato possibile collegare l'account.", AppStart.alert());
        AppStart.ok();
        // twitter4j reads its configuration from system properties, so this points the
        // request-token step at an address that gives no answer and the link attempt fails.
        System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:1/oauth/request_token");
        AppStart.tap(settings, R.id.twitter_connection);
        assertEquals("Non è stato possibile collegare l'account.", AppStart.alert());
        AppStart.ok();
        assertFalse(checked(settings, R.id.twitter_connection));

        // Facebook: its login screen answers with a token.
        AppStart.tap(settings, R.id.facebook_connection);
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // FacebookAnswer.tokenResult builds the result data for the login intent carrying the
        // given token, as the SDK's login screen would.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, FacebookAnswer.tokenResult(login.intent, "fb-token-anna"));
        waitChecked(settings, R.id.facebook_connection, true);
        assertEquals("Account collegato.", AppStart.alert());
        AppStart.ok();

        // Twitter: the row asked for a request token and opened the browser, which calls the app
        // back; Twitter's access-token step answers as it would.
        CountDownLatch network = new CountDownLatch(1);
        twitterAnswers(SettingsFragment.class, "verifier", new AccessToken("tw-token-anna", "tw-secret-anna"), network);
        Activity linked = Steps.resolve(new Intent(Intent.ACTION_VIEW,
                Uri.parse("evsalix://t4joauthProfile?oauth_token=request-token&oauth_verifier=verifier")));
        // Releasing the latch lets the blocked getOAuthAccessToken call return the access token.
        network.countDown();
        waitChecked(linked, R.id.twitter_connection, true);
        assertEquals("Account collegato.", AppStart.alert());
        AppStart.ok();
        assertTrue(checked(linked, R.id.facebook_connection));

        AppStart.tap(linked, R.id.facebook_connection);
        assertEquals("Vuoi scollegare il tuo account Facebook?", AppStart.alert());
        AppStart.ok();
        waitChecked(linked, R.id.facebook_connection, false);
        assertEquals("Account scollegato.", AppStart.alert());
        AppStart.ok();
        // After the Facebook unlink, twitter must be the only key left in the user's identities.
        assertEquals("[twitter]", anna().getAsJsonObject("identities").keySet().toString());

        // The session's User must agree with the server: an empty fbUid, twUid equal to the
        // server's Twitter uid, and newsletter FALSE.
        User user = SessionManager_.getInstance_(settings).getUser();
        assertEquals("", user.fbUid);
        assertEquals(anna().getAsJsonObject("identities").getAsJsonObject("twitter").get("uid").getAsString(), user.twUid);
        assertEquals(Boolean.FALSE, user.settings.get("newsletter"));

        // Reopening settings from the profile checks that the saved state is shown again, not just
        // kept from the last screen.
        Activity again = settings(profile);
        assertFalse(checked(again, R.id.edit_profile_newsletter_toggle));
        assertFalse(checked(again, R.id.facebook_connection));
        assertTrue(checked(again, R.id.twitter_connection));
    }

    @Test
    public void theAccountLoggedInWithCannotBeUnlinked() throws Exception {
        // Twitter's login from the SDK's answer on: the strategy its button set, then the callback.
        SessionManager_.getInstance_(RuntimeEnvironment.getApplication()).setStrategy("twitter");
        // A latch count of zero makes await return at once, so the access token is answered
        // without waiting.
        twitterAnswers(MainActivity.class, "verifier", new AccessToken("tw-token-giulia", "tw-secret-giulia"), new CountDownLatch(0));
        AppStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse("evsalix://t4joauth?oauth_token=request-token&oauth_verifier=verifier"),
                RuntimeEnvironment.getApplication(), MainActivity_.class));
        Activity settings = settings(Steps.menu(AppStart.next(), R.id.profile_button));
        assertTrue(checked(settings, R.id.twitter_connection));

        AppStart.tap(settings, R.id.twitter_connection);
        // The unlink is refused with an alert; the row stays checked and the server still holds
        // the Twitter identity.
        assertEquals("Non puoi scollegare l'account con cui hai effettuato l'accesso.", AppStart.alert());
        assertTrue(checked(settings, R.id.twitter_connection));
        assertTrue(server.getApi().userByEmail("giulia@example.com").getAsJsonObject("identities").has("twitter"));
    }

    @Test
    public void changePasswordAndTermsOpen() {
        Activity settings = settings(Steps.menu(AppStart.signIn("anna@example.com", "anna1234"), R.id.profile_button));

        AppStart.tap(settings, R.id.edit_profile_change_password_layout);
        Activity password = AppStart.next();
        assertEquals(ChangePasswordActivity_.class, password.getClass());
        // The password screen is opened with skipToken set to true.
        assertTrue(password.getIntent().getBooleanExtra("skipToken", false));

        // Online, and with the network down, where the page's probe fails: the page is loaded.
        for (boolean online : new boolean[] {true, false}) {
            // On the second pass the server is stopped, yet the terms page must still be loaded
            // into the WebView.
            if (!online) {
                server.stop();
            }
            AppStart.tap(settings, R.id.edit_profile_termsandconditions_layout);
            Activity terms = AppStart.next();
            final WebView web = find(terms.getWindow().getDecorView(), WebView.class);
            AppStart.waitFor("the terms page", new AppStart.Condition() {
                public boolean holds() {
                    return (server.getBaseUrl() + "/en/terms_publication").equals(shadowOf(web).getLastLoadedUrl());
                }
            });
        }
    }

    @Test
    public void leavingWhileAnUnlinkIsAnsweredKeepsTheApp() {
        Activity settings = settings(Steps.menu(AppStart.signIn("marco@example.com", "marco1234"), R.id.profile_button));
        // The stand-in serves one request at a time under its lock: holding it keeps the unlink
        // waiting while Back closes the screen.
        synchronized (server) {
            AppStart.tap(settings, R.id.facebook_connection);
            AppStart.alert();
            AppStart.ok();
            Recording.close(settings);
        }
        AppStart.waitFor("the unlink on the server", new AppStart.Condition() {
            public boolean holds() {
                return !server.getApi().userByEmail("marco@example.com").getAsJsonObject("identities").has("facebook");
            }
        });
        // After settle the session must have dropped fbUid, even though the settings screen was
        // already closed.
        AppStart.settle();
        assertEquals("", SessionManager_.getInstance_(settings).getUser().fbUid);
    }

    /**
     * Twitter as a tap on its button left it (a request token asked for), answering the
     * access-token step once the network lets it through.
     */
    private static void twitterAnswers(Class<?> owner, final String verifier, final AccessToken answer,
            final CountDownLatch network) throws Exception {
        set(owner, "requestToken", new RequestToken("request-token", "request-secret"));
        set(owner, "twitter", Proxy.newProxyInstance(Twitter.class.getClassLoader(), new Class<?>[] {Twitter.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws InterruptedException {
                        // The proxy answers only getOAuthAccessToken called with two arguments
                        // whose second is the expected verifier; any other call throws
                        // UnsupportedOperationException naming the method.
                        if (method.getName().equals("getOAuthAccessToken") && args.length == 2 && verifier.equals(args[1])) {
                            // Blocks the calling thread until the test releases the latch.
                            network.await();
                            return answer;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }

    /**
     * Passing null as the receiver writes a static field; setAccessible lets private fields be
     * written, and a missing field name throws NoSuchFieldException.
     */
    private static void set(Class<?> owner, String staticField, Object value) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Fetches fresh JSON on every call, so waits and assertions see the server's current state.
     */
    private JsonObject anna() {
        return server.getApi().userByEmail("anna@example.com");
    }

    /**
     * Waits until the profile shows the session user's name before tapping settings, so the tap is
     * not made on a profile that is still loading.
     */
    private static Activity settings(Activity profile) {
        Steps.waitText(profile, R.id.profile_username, SessionManager_.getInstance_(profile).getUser().getName());
        AppStart.tap(profile, R.id.profile_settings);
        return AppStart.next();
    }

    private static void waitChecked(final Activity activity, final int id, final boolean checked) {
        AppStart.waitFor("the check mark", new AppStart.Condition() {
            public boolean holds() {
                // Polls until the check state of the row equals the expected value.
                return checked(activity, id) == checked;
            }
        });
    }

    private static boolean checked(Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        // Any view that is not a ToggleButton is cast to CheckedTextView, so an id of another type
        // throws ClassCastException.
        return view instanceof ToggleButton ? ((ToggleButton) view).isChecked() : ((CheckedTextView) view).isChecked();
    }

    /**
     * Depth-first search from the given view, checking each view before its children; it returns
     * the first match or null when none exists.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
