/*
 * Covers the profile screen for the signed-in user and for another user. It checks the visible
 * texts in order, which buttons are hidden, story playback and the external profile links. It also
 * covers following and unfollowing through a link and the follow button, plus a profile link with
 * no user. Other users' profiles are opened through Steps.openLink, so the manifest's intent
 * filters choose the screen. Follow state is read straight from the stub server's user JSON.
 */
package com.evsalix.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ProfileActivity_;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.record.Recording;
import com.evsalix.stubserver.StubServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2 of issue 7: profiles, and following. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Stub server user ids, shared with the other tests in this package.
     */
    static final String ANNA = "5a0000000000000000000001", MARCO = "5a0000000000000000000002",
            GIULIA = "5a0000000000000000000003";

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void ownProfileShowsCountsStoriesSettingsAndLogoutAndPlaysAStory() {
        Activity profile = Steps.menu(AppStart.signIn("anna@example.com", "anna1234"), R.id.profile_button);
        Steps.waitText(profile, R.id.profile_username, "Anna");
        AppStart.settle();

        // The first eight visible texts in screen order. The own profile shows settings and
        // logout, and its follow button is hidden.
        assertEquals(Arrays.asList("Anna", "1", "1", "1", "[Impostazioni]", "Colazione", "1", "[Esci]"),
                AppStart.screen(profile).subList(0, 8));
        assertEquals(View.GONE, profile.findViewById(R.id.profile_following_state).getVisibility());

        View row = ((ListView) profile.findViewById(R.id.profile_user_stories_list)).getChildAt(0);
        // The first cover of the first double row plays that story, with the user story behind the
        // cover selected and autoPlay set.
        row.findViewById(R.id.double_user_stories_row_cover_1).performClick();
        Intent play = Steps.started();
        assertEquals(StoryActivity_.class.getName(), play.getComponent().getClassName());
        assertEquals("5b0000000000000000000002", play.getStringExtra("storyId"));
        assertEquals(Arrays.asList("5e0000000000000000000003"), play.getStringArrayListExtra("selectedUserStories"));
        assertTrue(play.getBooleanExtra("autoPlay", false));
    }

    @Test
    public void anotherUsersProfileShowsFollowAndOpensFacebookAndTwitter() {
        AppStart.signIn("anna@example.com", "anna1234");
        Activity profile = Steps.openLink(Steps.profileLink(GIULIA));
        Steps.waitText(profile, R.id.profile_username, "Giulia");
        AppStart.settle();

        assertEquals(Arrays.asList("Giulia", "6", "0", "2", "[Segui]", "[Facebook]", "[Twitter]"),
                AppStart.screen(profile).subList(0, 7));
        assertEquals(View.GONE, profile.findViewById(R.id.profile_settings).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_logout_button).getVisibility());

        // Without their apps: the web pages.
        AppStart.tap(profile, R.id.profile_facebook_link);
        assertEquals("https://www.facebook.com/100000000000003", Steps.started().getDataString());
        AppStart.tap(profile, R.id.profile_twitter_link);
        assertEquals("https://twitter.com/intent/user?user_id=300000003", Steps.started().getDataString());

        // With their apps installed: the apps' profiles.
        for (String app : new String[] {"com.facebook.katana", "com.twitter.android"}) {
            // Registering the two packages with the shadow package manager is enough for the app
            // to switch to the apps' own intents.
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        AppStart.tap(profile, R.id.profile_facebook_link);
        assertEquals("fb://profile/100000000000003", Steps.started().getDataString());
        AppStart.tap(profile, R.id.profile_twitter_link);
        Intent twitter = Steps.started();
        // The app-installed path uses an explicit component and a numeric user_id extra; it
        // defaults to 0, so a missing extra fails.
        assertEquals("com.twitter.android.ProfileActivity", twitter.getComponent().getClassName());
        assertEquals(300000003L, twitter.getLongExtra("user_id", 0));

        // With the server out of reach, follow fails: the button shows follow again.
        server.stop();
        // With the server stopped, the follow request fails. AppStart.alert handles the dialog,
        // and the label must return to the follow text.
        AppStart.tap(profile, R.id.profile_following_state);
        AppStart.alert();
        assertEquals("Segui", Steps.text(profile, R.id.profile_following_state));
    }

    @Test
    public void aFollowLinkFollowsAndTheButtonThenUnfollows() {
        AppStart.signIn("marco@example.com", "marco1234");
        // The /follow/true suffix makes opening the profile follow that user at once. The label
        // switches to the unfollow text, and the server's follows list gains the id.
        Activity profile = Steps.openLink(Steps.profileLink(ANNA) + "/follow/true");
        Steps.waitText(profile, R.id.profile_following_state, "Non seguire più");
        AppStart.waitFor("Marco to follow Anna", new AppStart.Condition() {
            public boolean holds() {
                return follows("marco@example.com", ANNA);
            }
        });

        AppStart.tap(profile, R.id.profile_following_state);
        Steps.waitText(profile, R.id.profile_following_state, "Segui");
        AppStart.waitFor("Marco to stop following Anna", new AppStart.Condition() {
            public boolean holds() {
                return !follows("marco@example.com", ANNA);
            }
        });

        // Left and come back to, the profile reloads and does not follow again.
        Recording.back(profile);
        Steps.waitText(profile, R.id.profile_following_state, "Segui");
        assertFalse(follows("marco@example.com", ANNA));
    }

    @Test
    public void aProfileLinkWithoutAUserOpensAnEmptyProfile() {
        AppStart.signIn("anna@example.com", "anna1234");
        // A profile link without the /u/ part still opens the profile screen, with an empty name.
        Activity profile = Steps.openLink("http://www.photoapp.example/app/type/profile");
        AppStart.settle();

        assertEquals(ProfileActivity_.class, profile.getClass());
        assertEquals("", Steps.text(profile, R.id.profile_username));
    }

    private boolean follows(String email, String userId) {
        // Matches the id anywhere in the JSON text of the follows array, not element by element.
        return server.getApi().userByEmail(email).getAsJsonArray("follows").toString().contains(userId);
    }
}
