package com.evsalix.fragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ToggleButton;

import com.evsalix.AppStart;
import com.evsalix.Const;
import com.evsalix.R;
import com.evsalix.activity.ChangePasswordActivity_;
import com.evsalix.activity.MainActivity;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.User;
import com.evsalix.profile.Steps;
import com.evsalix.stubserver.StubServer;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5 of issue 7: settings. Facebook and Twitter can't be reached: linking runs from their SDKs'
 * answer (the token the fragment is handed) on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
        // Const reads evsalix.host once, when first loaded (before this test's stand-in started).
        Const.TERMS_LINK_PUBLICATION = server.getBaseUrl() + "/%s/terms_publication";
    }

    @After
    public void stop() {
        Steps.stop(server);
    }

    @Test
    public void newsletterAndLinkedAccountsAreSavedAndKeptInTheSession() {
        Activity profile = Steps.menu(AppStart.signIn("anna@example.com", "anna1234"), R.id.profile_button);
        Activity settings = settings(profile);
        assertTrue(checked(settings, R.id.edit_profile_newsletter_toggle));

        AppStart.tap(settings, R.id.edit_profile_newsletter_toggle);
        AppStart.waitFor("the newsletter off on the server", new AppStart.Condition() {
            public boolean holds() {
                return !anna().getAsJsonObject("settings").get("newsletter").getAsBoolean();
            }
        });

        SettingsFragment fragment = fragment(settings);
        fragment.addIdentityToEvsalix("facebook", "fb-token-anna", null);
        assertEquals("Account collegato.", Steps.answerAlert(BUTTON_POSITIVE));
        fragment.addIdentityToEvsalix("twitter", "tw-token-anna", "tw-secret-anna");
        assertEquals("Account collegato.", Steps.answerAlert(BUTTON_POSITIVE));
        assertTrue(checked(settings, R.id.facebook_connection));
        assertTrue(checked(settings, R.id.twitter_connection));

        AppStart.tap(settings, R.id.facebook_connection);
        assertEquals("Vuoi scollegare il tuo account Facebook?", Steps.answerAlert(BUTTON_POSITIVE));
        assertEquals("Account scollegato.", Steps.answerAlert(BUTTON_POSITIVE));
        assertFalse(checked(settings, R.id.facebook_connection));
        assertEquals("[\"twitter\"]", anna().getAsJsonObject("identities").keySet().toString().replace("[", "[\"").replace("]", "\"]"));

        User user = SessionManager_.getInstance_(settings).getUser();
        assertEquals("", user.fbUid);
        assertEquals(anna().getAsJsonObject("identities").getAsJsonObject("twitter").get("uid").getAsString(), user.twUid);
        assertEquals(Boolean.FALSE, user.settings.get("newsletter"));

        Activity again = settings(profile);
        assertFalse(checked(again, R.id.edit_profile_newsletter_toggle));
        assertFalse(checked(again, R.id.facebook_connection));
        assertTrue(checked(again, R.id.twitter_connection));
    }

    @Test
    public void theAccountLoggedInWithCannotBeUnlinked() throws Exception {
        Activity main = AppStart.launch();
        // Twitter's login from the SDK's answer on: the strategy its button sets, then the access token.
        SessionManager_.getInstance_(main).setStrategy("twitter");
        Method authenticate = MainActivity.class.getDeclaredMethod("authenticateOnEvsalix", String.class, String.class, String.class);
        authenticate.setAccessible(true);
        authenticate.invoke(main, "twitter", "tw-token-giulia", "tw-secret-giulia");
        Activity settings = settings(Steps.menu(AppStart.next(), R.id.profile_button));
        assertTrue(checked(settings, R.id.twitter_connection));

        AppStart.tap(settings, R.id.twitter_connection);
        assertEquals("Non puoi scollegare l'account con cui hai effettuato l'accesso.", Steps.answerAlert(BUTTON_POSITIVE));
        assertTrue(checked(settings, R.id.twitter_connection));
        assertTrue(server.getApi().userByEmail("giulia@example.com").getAsJsonObject("identities").has("twitter"));
    }

    @Test
    public void changePasswordAndTermsOpen() {
        Activity settings = settings(Steps.menu(AppStart.signIn("anna@example.com", "anna1234"), R.id.profile_button));

        AppStart.tap(settings, R.id.edit_profile_change_password_layout);
        Activity password = AppStart.next();
        assertEquals(ChangePasswordActivity_.class, password.getClass());
        assertTrue(password.getIntent().getBooleanExtra("skipToken", false));

        AppStart.tap(settings, R.id.edit_profile_termsandconditions_layout);
        Activity terms = AppStart.next();
        final WebView web = find(terms.getWindow().getDecorView(), WebView.class);
        AppStart.waitFor("the terms page", new AppStart.Condition() {
            public boolean holds() {
                return (server.getBaseUrl() + "/en/terms_publication").equals(shadowOf(web).getLastLoadedUrl());
            }
        });
    }

    private JsonObject anna() {
        return server.getApi().userByEmail("anna@example.com");
    }

    private static Activity settings(Activity profile) {
        Steps.waitText(profile, R.id.profile_username, SessionManager_.getInstance_(profile).getUser().getName());
        AppStart.tap(profile, R.id.profile_settings);
        return AppStart.next();
    }

    private static SettingsFragment fragment(Activity settings) {
        for (Fragment f : ((FragmentActivity) settings).getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }
        throw new AssertionError("no settings fragment");
    }

    private static boolean checked(Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        return view instanceof ToggleButton ? ((ToggleButton) view).isChecked() : ((CheckedTextView) view).isChecked();
    }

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
