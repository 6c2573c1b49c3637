/*
 * Drives the app against a local test server that each test starts and stops, signing in and going
 * through a channel into a story screen to check what the screen shows and what reaches the
 * server. The small helpers read a view's text or visibility by id, list the player's visible
 * VideoViews in order, and build a take's CDN path. The long test runs in sequence through love
 * and unlove, the description links, the link player and its error path, and then the stream of a
 * title card and two takes. Media never really plays, so the test fires each prepare and
 * completion callback itself. Some steps hold the server object's monitor so that requests stay
 * pending while the screen is between states.
 */
package com.evsalix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.activity.VideoPlayerActivity_;
import com.evsalix.activity.WebViewActivity_;
import com.evsalix.model.Story;
import com.evsalix.record.Recording;
import com.evsalix.rest.RestClient;
import com.evsalix.rest.RestClientProxy_;
import com.evsalix.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 3: a video story's details, its stream played take after take (VideoView runs on
 * Robolectric's stand-in, which the test prepares and completes as the media would), loves, +1,
 * the actor's profile and the description's links.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStoryTest {

    /**
     * Set again before each test and stopped after it, so no test sees another's server state.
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

    /**
     * Returns null when the id is not in the current layout, so a waitFor condition that compares
     * with equals stays false until the view exists instead of throwing.
     */
    private static String text(Activity a, int id) {
        TextView view = (TextView) a.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Has no null guard: an id missing from the layout throws NullPointerException rather than
     * returning false.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The player's video views, in the order the player keeps them. */
    private static List<VideoView> videos(Activity a) {
        ViewGroup player = (ViewGroup) a.findViewById(R.id.story_detail_player_wrapper);
        List<VideoView> views = new ArrayList<VideoView>();
        for (int i = 0; i < player.getChildCount(); i++) {
            // Only visible VideoViews are kept, so hidden children of the wrapper never shift the
            // indexes 0, 1 and 2 that the test reads as title card, first take and second take.
            if (player.getChildAt(i) instanceof VideoView && player.getChildAt(i).getVisibility() == View.VISIBLE) {
                views.add((VideoView) player.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * For example, take("abc") gives "/cdn/takes/abc_mp4640.mp4"; callers prefix
     * server.getBaseUrl() to compare against full URLs.
     */
    private static String take(String id) {
        return "/cdn/takes/" + id + "_mp4640.mp4";
    }

    @Test
    public void aVideoStoryShowsItsDetailsPlaysItsTakesInTurnAndTakesLovesPlusOnesAndLinks() {
        // The app's own REST client is used to read the story's server-side stats, so the checks
        // go through the same API the screens call.
        final RestClient client = RestClientProxy_.getInstance_(RuntimeEnvironment.getApplication()).getClient();
        Activity top = AppStart.signIn("marco@example.com", "marco1234");
        ChannelTest.tapRow(ChannelTest.rows(top, 2), 0);
        Activity channel = AppStart.next();
        ChannelTest.tapRow(ChannelTest.rows(channel, 2), 0);
        final Activity story = AppStart.next();
        assertEquals(StoryActivity_.class, story.getClass());
        AppStart.waitFor("the story", () -> "LA MIA CITTÀ".equals(text(story, R.id.story_detail_title)));
        assertEquals("Racconta la tua città in due scene.", text(story, R.id.story_detail_description));
        // The played count is captured before anything plays, so the final wait can expect exactly
        // two more.
        int plays = client.getStory("5b0000000000000000000001").getStats().getPlayed();

        // Love, then unlove, the story: one lover (Anna) before, two, then one again.
        AppStart.tap(story, R.id.story_detail_player_initial_love_button);
        // Waiting on both the button swap and the server count keeps the next tap from racing the
        // pending request; the loved count goes from one to two and back to one.
        AppStart.waitFor("the love", () -> shown(story, R.id.story_detail_player_initial_unlove_button)
                && client.getStory("5b0000000000000000000001").getStats().getLoved() == 2);
        AppStart.tap(story, R.id.story_detail_player_initial_unlove_button);
        AppStart.waitFor("the unlove", () -> shown(story, R.id.story_detail_player_initial_love_button)
                && client.getStory("5b0000000000000000000001").getStats().getLoved() == 1);

        // The links under the description: a video plays in the player, a page opens in the web view.
        ViewGroup links = (ViewGroup) story.findViewById(R.id.story_detail_description_links_wrapper);
        // Exactly two link views are expected: index 0 leads to the video player and index 1 to
        // the web view.
        assertEquals(2, links.getChildCount());
        links.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call after the second
        // link click sees only the page intent.
        Intent video = shadowOf(story).getNextStartedActivity();
        assertEquals(VideoPlayerActivity_.class.getName(), video.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + take("5f0000000000000000000002"), video.getStringExtra("videoUrl"));
        // The player plays the link and closes at its end.
        Activity player = AppStart.open(video);
        ShadowVideoView clip = shadowOf((VideoView) player.findViewById(R.id.tutorial_video_view));
        assertEquals(server.getBaseUrl() + take("5f0000000000000000000002"), clip.getVideoURIString());
        assertEquals(ShadowVideoView.START, clip.getCurrentVideoState());
        // The listener is called with a null player, which works as long as the activity's handler
        // ignores its argument; completion must finish the activity.
        clip.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        // A clip that can't be played closes its progress dialog.
        Activity broken = AppStart.open(video);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        shadowOf((VideoView) broken.findViewById(R.id.tutorial_video_view)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // settle runs the pending main-thread work, so the dialog dismissal has happened before
        // visibility is checked.
        AppStart.settle();
        assertTrue(!loading.isShowing());
        links.getChildAt(1).performClick();
        Intent page = shadowOf(story).getNextStartedActivity();
        assertEquals(WebViewActivity_.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/it/terms", page.getStringExtra("webUrl"));
        assertEquals("Regolamento", page.getStringExtra("actionBarTitle"));

        // Play: the stand-in's stream is the story's title card, then Marco's two takes, with music.
        final List<MediaPlayer> music = new ArrayList<MediaPlayer>();
        // The media player shadow needs info registered for a data source before it is used; this
        // gives the music a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + "/cdn/music/citta.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Every MediaPlayer the app creates is recorded, so the last assertion can inspect the
        // first one after the stream ends.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> music.add(created));
        AppStart.tap(story, R.id.story_detail_player_initial_play_button);
        // Three visible views means the title card and both takes are in place.
        AppStart.waitFor("the stream", () -> videos(story).size() == 3);
        ShadowVideoView title = shadowOf(videos(story).get(0));
        assertEquals(server.getBaseUrl() + "/cdn/titles/5f00000000000000000000a1_mp4640.mp4", title.getVideoURIString());
        // The shadow never prepares media on its own, so onPrepared is fired by hand; after settle
        // the title card must be in the START state.
        title.getOnPreparedListener().onPrepared(null);
        AppStart.settle();
        assertEquals(ShadowVideoView.START, title.getCurrentVideoState());
        ShadowVideoView first = shadowOf(videos(story).get(1));
        assertEquals(server.getBaseUrl() + take("5f0000000000000000000001"), first.getVideoURIString());
        // The second take's view is read only after the first take has been prepared and the
        // pending work has run.
        first.getOnPreparedListener().onPrepared(null);
        AppStart.settle();
        ShadowVideoView second = shadowOf(videos(story).get(2));
        assertEquals(server.getBaseUrl() + take("5f0000000000000000000002"), second.getVideoURIString());

        // The title card has no actor: its empty name opens nothing.
        assertEquals("", text(story, R.id.story_detail_player_metadata_title));
        AppStart.tap(story, R.id.story_detail_player_metadata_title);
        assertTrue(!shown(story, R.id.story_detail_player_profile_fragment_content));

        // The takes play in turn.
        title.getOnCompletionListener().onCompletion(null);
        AppStart.settle();
        assertEquals(ShadowVideoView.START, first.getCurrentVideoState());
        assertEquals("Marco", text(story, R.id.story_detail_player_metadata_title));
        assertEquals("TORINO", text(story, R.id.story_detail_player_metadata_subtitle));

        // Love and +1 of the playing take.
        AppStart.tap(story, R.id.story_detail_player_metadata_love_button);
        AppStart.waitFor("the take's love", () -> shown(story, R.id.story_detail_player_metadata_unlove_button));
        AppStart.tap(story, R.id.story_detail_player_metadata_piuuno_button);
        // Only the presence of some alert text is checked after +1, and the alert is then
        // dismissed so later taps reach the screen.
        assertTrue(AppStart.alert().length() > 0);
        AppStart.ok();

        // The actor's profile opens inside the player, and closes.
        AppStart.tap(story, R.id.story_detail_player_metadata_title);
        assertTrue(shown(story, R.id.story_detail_player_profile_fragment_content));
        // Marco's profile, once his stories are in.
        AppStart.waitFor("Marco's profile", () -> AppStart.screen(story).contains("Colazione"));
        AppStart.tap(story, R.id.close_button);
        assertTrue(!shown(story, R.id.story_detail_player_profile_fragment_content));

        // At the end of the last take the next stream is asked for; the music's player is released.
        first.getOnCompletionListener().onCompletion(null);
        AppStart.settle();
        assertEquals(ShadowVideoView.START, second.getCurrentVideoState());
        // Between streams there is no take: the name opens nothing. The stand-in answers while
        // nobody holds its lock.
        synchronized (server) {
            second.getOnCompletionListener().onCompletion(null);
            AppStart.settle();
            AppStart.tap(story, R.id.story_detail_player_metadata_title);
            assertTrue(!shown(story, R.id.story_detail_player_profile_fragment_content));
        }
        // After the lock is released, the new stream counts as loaded when the played count has
        // risen by two, three views are visible again and the first one has a URI.
        AppStart.waitFor("the next stream", () -> client.getStory("5b0000000000000000000001").getStats().getPlayed() == plays + 2
                && videos(story).size() == 3 && shadowOf(videos(story).get(0)).getVideoURIString() != null);
        // The first MediaPlayer created, the music's, must be in END, which means it was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music.get(0)).getState());
    }

    @Test
    public void aLoveTheServerDoesNotGetIsTakenBack() {
        // Opens the video story as a signed-in user through the shared recording helper.
        Activity story = Recording.openStory("marco@example.com", "marco1234", Recording.VIDEO_STORY);

        // With the server out of reach, the love fails: the love button shows again.
        server.stop();
        // The server is already stopped, so the love request fails; the alert is read and the
        // button must be back to love.
        AppStart.tap(story, R.id.story_detail_player_initial_love_button);
        AppStart.alert();
        assertTrue(shown(story, R.id.story_detail_player_initial_love_button));
    }

    @Test
    public void theDrawerOpenedWhileTheStoryLoadsLeavesTheStoryToLoad() {
        Activity top = AppStart.signIn("marco@example.com", "marco1234");
        ChannelTest.tapRow(ChannelTest.rows(top, 2), 0);
        Activity channel = AppStart.next();
        ChannelTest.tapRow(ChannelTest.rows(channel, 2), 0);
        final Activity story;
        // The stand-in answers while nobody holds its lock: the story is still loading.
        synchronized (server) {
            // The story activity is created while its load request cannot yet be answered.
            story = AppStart.next();
            // onKeyUp must return true, showing that the menu key was handled by opening the
            // drawer.
            assertTrue(story.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
            // The drawer slides open frame by frame, as the screen is drawn.
            DrawerLayout drawer = (DrawerLayout) story.findViewById(R.id.drawer_layout);
            DrawerTest.slide(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        }
        // Once the lock is released, the pending load must still complete and fill in the title.
        AppStart.waitFor("the story", () -> "LA MIA CITTÀ".equals(text(story, R.id.story_detail_title)));
    }
}
