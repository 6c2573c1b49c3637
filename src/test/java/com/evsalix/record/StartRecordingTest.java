/*
 * Checks how a recording starts, against a StubServer made for each test. The first test opens the
 * scenes screen of the video story and expects a local user story in state "recording" with two
 * draft takes, and the same story and state on the server. It expects two scene cards, then an
 * upload card that hides the upload button while no take exists. The state must survive a turn of
 * the screen and become "todelete" after closing with no take. The second test leaves a story with
 * one confirmed take and expects its cell in the incomplete list to reopen the scenes screen for
 * that story.
 */
package com.evsalix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ScenesActivity_;
import com.evsalix.model.Take;
import com.evsalix.model.UserStory;
import com.evsalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the record button starts a recording of the story; an incomplete one is resumed from its cell. */
@RunWith(RobolectricTestRunner.class)
public class StartRecordingTest {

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
    public void theRecordButtonMakesTheUserStoryAndItsScenesAndClosingWithNoTakeDropsIt() throws Exception {
        Activity scenes = Recording.openScenes(Recording.VIDEO_STORY);

        final UserStory userStory = Recording.userStory();
        assertEquals("recording", userStory.getState());
        // Two takes, one for each of the two scenes whose cards are checked below.
        assertEquals(2, userStory.takes().size());
        for (Take take : userStory.takes()) {
            assertTrue(take.isDraft());
        }
        // The test waits for the story to appear on the server instead of reading at once. The
        // state is then read from the JSON object the stub server keeps for that id.
        AppStart.waitFor("the user story on the server", () -> server.getApi().userStory(userStory.getUserStoryId()) != null);
        assertEquals("recording", server.getApi().userStory(userStory.getUserStoryId()).get("state").getAsString());

        // Two scene cards, then the upload card
        assertTrue(AppStart.screen(scenes).containsAll(Arrays.asList("SCENA 1", "La piazza", "SCENA 2", "Il tuo saluto")));
        // Two taps of next pass both scene cards and reach the upload card.
        AppStart.tap(scenes, R.id.scenes_button_next);
        AppStart.tap(scenes, R.id.scenes_button_next);
        // With no take recorded, the card counts zero scenes shot and asks for at least two, and
        // the upload button stays gone.
        assertTrue(AppStart.screen(scenes).containsAll(Arrays.asList("HAI GIRATO 0 SCENE", "GIRA ALMENO 2 SCENE PER INVIARE")));
        assertEquals(View.GONE, scenes.findViewById(R.id.upload_button_wrapper).getVisibility());

        // Turned, the screen keeps the recording.
        Recording.turn(scenes);
        // After the turn the story must still be "recording", unlike after closing below.
        assertEquals("recording", UserStory.getUserStoryById(userStory.getUserStoryId()).getState());

        Recording.close(scenes);
        // Closing with no confirmed take marks the story "todelete" rather than removing its row,
        // so it can still be read by id.
        assertEquals("todelete", UserStory.getUserStoryById(userStory.getUserStoryId()).getState());
    }

    @Test
    public void anIncompleteUserStorysCellResumesIt() {
        Activity story = Recording.openStory(Recording.VIDEO_STORY);
        Activity scenes = Recording.rec(story);
        String id = Recording.userStory().getUserStoryId();
        Activity trimmer = Recording.recordTake(scenes);
        // A single take confirmed with OK is enough for the story to stay "recording" when the
        // scenes screen closes, unlike the empty story of the first test.
        AppStart.tap(trimmer, R.id.trimmer_ok_button);
        Recording.close(scenes);
        assertEquals("recording", UserStory.getUserStoryById(id).getState());

        Recording.back(story);
        ListView cells = (ListView) story.findViewById(R.id.story_detail_incomplete_userStories_listView);
        // The first cell of the incomplete list is this story. Its click must start
        // ScenesActivity_ with the story's id as the extra "userStoryId".
        cells.getChildAt(0).performClick();
        Activity resumed = AppStart.next();
        assertEquals(ScenesActivity_.class, resumed.getClass());
        assertEquals(id, resumed.getIntent().getStringExtra("userStoryId"));
    }
}
