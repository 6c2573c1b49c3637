/*
 * Signs in one way, renames the user on the server, starts a new process and launches the app
 * again. The name the session then reports shows whether the start asked the server again. A
 * native session keeps the name from sign-in; Facebook and Twitter sessions pick up the new name.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evsalix.AppStart;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: the start with a stored session. The server renames the user after the login; the
 * session sees the new name only if the start authorizes again.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSessionTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Renames the account on the server after sign-in, then starts a new process and launches; the
     * stored session must go straight to the channels screen, and the session's user name is
     * returned.
     */
    private String nameAfterRestart(String email) {
        server.getApi().userByEmail(email).addProperty("name", "Rinominato");
        AppStart.newProcess();
        Activity main = AppStart.launch();
        Activity channel = AppStart.next();
        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        return SessionManager_.getInstance_(main).getUser().getName();
    }

    @Test
    public void aNativeSessionGoesStraightIn() {
        AppStart.signIn("anna@example.com", "anna1234");
        // The native session is not authorized again at start, so the rename is not seen.
        assertEquals("Anna", nameAfterRestart("anna@example.com"));
    }

    @Test
    public void aFacebookSessionAuthorizesAgain() {
        assertEquals(ChannelsStoriesActivity_.class, SocialLoginTest.facebookLogin("fb-token-marco").getClass());
        assertEquals("Rinominato", nameAfterRestart("marco@example.com"));
    }

    @Test
    public void aTwitterSessionAuthorizesAgain() throws Exception {
        SocialLoginTest.twitterLogin("tw-token-marco", "tw-secret-marco");
        assertEquals("Rinominato", nameAfterRestart("marco@example.com"));
    }
}
