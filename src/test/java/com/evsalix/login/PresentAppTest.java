/*
 * Checks what the main activity does once a sign-in succeeds, and which screens a deep link met at
 * start opens instead of the first channel. The first test turns Play services on and saves a
 * story made before login. It then signs in and checks the channel opened, the menu, the story's
 * owner, the upload service started and the device registration the server receives. The second
 * test signs in once and then sends each link in a table to the main activity. It waits for that
 * activity to finish and compares the activities it started, in start order, with the expected
 * classes and extras.
 */
package com.evsalix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.evsalix.AppDelegate;
import com.evsalix.AppStart;
import com.evsalix.activity.ActivitiesActivity_;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.activity.EditProfileActivity_;
import com.evsalix.activity.MainActivity_;
import com.evsalix.activity.ProfileActivity_;
import com.evsalix.activity.SettingsActivity_;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.model.UserStory;
import com.evsalix.rest.UploadService_;
import com.evsalix.stubserver.StubServer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: entering the app (MainActivity.presentApp) after a sign-in, and links met at start. */
@RunWith(RobolectricTestRunner.class)
public class PresentAppTest {

    /**
     * The signed-in account's user id, expected both on the story saved before login and on the
     * registered device.
     */
    private static final String ANNA = "5a0000000000000000000001";

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        // Cleared here and not only in the test that sets it, because the flag is static and would
        // carry over to the next test in the sandbox.
        PlayServicesPresent.present = false;
        server.stop();
    }

    @Test
    public void enteringTheAppSetsUpTheUserAndItsServicesThenOpensTheFirstChannel() {
        PlayServicesPresent.present = true;
        // The story is saved with no user yet; entering the app must give it the signed-in user's
        // id.
        UserStory madeBeforeLogin = new UserStory();
        madeBeforeLogin.setState("recording");
        madeBeforeLogin.save();

        Activity channel = AppStart.signIn("anna@example.com", "anna1234");

        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        // The first channel is passed to the channels screen by id in the channelId extra.
        assertEquals("5c0000000000000000000001", channel.getIntent().getStringExtra("channelId"));
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(((AppDelegate) app).getDSMenu());
        assertEquals(ANNA, UserStory.getAllUserStories().get(0).userId);
        // The upload service must be the next service the application started.
        assertEquals(UploadService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The device registration reaches the server asynchronously, so the test polls the
        // server's device list rather than checking it at once.
        AppStart.waitFor("the device registration", new AppStart.Condition() {
            public boolean holds() {
                return server.getApi().devices().size() > 0;
            }
        });
        assertEquals(ANNA, ((JsonObject) server.getApi().devices().get(0)).get("user_id").getAsString());
    }

    @Test
    public void aLinkMetAtStartOpensItsScreensInsteadOfTheFirstChannel() {
        AppStart.signIn("anna@example.com", "anna1234");
        String prefix = "evsalix://www.photoapp.example/app/type/";
        // Each row holds a link path followed by the activities it must start in order; for
        // example, the story link starts the channels screen and then the story screen on top of
        // it.
        Object[][] links = {
                {"story/c/5c0000000000000000000002/s/5b0000000000000000000001", ChannelsStoriesActivity_.class, StoryActivity_.class},
                {"activities", ActivitiesActivity_.class},
                {"settings", SettingsActivity_.class},
                {"settingsprofile", SettingsActivity_.class, EditProfileActivity_.class},
                {"profile/u/5a0000000000000000000002", ProfileActivity_.class}};
        for (Object[] link : links) {
            final Activity main = AppStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + link[0]),
                    RuntimeEnvironment.getApplication(), MainActivity_.class));
            // The main activity finishes after starting the link's screens, so its finishing marks
            // when the started intents can be read.
            AppStart.waitFor("the link's screens", new AppStart.Condition() {
                public boolean holds() {
                    return main.isFinishing();
                }
            });
            List<Intent> started = new ArrayList<Intent>();
            // Each call returns the most recently started intent, so inserting each at index 0
            // rebuilds the start order.
            for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
                started.add(0, intent);
            }
            // One intent per expected class; for example, the story row expects 3 - 1 = 2 intents.
            assertEquals(link.length - 1, started.size());
            for (int i = 1; i < link.length; i++) {
                assertEquals(((Class<?>) link[i]).getName(), started.get(i - 1).getComponent().getClassName());
            }
            // The ids in a story or profile link's path must reach the started screens as extras:
            // channelId on the first intent, storyId on the second, userId on the profile's.
            if (link[0].toString().startsWith("story")) {
                assertEquals("5c0000000000000000000002", started.get(0).getStringExtra("channelId"));
                assertEquals("5b0000000000000000000001", started.get(1).getStringExtra("storyId"));
            } else if (link[0].toString().startsWith("profile")) {
                assertEquals("5a0000000000000000000002", started.get(0).getStringExtra("userId"));
            }
        }
    }
}
