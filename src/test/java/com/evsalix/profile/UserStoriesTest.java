/*
 * Opens another user's profile and follows its more button to the full list of stories. It
 * simulates the list coming to rest at its end until every page has loaded, then checks all six
 * titles in order with every cover shown. One cell's title then opens the story player with only
 * that cell's user story selected.
 */
package com.evsalix.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.activity.UserStoriesActivity_;
import com.evsalix.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3 of issue 7: all of a user's stories, page after page, and one opens in the player. */
@RunWith(RobolectricTestRunner.class)
public class UserStoriesTest {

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
    public void moreListsEveryStoryPageAfterPageAndOneOpensInThePlayer() {
        AppStart.signIn("anna@example.com", "anna1234");
        Activity profile = Steps.openLink(Steps.profileLink(ProfileTest.GIULIA));
        Steps.waitText(profile, R.id.profile_username, "Giulia");
        AppStart.settle();
        ListView first = (ListView) profile.findViewById(R.id.profile_user_stories_list);
        // The second double row's more button on the profile opens the full list.
        first.getChildAt(1).findViewById(R.id.double_user_stories_row_more_2).performClick();

        Activity stories = AppStart.next();
        assertEquals(UserStoriesActivity_.class, stories.getClass());
        final ListView list = (ListView) stories.findViewById(R.id.user_stories_list);
        // Scrolled to the bottom (all rows show), each stop asks for the next page until one is empty.
        for (int i = 0; i < 4; i++) {
            AppStart.settle();
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        AppStart.settle();

        List<String> titles = new ArrayList<String>();
        // Three row views of two cells give six stories, newest title first. A visible cover in
        // every cell means no cell is left half empty.
        for (int row = 0; row < list.getChildCount(); row++) {
            for (int cell = 1; cell <= 2; cell++) {
                titles.add(((TextView) list.getChildAt(row).findViewById(cell == 1 ? R.id.user_story_title_1
                        : R.id.user_story_title_2)).getText().toString());
                assertEquals("cover " + row + "/" + cell, View.VISIBLE, list.getChildAt(row).findViewById(cell == 1 ? R.id.double_user_stories_row_cover_1
                        : R.id.double_user_stories_row_cover_2).getVisibility());
            }
        }
        assertEquals(Arrays.asList("Quartiere 6", "Quartiere 5", "Quartiere 4", "Quartiere 3", "Quartiere 2", "Quartiere 1"),
                titles);

        // Row 2's second cell holds the last title listed. Its title is tappable as well as its
        // cover.
        list.getChildAt(2).findViewById(R.id.user_story_title_2).performClick();
        Intent play = Steps.started();
        assertEquals(StoryActivity_.class.getName(), play.getComponent().getClassName());
        assertEquals("5b0000000000000000000005", play.getStringExtra("storyId"));
        assertEquals(Arrays.asList("5e0000000000000000000101"), play.getStringArrayListExtra("selectedUserStories"));
    }
}
