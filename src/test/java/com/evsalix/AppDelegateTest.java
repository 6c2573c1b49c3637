/*
 * Robolectric tests of AppDelegate, the app's Application. They check how
 * handleRestClientException turns a server's 400 answer into an alert, and that the progress
 * dialog can be asked for off the main thread. Each test builds a bare Activity, whose application
 * is the AppDelegate, and calls into it. It then idles the main looper so posted UI work runs
 * before the shadows are inspected.
 */
package com.evsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Activity activity;
    private AppDelegate appDelegate;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity can host dialogs; the cast below
        // holds because the manifest's Application is AppDelegate.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        appDelegate = (AppDelegate) activity.getApplication();
    }

    private static HttpClientErrorException serverError(String body) {
        // Builds a 400 whose body is the given text as UTF-8 bytes, so the handler can be fed JSON
        // or non-JSON bodies alike.
        return new HttpClientErrorException(HttpStatus.BAD_REQUEST, "Bad Request", body.getBytes(UTF_8), UTF_8);
    }

    @Test
    public void aServerErrorShowsTheTitleAndMessageOfItsBody() {
        appDelegate.handleRestClientException(serverError("{\"error\":{\"title\":\"Email\",\"message\":\"Email già registrata\"}}"), activity);
        // Idling runs anything the handler posted to the main thread; without it a posted alert
        // would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Email", shadowOf(alert).getTitle().toString());
        assertEquals("Email già registrata", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aServerErrorWithoutAnErrorBodyShowsTheGeneralError() {
        appDelegate.handleRestClientException(serverError("<html>502</html>"), activity);
        shadowOf(Looper.getMainLooper()).idle();

        // A body that isn't the expected error JSON falls back to the general_error string as the
        // alert's message.
        assertEquals(activity.getString(R.string.general_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withNoActivityAServerErrorIsOnlyLogged() {
        appDelegate.handleRestClientException(serverError("{\"error\":{\"title\":\"T\",\"message\":\"M\"}}"), null);
        shadowOf(Looper.getMainLooper()).idle();

        // With a null activity there is no window to show in, so no alert may appear at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theProgressDialogMayBeAskedForFromAnyThread() throws Exception {
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread worker = new Thread() {
            @Override
            public void run() {
                try {
                    appDelegate.showProgressDialog(activity);
                } catch (Throwable e) {
                    failure.set(e);
                }
            }
        };
        worker.start();
        // join makes the worker's request finish before the main looper is idled, so whatever it
        // posted is then run on the main thread.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(failure.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        appDelegate.dismissProgressDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
