/*
 * Tests channel browsing end to end: sign in against a StubServer, read the channel list's rows,
 * tap into sub-channels or stories, and check the intents StoryActivity_ receives. The static
 * helpers wait for a row count, address rows past the header views, and measure row heights in dp.
 * They also simulate the network dropping and returning, and broadcast upload progress. Each test
 * starts a fresh server and process state in serve and stops the server in stop.
 */
package com.evsalix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.model.Channel;
import com.evsalix.model.Story;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy_;
import com.evsalix.stubserver.StubServer;

import java.io.IOException;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: a channel lists its sub-channels or its stories from the server, and opens them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The list of a channel screen once its rows (adapter items past the header) number n. */
    static ListView rows(Activity channel, final int n) {
        final ListView list = (ListView) channel.findViewById(R.id.stories_list);
        AppStart.waitFor(n + " rows", new AppStart.Condition() {
            public boolean holds() {
                // Header views count in getCount, so they are subtracted; one header and two
                // stories give a count of 3, which matches n 2.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == n;
            }
        });
        return list;
    }

    static Object row(ListView list, int i) {
        // Adds the header count, so i is relative to the first data row.
        return list.getAdapter().getItem(list.getHeaderViewsCount() + i);
    }

    static void tapRow(ListView list, int i) {
        // touchRow takes adapter positions, hence the header offset.
        AppStart.touchRow(list, list.getHeaderViewsCount() + i);
    }

    /** The height, in dp, of row i as the list lays it out. */
    static float height(ListView list, int i) {
        // An i of -1 reaches the last header view, such as a channel screen's picture header.
        View row = AppStart.shownRow(list, list.getHeaderViewsCount() + i);
        // Pixel height divided by density gives dp; 320 px at density 2.0 is 160 dp.
        return row.getHeight() / list.getResources().getDisplayMetrics().density;
    }

    static Intent started(Activity from) {
        // Takes the next intent the activity started off Robolectric's queue; null if none is
        // waiting.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The list stops scrolling (a finger lets go) with its last row in view. */
    static void stopAtTheEnd(ListView list) {
        // Calls the list's own scroll listener directly with the idle state, as the end of a drag
        // or fling would.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * The network goes down, as the stand-in stops, while run runs; then the stand-in comes back
     * at its address, from its data, with the session the user signed in with.
     */
    static StubServer offline(StubServer server, String email, Runnable run) throws IOException {
        // The sign-in token is read before stopping, because the restarted server loads its data
        // file afresh and would not know it.
        String token = server.getApi().userByEmail(email).get("authentication_token").getAsString();
        server.stop();
        run.run();
        // Restarts on the same port taken from evsalix.host, since the app reads that address only
        // once.
        server = StubServer.start(URI.create(System.getProperty("evsalix.host")).getPort(), StubServer.DEFAULT_DATA);
        // Puts the saved token back on the user, so the app's stored session is accepted after the
        // outage.
        server.getApi().userByEmail(email).addProperty("authentication_token", token);
        // The caller must keep the returned server, because the one passed in is stopped.
        return server;
    }

    /** Sends the upload service's progress of a user story. */
    static void progress(Activity screen, String userStoryId, int percent) {
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("uploadProgress")
                .putExtra("userStoryId", userStoryId).putExtra("progress", Integer.toString(percent)));
        AppStart.settle();
    }

    /** The upload percentage that the list's row at the adapter position shows. */
    static String percentShown(ListView list, int position) {
        // Expects the position to be laid out already; unlike shownRow it does not scroll.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.upload_progress)).getText().toString();
    }

    @Test
    public void theTopChannelListsTheUsersUnfinishedStoriesAndItsSubChannelsAStoriesChannelItsHeaderAndItsFirstPage() throws Exception {
        // A story of Marco's waiting for upload, as the recorder leaves it.
        Story story = RestClientProxy_.getInstance_(RuntimeEnvironment.getApplication()).getClient().getStory("5b0000000000000000000001");
        UserStory waiting = UserStory.createTemporaryUserStory(story);
        waiting.setUserId("5a0000000000000000000002");
        waiting.setState("toupload");
        waiting.save();

        Activity top = AppStart.signIn("marco@example.com", "marco1234");
        ListView channels = rows(top, 6);
        // With no header views, row i of the top list is adapter item i.
        assertEquals(0, channels.getHeaderViewsCount());
        assertEquals("", row(channels, 0));
        assertEquals("LE TUE STORIE", row(channels, 1));
        assertEquals(waiting.getUserStoryId(), ((UserStory) row(channels, 2)).getUserStoryId());
        assertEquals("CANALI", row(channels, 3));
        assertEquals("Video", ((Channel) row(channels, 4)).getTitle());
        assertEquals("Foto", ((Channel) row(channels, 5)).getTitle());
        // Building the cell directly reads its title without scrolling the list.
        View cell = channels.getAdapter().getView(2, null, channels);
        assertEquals("LA MIA CITTÀ", ((TextView) cell.findViewById(R.id.userStory_cell_story_title)).getText().toString());

        // Channel cells must be 160 dp tall, within 1 dp for rounding.
        assertEquals(160, height(channels, 4), 1);
        // Video's cell bound again to Foto, which has no logo and no picture, as a scrolled list
        // does: Video's logo and picture, loading or loaded, are not left on it.
        View foto = channels.getAdapter().getView(5, channels.getAdapter().getView(4, null, channels), channels);
        // settle lets any image load started for Video finish, so a late load that landed on the
        // reused cell would show.
        AppStart.settle();
        assertNull(((ImageView) foto.findViewById(R.id.channel_cell_logo_imageview)).getDrawable());
        assertNull(((ImageView) foto.findViewById(R.id.channel_cover)).getDrawable());

        // "Foto" holds one story: it opens that story straight away.
        tapRow(channels, 5);
        // A channel with a single story goes straight to StoryActivity_ with a channelId extra
        // instead of a story id.
        Intent first = started(top);
        assertEquals(StoryActivity_.class.getName(), first.getComponent().getClassName());
        assertEquals("5c0000000000000000000003", first.getStringExtra("channelId"));

        // "Video" holds several: it opens as a channel screen, with the header its picture makes.
        tapRow(channels, 4);
        Activity video = AppStart.next();
        assertEquals(ChannelsStoriesActivity_.class, video.getClass());
        ListView stories = rows(video, 2);
        assertEquals(1, stories.getHeaderViewsCount());
        // It shows the channel's first page, the stand-in's two stories of three.
        assertEquals("La mia città", ((Story) row(stories, 0)).getTitle());
        assertEquals("Il mare", ((Story) row(stories, 1)).getTitle());

        // The header (row -1) and the story rows keep their heights.
        assertEquals(200, height(stories, -1), 1);
        assertEquals(200, height(stories, 1), 1);

        tapRow(stories, 1);
        Intent open = started(video);
        assertEquals(StoryActivity_.class.getName(), open.getComponent().getClassName());
        // A story opened from the list gets its id and its klass extra, here "video".
        assertEquals("5b0000000000000000000003", open.getStringExtra("storyId"));
        assertEquals("video", open.getStringExtra("klass"));
    }

    @Test
    public void aChannelWhoseStoryCannotLoadSaysSoAndClosesOnOk() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        tapRow(rows(top, 2), 1);
        Intent first = started(top);
        // The network is gone by the time "Foto" asks for its story.
        server.stop();
        // The intent was taken before the server stopped and the activity opens after, so its
        // story request fails.
        Activity story = AppStart.open(first);
        AppStart.settle();
        AppStart.alert();
        AppStart.ok();
        // OK on the error alert finishes the story screen.
        assertTrue(story.isFinishing());
    }

    @Test
    public void aChannelOpenedWithoutNetworkLoadsItsStoriesOnceBackWhenItsListIsScrolled() throws Exception {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        final ListView channels = rows(top, 2);
        final Activity[] video = new Activity[1];
        // offline returns the restarted server, so @After stops that one.
        server = offline(server, "anna@example.com", new Runnable() {
            public void run() {
                tapRow(channels, 0);
                video[0] = AppStart.next();
                // Opening the channel with the network down shows an error alert, which is
                // dismissed before the server returns.
                AppStart.alert();
                AppStart.ok();
            }
        });

        // The idle scroll state makes the screen ask for its stories again, now with the server
        // back.
        stopAtTheEnd((ListView) video[0].findViewById(R.id.stories_list));
        assertEquals("La mia città", ((Story) row(rows(video[0], 2), 0)).getTitle());
    }

    @Test
    public void theUploadProgressShowsInTheUserStoryRowThatIsLastInViewUnderTheChannelsHeader() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        tapRow(rows(top, 2), 0);
        Activity video = AppStart.next();
        ListView list = rows(video, 2);
        assertEquals(1, list.getHeaderViewsCount());

        // Five stories of Anna's wait for upload; the service finishes another and the list
        // pins the five above the stories.
        Story story = (Story) row(list, 0);
        for (int i = 0; i < 5; i++) {
            UserStory waiting = UserStory.createTemporaryUserStory(story);
            waiting.setState("toupload");
            waiting.save();
        }
        LocalBroadcastManager.getInstance(video).sendBroadcast(new Intent("uploadCompleted").putExtra("userStoryId", "5e0000000000000000000999"));
        // Ten rows after the reload, against two before, include the five waiting stories.
        list = rows(video, 10);

        int last = list.getLastVisiblePosition();
        // The progress must land on a row that is laid out, so the last visible row has to be one
        // of the waiting stories.
        assertTrue(list.getItemAtPosition(last) instanceof UserStory);
        progress(video, ((UserStory) list.getItemAtPosition(last)).getUserStoryId(), 42);
        // Progress 42 arrives as the string "42" and the row shows it with a percent sign.
        assertEquals("42%", percentShown(list, last));
    }
}
