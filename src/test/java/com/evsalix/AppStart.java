/*
 * A test harness that boots the app under Robolectric against a StubServer and drives it as a user
 * would; the other tests call its static helpers. serve and newProcess reset the process state.
 * launch, next and open create activities from intents, and tap, type, touchRow, alert and ok act
 * on the screen. waitFor and settle pump the main looper so posted and background results land.
 * Most acting helpers end by idling the looper, so callers can check the screen straight after.
 */
package com.evsalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientHeadersRequestInterceptor_;
import com.evsalix.stubserver.StubServer;
import com.facebook.Session;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as the host: the API stand-in runs and evsalix.host points at
 * it, Android's launcher intent for the package starts the manifest's launcher activity under the
 * manifest's Application, and the screen's visible texts and buttons are printed.
 *
 * Run it with: mvn -q clean test -Dtest=AppStart
 * (its name matches none of surefire's test patterns, so the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void startApiStandIn() throws Exception {
        // Runs once for the class, so the app is already pointed at the server when start launches
        // it.
        standIn();
    }

    @Test
    public void start() {
        Activity activity = launch();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (String line : screen(activity)) {
            System.out.println("  " + line);
        }
    }

    /**
     * Starts a fresh API stand-in (state from its data file) and points the app at it. The app
     * starts as a new process would: Robolectric keeps static fields from one test to the next.
     */
    public static StubServer serve() {
        newProcess();
        try {
            return standIn();
        } catch (IOException e) {
            // serve declares no checked exception, so a failed server start comes out as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stand-in keeps one address for the run, evsalix.host (pom.xml reserves its port; unset,
     * the first start takes a free one), since Const reads evsalix.host once.
     */
    private static StubServer standIn() throws IOException {
        // A port of 0 asks the OS for a free one; setting evsalix.host to the real base URL then
        // pins that port, so every later start in the run reuses it.
        StubServer server = StubServer.start(URI.create(System.getProperty("evsalix.host", "http://127.0.0.1:0")).getPort(),
                StubServer.DEFAULT_DATA);
        System.setProperty("evsalix.host", server.getBaseUrl());
        return server;
    }

    /**
     * Drops what a new process of the app would not have (its singletons, its Facebook session),
     * keeping what it stores.
     */
    public static void newProcess() {
        // USER_ID is assigned directly; the other statics are reached by reflection, with
        // setAccessible lifting any access check.
        Const.USER_ID = null;
        // Each entry is a pair of owning class and static field name; a renamed field makes
        // getDeclaredField throw, so the test fails at once.
        Object[][] statics = {{SessionManager_.class, "instance_"},
                {RestClientHeadersRequestInterceptor_.class, "instance_"},
                {Session.class, "activeSession"}, {Session.class, "staticContext"}};
        for (Object[] field : statics) {
            try {
                Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                f.setAccessible(true);
                // A null target means the field is static; setting it to null makes the next use
                // rebuild or re-fetch it.
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the package's launcher activity as Android does, then lets the posted and background
     * work run.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity, so the test
        // follows whatever the manifest names.
        Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return activity;
    }

    /**
     * Runs the main looper until the background work has had time to post its results.
     */
    public static void settle() {
        // Ten rounds of idle plus a 50 ms sleep give background threads about half a second to
        // post; the final idle runs what came in during the last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps pumping rather than ending the loop early.
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the steps with what a background task throws caught (BackgroundExecutor's tasks hand
     * it on; on a device it ends the app), and returns what was thrown.
     */
    public static List<Throwable> crashes(Runnable steps) {
        final List<Throwable> crashes = new ArrayList<Throwable>();
        // The default handler is process-wide, so the previous one is restored in finally even
        // when a step throws.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // Runs on the thread that died, so the list holds only what ended before steps
                // returned.
                crashes.add(e);
            }
        });
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /** A condition that {@link #waitFor} polls on the main thread. */
    public interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper (posted work, and what background threads post) until the condition
     * holds; fails after 10 s.
     */
    public static void waitFor(String what, Condition condition) {
        // The deadline is wall-clock time and is checked after the condition, so a condition that
        // holds at the deadline still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The 5 ms pause lets background threads make progress between looper passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the app to start an activity and creates the last one started, from its intent,
     * as Android would (create, start, resume; then the posted work runs).
     */
    public static Activity next() {
        // A one-slot array lets the anonymous Condition hand back the intent it took.
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", new Condition() {
            public boolean holds() {
                // getNextStartedActivity takes the oldest started intent off Robolectric's queue,
                // so the wait ends on the first one found and each call of next opens a different
                // intent.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return open(started[0]);
    }

    /** Creates the activity the intent names, as Android would. */
    public static Activity open(Intent intent) {
        try {
            // The intent must name its component explicitly; an implicit one gives a null
            // component and fails here.
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is handed to buildActivity, so getIntent() inside the activity sees its
            // extras.
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the view with the given id, then runs the posted work. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at the adapter position as laid out, scrolled into view if it is not. */
    public static View shownRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only an off-screen position is scrolled to, so a visible row leaves the list where it
        // is.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A ListView's children are only its laid-out rows, counted from the first visible
        // position; position 7 with rows 5 to 9 shown is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Touches the list's row at the adapter position as a finger would (down, then up, on the
     * left part of the row, clear of the buttons on its right and centre), then runs the posted
     * work and the pressed-state delay after which the list handles the click.
     */
    public static void touchRow(ListView list, int position) {
        View row = shownRow(list, position);
        // A row spanning x 0 to 400 and y 200 to 360 is touched at (100, 280).
        float x = row.getLeft() + row.getWidth() / 4f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event keeps the down time, so the list sees a single gesture 50 ms long.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idleFor moves the clock on by the pressed-state duration, so the list's delayed click
        // runs before this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /** Waits for an alert (not a progress dialog) to show and returns its message. */
    public static String alert() {
        waitFor("an alert", new Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog extends AlertDialog, so it has to be excluded or a showing
                // spinner would end the wait.
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Taps the showing alert's positive button (OK), then runs the posted work. */
    public static void ok() {
        // Throws if no alert was ever created, so call it after alert().
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the field with the given id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Logs in through the app from its start: the login screen's email button, SignInActivity's
     * form, then MainActivity_.presentApp; returns the activity that opens (the first channel).
     */
    public static Activity signIn(String email, String password) {
        Activity main = launch();
        tap(main, R.id.login_play_btn);
        Activity signIn = next();
        type(signIn, R.id.signin_email, email);
        type(signIn, R.id.signin_password, password);
        tap(signIn, R.id.sign_in_button);
        // The first next opens the activity that sign-in starts; opening it starts the channel
        // screen, which the second next opens and returns.
        next();
        return next();
    }

    /**
     * The visible texts: "[text]" for a button, "<hint>" for an empty field, the text otherwise;
     * then those of a showing dialog, and the last toast.
     */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<String>();
        // The decor view is the window's root, so the walk covers the activity's whole hierarchy
        // in layout order.
        collect(activity.getWindow().getDecorView(), lines);

        // Only the latest dialog is looked at, and only while it is showing, so dismissed dialogs
        // are not listed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("Dialog:");
            collect(dialog.getWindow().getDecorView(), lines);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            lines.add("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            // Button is tested first because Button extends TextView and would otherwise be listed
            // as plain text.
            if (view instanceof Button) {
                lines.add("[" + text + "]");
            } else if (view instanceof EditText && text.isEmpty() && textView.getHint() != null) {
                lines.add("<" + textView.getHint() + ">");
            } else if (!text.isEmpty()) {
                lines.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
