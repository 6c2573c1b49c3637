/*
 * Runs the 16mm build, which is chosen by the evsalix.app system property set before each test and
 * cleared after, and whose sign-in goes through an external account provider served by the local
 * server. The tests cover the token exchange and the silent sign-in on a later start, a wrong
 * password, registration through a WebView page whose answer calls a JavaScript bridge, the page
 * closing when the server is gone, leaving screens while a request is pending, and the password
 * reminder. post replays the page's form submission over HttpURLConnection, and bridge carries out
 * the single bridge call found in the answer.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.activity.MainActivity_;
import com.evsalix.activity.MediasetLoginWebViewActivity_;
import com.evsalix.activity.ProfileActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.profile.Steps;
import com.evsalix.record.Recording;
import com.evsalix.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the 16mm build, which signs in through a Mediaset account. */
@RunWith(RobolectricTestRunner.class)
public class MediasetTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
        // The property is set before any activity launches, so the app starts up as the 16mm
        // build.
        System.setProperty("evsalix.app", "16mm");
    }

    @After
    public void stop() {
        // Clearing the property returns later tests to the default build.
        System.clearProperty("evsalix.app");
        server.stop();
    }

    @Test
    public void emailSignInExchangesTheMediasetTokenAndTheNextStartSignsInSilently() {
        Activity channel = AppStart.signIn("anna@example.com", "anna1234");
        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        SessionManager_ session = SessionManager_.getInstance_(channel);
        assertEquals("5a0000000000000000000001", session.getUser().getId());
        // The token is captured before the restart so it can be compared with the one obtained
        // after.
        String token = session.getMediasetToken();

        // A new process followed by a launch must go straight to the channels screen, and the
        // provider token must have been replaced by a new one.
        AppStart.newProcess();
        AppStart.launch();
        assertEquals(ChannelsStoriesActivity_.class, AppStart.next().getClass());
        assertEquals(false, token.equals(SessionManager_.getInstance_(channel).getMediasetToken()));
    }

    @Test
    public void aWrongPasswordShowsTheLoginFailedMessage() {
        Activity main = AppStart.launch();
        AppStart.tap(main, R.id.login_play_btn);
        Activity signIn = AppStart.next();
        AppStart.type(signIn, R.id.signin_email, "anna@example.com");
        AppStart.type(signIn, R.id.signin_password, "sbagliata");
        AppStart.tap(signIn, R.id.sign_in_button);
        assertEquals(signIn.getString(R.string.sign_in_login_failed_message), AppStart.alert());
    }

    @Test
    public void theRegistrationPagesBridgeLeadsIntoTheAppOnToTheLinkThatOpenedIt() throws Exception {
        // The app is entered through a profile link, so after registration it must continue to
        // that profile.
        Activity main = Steps.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(Steps.profileLink("5a0000000000000000000002"))));
        AppStart.settle();
        AppStart.tap(main, R.id.register_play_btn);
        Activity page = AppStart.next();
        assertEquals(MediasetLoginWebViewActivity_.class, page.getClass());
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        final String url = shadowOf(webView).getLastLoadedUrl();
        // The page's URL carries an empty srvc value and the portal and os parameters.
        assertEquals(server.getBaseUrl() + "/Customer/mediasetConnect/access.jsp?srvc=&portal=newmobile&os=android", url);

        // Submits the credentials as the page's form would; the answer holds the script call
        // handed to the bridge.
        bridge(webView, post(url, "email=anna%40example.com&password=anna1234"));

        // The bridge call must lead to MainActivity_ and then to the linked profile, with the
        // session user being the one who signed in.
        assertEquals(MainActivity_.class, AppStart.next().getClass());
        Activity profile = AppStart.next();
        assertEquals(ProfileActivity_.class, profile.getClass());
        assertEquals("5a0000000000000000000002", profile.getIntent().getStringExtra("userId"));
        assertEquals("5a0000000000000000000001", SessionManager_.getInstance_(profile).getUser().getId());
    }

    @Test
    public void thePageClosesWhenMediasetCannotBeReachedForTheUsersData() throws Exception {
        AppStart.tap(AppStart.launch(), R.id.register_play_btn);
        Activity page = AppStart.next();
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        // The answer is fetched while the server is up; stopping the server afterwards makes the
        // bridge's fetch of the user data fail.
        String answer = post(shadowOf(webView).getLastLoadedUrl(), "email=anna%40example.com&password=anna1234");
        server.stop();
        bridge(webView, answer);
        AppStart.settle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void leavingTheSignInOrTheReminderWhileMediasetAnswersKeepsTheApp() {
        // crashes runs the block and collects what crashed; "[]" means nothing did.
        assertEquals("[]", AppStart.crashes(() -> {
            Activity main = AppStart.launch();
            AppStart.tap(main, R.id.login_play_btn);
            Activity signIn = AppStart.next();
            AppStart.type(signIn, R.id.signin_email, "anna@example.com");
            AppStart.type(signIn, R.id.signin_password, "sbagliata");
            // The stand-in serves one request at a time under its lock: holding it keeps the
            // request waiting while Back closes the screen.
            synchronized (server) {
                AppStart.tap(signIn, R.id.sign_in_button);
                Recording.close(signIn);
            }
            AppStart.settle();

            AppStart.tap(main, R.id.login_play_btn);
            AppStart.tap(AppStart.next(), R.id.forgot_password_button);
            Activity form = AppStart.next();
            AppStart.type(form, R.id.forgot_email_field, "luca@example.com");
            synchronized (server) {
                AppStart.tap(form, R.id.forgot_button_ok);
                Recording.close(form);
            }
            AppStart.settle();
        }).toString());
    }

    @Test
    public void thePasswordReminderGoesThroughMediaset() {
        Activity main = AppStart.launch();
        AppStart.tap(main, R.id.login_play_btn);
        AppStart.tap(AppStart.next(), R.id.forgot_password_button);
        Activity form = AppStart.next();
        // An address the server does not know must give the wrong-email message; a known one must
        // give the completion message.
        AppStart.type(form, R.id.forgot_email_field, "nessuno@example.com");
        AppStart.tap(form, R.id.forgot_button_ok);
        assertEquals(form.getString(R.string.forgot_password_error_email_wrong), AppStart.alert());
        AppStart.ok();
        AppStart.type(form, R.id.forgot_email_field, "luca@example.com");
        AppStart.tap(form, R.id.forgot_button_ok);
        assertEquals(form.getString(R.string.forgot_password_message_operation_completed), AppStart.alert());
    }

    /** What the page's answer does: it hands the session to the bridge, on the WebView's own thread. */
    private static void bridge(WebView webView, String answer) throws Exception {
        // Matches the first name.method('arg') call in the answer: group 1 is the interface name,
        // group 2 the method and group 3 the argument without its quotes; an argument containing a
        // single quote does not match.
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\('([^']*)'\\)").matcher(answer);
        call.find();
        // Looks up the object the page registered under that JavaScript interface name.
        final Object bridge = shadowOf(webView).getJavascriptInterface(call.group(1));
        // getMethod finds only a public method that takes exactly one String.
        final Method method = bridge.getClass().getMethod(call.group(2), String.class);
        method.setAccessible(true);
        final String json = call.group(3);
        // The call runs on a thread of its own, not the main thread, and join waits for it to
        // finish.
        Thread js = new Thread() {
            public void run() {
                try {
                    method.invoke(bridge, json);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        js.start();
        js.join();
    }

    private static String post(String url, String form) throws Exception {
        // setDoOutput makes the request a POST; the whole response body is read byte by byte and
        // decoded as UTF-8, and an error status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }
}
