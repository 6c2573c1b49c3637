package com.evsalix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void storedSessionIsReadBackAndLogoutClearsIt() {
        SessionManager_ session = SessionManager_.getInstance_(RuntimeEnvironment.getApplication());
        session.set_context(RuntimeEnvironment.getApplication()); // the singleton outlives an earlier test's application
        session.setUser(new Gson().fromJson(
                "{\"_id\":\"u1\",\"authentication_token\":\"tok\",\"state\":\"active\",\"fb_uid\":\"f9\"}", User.class));
        session.setStrategy("native");
        session.setIsLoggedIn(true);

        // A second manager on the same context reads what the first one stored.
        SessionManager other = new SessionManager();
        other.set_context(RuntimeEnvironment.getApplication());
        User user = other.getUser();
        assertEquals("u1", user.getId());
        assertEquals("tok", user.getAuthenticationToken());
        assertEquals("active", user.getState());
        assertEquals("f9", user.getFbUid());
        assertEquals("native", other.getStrategy());
        assertTrue(other.isLoggedIn());

        session.logout();
        assertNull(other.getUser());
        assertEquals("", other.getStrategy());
        assertFalse(other.isLoggedIn());
    }
}
