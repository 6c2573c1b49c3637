/*
 * Signs in, then goes from the profile through settings to the edit screen, whose email and birth
 * date must be prefilled. It changes the name and password, confirms, and waits until the screen
 * is finishing. It then checks the stub server's stored user and password, and the session
 * manager's cached user. This way both the upload and the local update are covered.
 */
package com.evsalix.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.EditProfileActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6 of issue 7: the session user's data edited and saved, then the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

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
    public void editedDataIsSavedAndTheScreenCloses() {
        Activity profile = Steps.menu(AppStart.signIn("anna@example.com", "anna1234"), R.id.profile_button);
        Steps.waitText(profile, R.id.profile_username, "Anna");
        AppStart.tap(profile, R.id.profile_settings);
        // AppStart.next hands over the activity that the previous tap started.
        Activity settings = AppStart.next();
        AppStart.tap(settings, R.id.edit_profile_layout);
        final Activity edit = AppStart.next();
        assertEquals(EditProfileActivity_.class, edit.getClass());
        assertEquals("anna@example.com", Steps.text(edit, R.id.signup_email_field));
        assertEquals("14/3/1990", Steps.text(edit, R.id.signup_birthdate_field));

        AppStart.type(edit, R.id.signup_name_field, "Annina");
        AppStart.type(edit, R.id.signup_password_field, "anna5678");
        AppStart.tap(edit, R.id.signup_confirm_button);
        AppStart.waitFor("the screen to close", new AppStart.Condition() {
            public boolean holds() {
                return edit.isFinishing();
            }
        });

        assertEquals("Annina", server.getApi().userByEmail("anna@example.com").get("name").getAsString());
        assertEquals("anna5678", server.getApi().passwordOf("anna@example.com"));
        // The unchanged birth date is stored as month/day/year: 14/3/1990 on screen becomes
        // 3/14/1990 on the server, so the field's format is converted on save.
        assertEquals("3/14/1990", server.getApi().userByEmail("anna@example.com").get("birthday").getAsString());
        // After the password change, the session's user must carry the new name and the session
        // must stay signed in.
        assertEquals("Annina", SessionManager_.getInstance_(edit).getUser().getName());
        assertTrue(SessionManager_.getInstance_(edit).isLoggedIn());
    }
}
