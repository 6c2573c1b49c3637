/*
 * Drives the activities screen, which is opened from the options menu after signing in against a
 * stub server. The test checks the screen's two pager tabs of news rows and following rows. For
 * each row it asserts the text, which one of three sections is visible, and which screen a tap
 * starts, read from Robolectric's record of started activities. The second test rebinds existing
 * row views to later positions through the adapter, as list recycling does. This checks that
 * pictures with no entry behind them start nothing.
 */
package com.evsalix.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ProfileActivity_;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4 of issue 7: the news and following streams, each row as its type shows it. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * Set in serve and stopped in stop, so each test talks to its own stub server.
     */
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
    public void tabsShowEachRowByTypeAndOpenProfilesAndStories() {
        final Activity activities = Steps.menu(AppStart.signIn("anna@example.com", "anna1234"), R.id.activities_button);
        final ViewPager pager = (ViewPager) activities.findViewById(R.id.activities_pager);
        // The pages and their lists fill asynchronously, so the test waits until both pages exist
        // and each list has two row views. Reading rows earlier could find a missing page or a
        // short list.
        AppStart.waitFor("both streams", new AppStart.Condition() {
            public boolean holds() {
                return pager.getChildCount() == 2 && rows(pager, 0).getChildCount() == 2 && rows(pager, 1).getChildCount() == 2;
            }
        });

        // News: Giulia loved Anna's story; Giulia started following Anna and Marco.
        View love = rows(pager, 0).getChildAt(0);
        assertEquals("Giulia ha amato una storia", text(love));
        assertShown(love, R.id.as_user_stories_loved);
        // tap idles the main looper, so the intent a click starts is recorded before Steps.started
        // takes it.
        tap(love, R.id.as_user_story_loved_pic_1);
        assertStory(Steps.started(), "5b0000000000000000000002");
        tap(love, R.id.as_user_story_loved_pic_2);

        View follow = rows(pager, 0).getChildAt(1);
        assertEquals("Giulia ha iniziato a seguire Anna, Marco", text(follow));
        assertShown(follow, R.id.as_users_follow);
        tap(follow, R.id.as_user_profile_pic);
        assertEquals(ProfileTest.GIULIA, Steps.started().getStringExtra("userId"));
        tap(follow, R.id.as_user_follow_pic_2);
        assertEquals(ProfileTest.MARCO, Steps.started().getStringExtra("userId"));
        tap(follow, R.id.as_user_follow_pic_3);
        // The row names two followed users, so the third follow picture has no entry and must
        // start nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Following: Marco published a story; Marco signed up.
        AppStart.tap(activities, R.id.activities_followers_textview);
        // Tapping the following label moves the pager to page index 1.
        assertEquals(1, pager.getCurrentItem());
        View action = rows(pager, 1).getChildAt(0);
        assertEquals("Marco ha pubblicato una storia", text(action));
        assertShown(action, R.id.as_user_story);
        tap(action, R.id.as_user_story_cover);
        assertStory(Steps.started(), "5b0000000000000000000001");
        View signup = rows(pager, 1).getChildAt(1);
        assertEquals("Marco si è iscritto", text(signup));
        // Section 0 matches none of the three ids, so assertShown requires all of them to be GONE:
        // a sign-up row shows only its text.
        assertShown(signup, 0);

        // A name in the text is a link to the profile, through the app's link handling.
        TextView linked = (TextView) follow.findViewById(R.id.as_user_text);
        // Spans come back in text order, so index 2 is the third linked name in the follow row,
        // the second followed user.
        URLSpan[] links = ((Spanned) linked.getText()).getSpans(0, linked.length(), URLSpan.class);
        // The span's click goes out as an implicit view intent. Steps.open resolves it through the
        // manifest's intent filters, so this covers the app's own link routing.
        links[2].onClick(linked);
        Activity profile = Steps.open(Steps.started());
        assertEquals(ProfileActivity_.class, profile.getClass());
        Steps.waitText(profile, R.id.profile_username, "Marco");
    }

    @Test
    public void aRowBoundAgainOpensNothingFromAPictureItsEntryLeavesEmpty() {
        Activity activities = Steps.menu(AppStart.signIn("marco@example.com", "marco1234"), R.id.activities_button);
        final ViewPager pager = (ViewPager) activities.findViewById(R.id.activities_pager);
        AppStart.waitFor("the news", new AppStart.Condition() {
            public boolean holds() {
                // getChildCount counts row views on screen, while getCount counts the adapter's
                // four entries. Both matter because the test rebinds the first two views to
                // positions 2 and 3.
                return pager.getChildCount() == 2 && rows(pager, 0).getChildCount() > 1 && rows(pager, 0).getCount() == 4;
            }
        });

        // Giulia loved two of Marco's stories and followed Anna and Marco; Anna loved one and
        // followed Marco: the list binds the first rows' views to the last two, as it does when a
        // row is scrolled into view.
        ListView news = rows(pager, 0);
        tap(news.getChildAt(0), R.id.as_user_story_loved_pic_2);
        assertStory(Steps.started(), "5b0000000000000000000002");
        // Passing an existing row view as convertView makes the adapter rebind it. That view held
        // two loved pictures; the entry at position 2 has one, so its second picture must start
        // nothing.
        View row = news.getAdapter().getView(2, news.getChildAt(0), news);
        assertEquals("Anna ha amato una storia", text(row));
        tap(row, R.id.as_user_story_loved_pic_1);
        assertStory(Steps.started(), "5b0000000000000000000001");
        tap(row, R.id.as_user_story_loved_pic_2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The second row view held three follow pictures; the entry at position 3 follows one
        // user, so only the first picture may open a profile.
        row = news.getAdapter().getView(3, news.getChildAt(1), news);
        assertEquals("Anna ha iniziato a seguire Marco", text(row));
        tap(row, R.id.as_user_follow_pic_1);
        assertEquals(ProfileTest.MARCO, Steps.started().getStringExtra("userId"));
        tap(row, R.id.as_user_follow_pic_2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Takes the pager's child at index tab as that tab's page and finds its list inside it.
     */
    private static ListView rows(ViewPager pager, int tab) {
        return (ListView) pager.getChildAt(tab).findViewById(R.id.activities_list_view);
    }

    /**
     * Trimmed, so leading or trailing whitespace in the bound text does not affect the
     * comparisons.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.as_user_text)).getText().toString().trim();
    }

    /**
     * Idling the main looper runs any work the click posted, so a started activity is already
     * recorded when this returns.
     */
    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Only the given section of the row shows (0: none). */
    private static void assertShown(View row, int section) {
        // The chosen section must be VISIBLE and the others GONE rather than INVISIBLE.
        for (int id : new int[] {R.id.as_user_story, R.id.as_users_follow, R.id.as_user_stories_loved}) {
            assertEquals(id == section ? View.VISIBLE : View.GONE, row.findViewById(id).getVisibility());
        }
    }

    /**
     * The story activity must be named with the story id. The fromActivities flag defaults to
     * false here, so a missing extra fails.
     */
    private static void assertStory(Intent intent, String storyId) {
        assertEquals(StoryActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(storyId, intent.getStringExtra("storyId"));
        assertTrue(intent.getBooleanExtra("fromActivities", false));
    }
}
