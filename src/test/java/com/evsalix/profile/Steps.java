package com.evsalix.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.evsalix.AppStart;
import com.evsalix.model.SessionManager_;
import com.evsalix.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of the profile-area tests, on top of AppStart. */
public class Steps {

    /**
     * Stops the stand-in and ends the session: SessionManager_ is a singleton that outlives each
     * test's application, so a session left open would carry into the next test.
     */
    public static void stop(StubServer server) {
        server.stop();
        SessionManager_ session = SessionManager_.getInstance_(RuntimeEnvironment.getApplication());
        session.logout();
        session.setIsLoggedIn(false);
    }

    /** The link the app builds for a profile (MainActivity.parseUri's form). */
    public static String profileLink(String userId) {
        return "http://www.photoapp.example/app/type/profile/u/" + userId;
    }

    /** Opens a link as Android does: the activity whose intent filter takes it, then the next screen. */
    public static Activity openLink(String url) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens an implicit intent as Android does: the activity whose intent filter takes it, then the next screen. */
    public static Activity open(Intent view) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        AppStart.open(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        return AppStart.next();
    }

    /** Picks the options menu item, then returns the screen it opens. */
    public static Activity menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return AppStart.next();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void waitText(final Activity activity, final int id, final String text) {
        AppStart.waitFor("\"" + text + "\"", new AppStart.Condition() {
            public boolean holds() {
                return text.equals(text(activity, id));
            }
        });
    }

    /** Waits for an alert, returns its message and closes it with the given button. */
    public static String answerAlert(int button) {
        AppStart.waitFor("an alert", new AppStart.Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return message;
    }

    /** The next screen the app starts, not created. */
    public static Intent started() {
        final Intent[] started = new Intent[1];
        AppStart.waitFor("a started screen", new AppStart.Condition() {
            public boolean holds() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
