/*
 * Shared steps for the profile tests on top of AppStart. They cover opening links and implicit
 * intents through real intent resolution, picking options menu items, reading and waiting for
 * text, and taking the next started intent. Each wait hands AppStart.waitFor a condition to hold.
 */
package com.evsalix.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.evsalix.AppStart;

import org.robolectric.RuntimeEnvironment;

/** Steps of the profile-area tests, on top of AppStart. */
public class Steps {

    /** The link the app builds for a profile (MainActivity.parseUri's form). */
    public static String profileLink(String userId) {
        return "http://www.photoapp.example/app/type/profile/u/" + userId;
    }

    /** Opens a link as Android does (the activity whose intent filter takes it), then the next screen. */
    public static Activity openLink(String url) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens an implicit intent as Android does, then the next screen. */
    public static Activity open(Intent view) {
        // Resolving first and then calling AppStart.next returns the screen that was just created.
        resolve(view);
        return AppStart.next();
    }

    /** Creates the activity whose intent filter takes the implicit intent. */
    public static Activity resolve(Intent view) {
        // The package manager picks the activity by the manifest's intent filters. If no filter
        // takes the intent, target is null and the next line throws a NullPointerException.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // setClassName makes the intent explicit, so AppStart.open creates exactly that class.
        return AppStart.open(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
    }

    /** Picks the options menu item, then returns the screen it opens. */
    public static Activity menu(Activity activity, int itemId) {
        // Robolectric's shadow clicks the item as if chosen from the options menu.
        shadowOf(activity).clickMenuItem(itemId);
        return AppStart.next();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void waitText(final Activity activity, final int id, final String text) {
        // The quoted text names this wait.
        AppStart.waitFor("\"" + text + "\"", new AppStart.Condition() {
            public boolean holds() {
                return text.equals(text(activity, id));
            }
        });
    }

    /** The next screen the app starts, not created. */
    public static Intent started() {
        // The one-element array lets the anonymous condition hand back the intent it took. Each
        // check removes an intent from the application's record, so the intent found is consumed
        // and the next call gets the one after.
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
