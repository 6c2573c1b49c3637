/*
 * Drives the password flows through the app's screens against a StubServer that is started before
 * each test and stopped after it. The flows are the reminder form reached from the main screen
 * through sign-in, the reset link sent as a view intent to the main activity, and the
 * change-of-password screen reached from a settings link. Each test types into fields, taps a
 * button and must dismiss every alert before the next step. It then checks the screen that
 * follows, a later sign-in, or the password the server holds.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ChangePasswordActivity_;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.activity.MainActivity_;
import com.evsalix.activity.SettingsActivity_;
import com.evsalix.rest.RestClientProxy_;
import com.evsalix.stubserver.StubServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the forgotten password (reminder, emailed link) and the change of password from Settings. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Prefix of the app's deep links; link() appends a path such as "settings" or
     * "forgotpassword/token/" plus a token.
     */
    private static final String LINKS = "evsalix://www.photoapp.example/app/type/";

    /**
     * Created by serve() before each test and stopped by stop() after, so no test sees another's
     * server state.
     */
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
     * Goes from the launched main screen through the sign-in screen's forgot-password button and
     * returns the reminder form; each tap is followed by next() to get hold of the screen it
     * opened.
     */
    private static Activity reminderForm() {
        Activity main = AppStart.launch();
        AppStart.tap(main, R.id.login_play_btn);
        Activity signIn = AppStart.next();
        AppStart.tap(signIn, R.id.forgot_password_button);
        return AppStart.next();
    }

    /**
     * The link is sent as an explicit view intent to the main activity, which routes it; callers
     * read the screen it leads to with next() or settle().
     */
    private static Activity link(String path) {
        return AppStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS + path), RuntimeEnvironment.getApplication(),
                MainActivity_.class));
    }

    @Test
    public void theReminderRefusesAnEmptyOrUnknownEmail() {
        Activity form = reminderForm();
        // OK with the email field still empty must be refused with the app's own missing-email
        // resource message.
        AppStart.tap(form, R.id.forgot_button_ok);
        assertEquals(form.getString(R.string.forgot_password_error_email_missing), AppStart.alert());
        AppStart.ok();
        // An unknown address gets a different refusal, compared as a literal text rather than a
        // resource string.
        AppStart.type(form, R.id.forgot_email_field, "nessuno@example.com");
        AppStart.tap(form, R.id.forgot_button_ok);
        assertEquals("Nessun utente con questa email", AppStart.alert());
    }

    @Test
    public void theEmailedLinkSetsANewPasswordThatSignsIn() {
        Activity form = reminderForm();
        AppStart.type(form, R.id.forgot_email_field, "anna@example.com");
        AppStart.tap(form, R.id.forgot_button_ok);
        assertEquals(form.getString(R.string.forgot_password_message_operation_completed), AppStart.alert());
        AppStart.ok();
        // After the reminder is accepted and its alert dismissed, the flow returns to the main
        // activity.
        assertEquals(MainActivity_.class, AppStart.next().getClass());

        // The reset token is read from the server for this account in place of the emailed link,
        // so the reminder must have been sent first.
        link("forgotpassword/token/" + server.getApi().resetTokenFor("anna@example.com"));
        final Activity change = AppStart.next();
        assertEquals(ChangePasswordActivity_.class, change.getClass());
        // The account's name appears on the change screen only after the token is resolved, so the
        // test polls for it instead of asserting at once.
        AppStart.waitFor("the name the token belongs to", new AppStart.Condition() {
            public boolean holds() {
                return "Anna".equals(((TextView) change.findViewById(R.id.profile_name)).getText().toString());
            }
        });
        AppStart.type(change, R.id.new_password, "nuova1234");
        AppStart.type(change, R.id.confirm_password, "nuova1234");
        AppStart.tap(change, R.id.change_password);
        assertEquals(change.getString(R.string.change_password_message_change_completed), AppStart.alert());
        AppStart.ok();
        assertEquals(MainActivity_.class, AppStart.next().getClass());

        // Reaching the channels screen with the new password shows the server kept the change.
        assertEquals(ChannelsStoriesActivity_.class, AppStart.signIn("anna@example.com", "nuova1234").getClass());
    }

    @Test
    public void theEmailedLinkOpenedWhileSignedInOpensTheChangeOfPasswordAlone() {
        // Here the user is already signed in and the reminder is sent straight through the REST
        // client, not through the form, so no reminder screens are opened.
        AppStart.signIn("anna@example.com", "anna1234");
        HashMap<String, String> reminder = new HashMap<String, String>();
        reminder.put("email_address", "anna@example.com");
        RestClientProxy_.getInstance_(RuntimeEnvironment.getApplication()).getClient().forgotPassword(reminder);

        link("forgotpassword/token/" + server.getApi().resetTokenFor("anna@example.com"));
        // After the link is handled, the next started screen must be the change of password, not
        // the channels screen of the signed-in user.
        AppStart.settle();
        assertEquals(ChangePasswordActivity_.class, AppStart.next().getClass());
    }

    @Test
    public void changingThePasswordFromSettingsChecksTheCurrentOne() {
        AppStart.signIn("anna@example.com", "anna1234");
        // While signed in, the settings screen is reached through its deep link.
        link("settings");
        Activity settings = AppStart.next();
        assertEquals(SettingsActivity_.class, settings.getClass());
        AppStart.tap(settings, R.id.edit_profile_change_password_layout);
        Activity change = AppStart.next();

        // The new password and its confirmation differ, so the app refuses with its not-matching
        // message before anything else.
        AppStart.type(change, R.id.new_password, "nuova1234");
        AppStart.type(change, R.id.confirm_password, "altra1234");
        AppStart.tap(change, R.id.change_password);
        assertEquals(change.getString(R.string.change_password_error_password_not_matching), AppStart.alert());
        AppStart.ok();

        // With the confirmation now matching, a wrong current password is refused with a literal
        // message; the new-password field keeps its earlier text.
        AppStart.type(change, R.id.current_password, "sbagliata");
        AppStart.type(change, R.id.confirm_password, "nuova1234");
        AppStart.tap(change, R.id.change_password);
        assertEquals("La password attuale non è corretta", AppStart.alert());
        AppStart.ok();

        // Only the right current password completes the change, finishes the screen and updates
        // the password the server stores.
        AppStart.type(change, R.id.current_password, "anna1234");
        AppStart.tap(change, R.id.change_password);
        assertEquals(change.getString(R.string.change_password_message_change_completed), AppStart.alert());
        AppStart.ok();
        assertEquals(true, change.isFinishing());
        assertEquals("nuova1234", server.getApi().passwordOf("anna@example.com"));
    }
}
