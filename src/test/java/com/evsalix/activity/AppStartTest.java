/*
 * Checks the first screen the app shows with no session: the launcher activity is MainActivity_,
 * its splash is hidden, and the only visible texts are the four login buttons.
 */
package com.evsalix.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.evsalix.AppStart;
import com.evsalix.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theStartWithNoSessionShowsTheLoginScreenWithItsFourButtons() {
        Activity activity = AppStart.launch();

        assertEquals(MainActivity_.class, activity.getClass());
        assertEquals(View.GONE, activity.findViewById(R.id.splashImage).getVisibility());
        // screen lists buttons as "[text]" in layout order, so this also fixes the buttons' order
        // and that no other text is visible.
        assertEquals(Arrays.asList(
                "[" + activity.getString(R.string.login_facebook_button) + "]",
                "[" + activity.getString(R.string.login_twitter_button) + "]",
                "[" + activity.getString(R.string.login_register_button) + "]",
                "[" + activity.getString(R.string.login_email_button) + "]"),
                AppStart.screen(activity));
    }
}
