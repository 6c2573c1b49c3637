/*
 * Signs a user in against the local server and opens the profile from the channel screen's menu
 * item, then taps logout. The app must be back on MainActivity_ with the session logged out and no
 * stored user.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.MainActivity_;
import com.evsalix.activity.ProfileActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: logging out from one's own profile. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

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
    public void loggingOutFromOnesProfileClearsTheSessionAndShowsTheLoginScreen() {
        Activity channel = AppStart.signIn("anna@example.com", "anna1234");
        // clickMenuItem on the shadow fires the options-item callback as a menu tap would.
        shadowOf(channel).clickMenuItem(R.id.profile_button);
        Activity profile = AppStart.next();
        assertEquals(ProfileActivity_.class, profile.getClass());

        AppStart.tap(profile, R.id.profile_logout_button);

        Activity main = AppStart.next();
        assertEquals(MainActivity_.class, main.getClass());
        SessionManager_ session = SessionManager_.getInstance_(main);
        assertFalse(session.isLoggedIn());
        assertNull(session.getUser());
        // The login screen is checked only by the number of entries the helper reads from it.
        assertEquals(4, AppStart.screen(main).size());
    }
}
