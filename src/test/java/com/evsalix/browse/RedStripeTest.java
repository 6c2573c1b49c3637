/*
 * Tests the red stripe that the channel screen shows to a user the server calls incomplete.
 * Tapping it opens the profile editor, and saving a birthday there hides it. A second test removes
 * the birthday on the server after sign-in. The next channel screen then shows the stripe and
 * still lists its stories. Both wait by polling, because the stripe follows answers that come in
 * on other threads.
 */
package com.evsalix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.EditProfileActivity_;
import com.evsalix.stubserver.StubServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the red stripe of an incomplete user, and completing the profile from it. */
@RunWith(RobolectricTestRunner.class)
public class RedStripeTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static boolean stripeShown(Activity screen) {
        // Checks VISIBLE exactly, so GONE and INVISIBLE both count as hidden.
        return screen.findViewById(R.id.red_stripe).getVisibility() == View.VISIBLE;
    }

    @Test
    public void anIncompleteUserSeesTheStripeWhichOpensTheProfileAndCompletingItHidesTheStripe() {
        // Giulia has no birthday: the server calls her incomplete.
        final Activity channel = AppStart.signIn("giulia@example.com", "giulia1234");
        // Waits for the channel's rows so the user's state from the server has been applied before
        // the stripe is checked.
        ChannelTest.rows(channel, 2);
        assertTrue(stripeShown(channel));
        assertEquals("Completa la registrazione", ((TextView) channel.findViewById(R.id.red_stripe_textView)).getText().toString());

        AppStart.tap(channel, R.id.red_stripe);
        Activity edit = AppStart.next();
        assertEquals(EditProfileActivity_.class, edit.getClass());
        // The password is typed again because the form needs it to confirm.
        AppStart.type(edit, R.id.signup_password_field, "giulia1234");
        AppStart.tap(edit, R.id.signup_birthdate_field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May. The server then stores "5/20/1992" with a
        // month that counts from 1.
        picker.updateDate(1992, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        AppStart.tap(edit, R.id.signup_confirm_button);

        AppStart.waitFor("the stripe to go", new AppStart.Condition() {
            public boolean holds() {
                return !stripeShown(channel);
            }
        });
        // Confirming saves the profile and closes the editor.
        assertTrue(edit.isFinishing());
        assertEquals("5/20/1992", server.getApi().userByEmail("giulia@example.com").get("birthday").getAsString());
    }

    @Test
    public void aUserTheServerNowCallsIncompleteSeesTheStripeOnTheNextChannelWhichStillLoads() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        assertTrue(!stripeShown(top));
        // Only later answers see the user without a birthday, so the screen already open keeps its
        // hidden stripe.
        server.getApi().userByEmail("anna@example.com").remove("birthday");

        ListView channels = ChannelTest.rows(top, 2);
        final Activity video;
        // The stand-in answers while nobody holds its lock: the new screen is laid out (as a
        // device does at once) before its page comes in.
        synchronized (server) {
            ChannelTest.tapRow(channels, 0);
            video = AppStart.next();
            // Idling 100 ms while holding the lock lays out the new screen before its page can
            // arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        final ListView list = (ListView) video.findViewById(R.id.stories_list);
        AppStart.waitFor("the stories and the stripe", new AppStart.Condition() {
            public boolean holds() {
                // The header views are subtracted, so 2 counts only the stories.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == 2 && stripeShown(video);
            }
        });
    }
}
