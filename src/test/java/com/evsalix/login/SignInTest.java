/*
 * Signs in through the email form against a fresh StubServer per test. The tests check the session
 * that results, the refusals that keep the user out, and a sign-in whose answer arrives after the
 * form was closed. The last test holds the server's own lock to delay the answer, because the
 * server handles each request under that lock.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.record.Recording;
import com.evsalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: sign-in with email from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theRightPasswordEntersTheApp() {
        // signIn returns the screen reached after signing in, which must be the channels screen.
        Activity channel = AppStart.signIn("anna@example.com", "anna1234");

        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        SessionManager_ session = SessionManager_.getInstance_(channel);
        // The session keeps the server's user id, the native strategy, and an auth header built
        // from the password that was typed.
        assertEquals("5a0000000000000000000001", session.getUser().getId());
        assertEquals("native", session.getStrategy());
        assertEquals("login=anna1234", session.getAuthStrategyHeader());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheServersRefusalAndStaysOnTheForm() {
        Activity main = AppStart.launch();
        AppStart.tap(main, R.id.login_play_btn);
        final Activity signIn = AppStart.next();

        // A wrong password and an empty one get the same literal message, so the empty field is
        // not refused separately by the form.
        for (String[] form : new String[][] {{"anna@example.com", "wrong"}, {"anna@example.com", ""}}) {
            AppStart.type(signIn, R.id.signin_email, form[0]);
            AppStart.type(signIn, R.id.signin_password, form[1]);
            AppStart.tap(signIn, R.id.sign_in_button);
            assertEquals("Email o password non validi", AppStart.alert());
            AppStart.ok();
        }
        // After both refusals no session exists and no activity has been started.
        assertFalse(SessionManager_.getInstance_(signIn).isLoggedIn());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void leavingTheFormWhileTheServerAnswersKeepsTheApp() {
        Activity main = AppStart.launch();
        AppStart.tap(main, R.id.login_play_btn);
        final Activity signIn = AppStart.next();
        AppStart.type(signIn, R.id.signin_email, "anna@example.com");
        AppStart.type(signIn, R.id.signin_password, "anna1234");
        // The stand-in serves one request at a time under its lock: holding it keeps the sign-in
        // waiting while Back closes the form.
        synchronized (server) {
            AppStart.tap(signIn, R.id.sign_in_button);
            Recording.close(signIn);
        }
        // Once the lock is released, the delayed answer still signs the user in although the form
        // is closed; settle() then runs the remaining work on the closed form.
        AppStart.waitFor("the sign-in answered", new AppStart.Condition() {
            public boolean holds() {
                return SessionManager_.getInstance_(signIn).isLoggedIn();
            }
        });
        AppStart.settle();
    }
}
