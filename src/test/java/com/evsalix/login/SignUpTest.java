/*
 * Signs up through the email form against a fresh StubServer per test. The signUp helper fills in
 * the fields, sets the birth date through its date picker and confirms; SocialLoginTest reuses it
 * for a draft account. One test feeds invalid rows and expects a refusal for each with no user
 * created. The other expects the new account to pass through the main activity to the channels
 * screen exactly once.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.activity.MainActivity_;
import com.evsalix.model.SessionManager_;
import com.evsalix.stubserver.StubServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: sign-up with email, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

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
     * Opens the sign-up form from the main screen's register button and returns it.
     */
    private static Activity signUpForm() {
        Activity main = AppStart.launch();
        AppStart.tap(main, R.id.register_play_btn);
        return AppStart.next();
    }

    /** Fills in the form and confirms it; the birth date through its date picker. */
    static void signUp(Activity form, String name, String email, String password, int yearsAgo) {
        AppStart.type(form, R.id.signup_name_field, name);
        AppStart.type(form, R.id.signup_email_field, email);
        AppStart.type(form, R.id.signup_password_field, password);
        AppStart.tap(form, R.id.signup_birthdate_field);
        // The birth date field opens a date picker dialog; the latest dialog shown is taken to be
        // that picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is the first of January, yearsAgo years back, so the age is exactly yearsAgo
        // whatever the current day; 12 therefore always gives an age under 13.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - yearsAgo, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper delivers the picked date to the form before it is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.tap(form, R.id.signup_confirm_button);
    }

    @Test
    public void theFormRefusesAMissingFieldAShortPasswordAndAnAgeUnder13() {
        Activity form = signUpForm();
        // Each row holds name, email, password, years ago and the expected alert; each row breaks
        // one rule while its other fields are valid.
        String[][] cases = {
                {"", "new@example.com", "segreto99", "30", form.getString(R.string.sign_up_error_missing_field,
                        form.getString(R.string.sign_up_prompt_username))},
                {"Nuovo", "new@example.com", "corta", "30", form.getString(R.string.sign_up_error_password_not_valid)},
                {"Nuovo", "new@example.com", "segreto99", "12", form.getString(R.string.sign_up_error_age_not_valid, 13)}};
        for (String[] c : cases) {
            signUp(form, c[0], c[1], c[2], Integer.parseInt(c[3]));
            assertEquals(c[4], AppStart.alert());
            AppStart.ok();
        }
        // None of the refused forms created a user on the server.
        assertNull(server.getApi().userByEmail("new@example.com"));
    }

    @Test
    public void theNewAccountEntersTheApp() {
        signUp(signUpForm(), "Nuovo", "new@example.com", "segreto99", 30);

        // A successful sign-up goes back through the main activity, which then opens the channels
        // screen.
        Activity main = AppStart.next();
        assertEquals(MainActivity_.class, main.getClass());
        Activity channel = AppStart.next();
        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        assertEquals("new@example.com", SessionManager_.getInstance_(channel).getUser().getEmail());
        // The server stores the password as it was typed.
        assertEquals("segreto99", server.getApi().passwordOf("new@example.com"));
        AppStart.settle();
        // After settling no further activity is started, so the app is entered only once.
        assertNull("the app is entered once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
