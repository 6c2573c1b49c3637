/*
 * Drives the take review flow under Robolectric, with a StubServer started before each test and
 * stopped after it. One test records a take from the scenes screen and cancels it in the trimmer.
 * It expects the take back in draft with its file gone, and the recorder reopened for the same
 * take id. The other test confirms the take with OK, then deletes it from its scene card through
 * the confirmation dialog. It expects the draft state, both files removed and the card hidden.
 */
package com.evsalix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.RecorderActivity_;
import com.evsalix.model.Take;
import com.evsalix.stubserver.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: review a take in the trimmer (keep it, or shoot it again), and delete it from its card. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTakeTest {

    /**
     * Set by serve() before each test and stopped by stop() after it, so every test runs against
     * its own server.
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
    public void cancellingARecordingInTheTrimmerDiscardsItAndReopensTheRecorderForTheSameTake() {
        Activity scenes = Recording.openScenes(Recording.VIDEO_STORY);
        // The id is read before recording so that the take can be looked up again after the
        // trimmer has acted on it.
        String takeId = Recording.currentTake(scenes).getTakeId();
        Activity trimmer = Recording.recordTake(scenes);

        AppStart.tap(trimmer, R.id.trimmer_cancel_button);

        // Read again by id, so the checks see the take as it is now stored, not the object taken
        // before the tap.
        Take take = Take.getTakeById(takeId);
        assertTrue(take.isDraft());
        assertFalse(new File(take.getTakeFilePath()).exists());
        assertTrue(trimmer.isFinishing());
        // The activity started after the trimmer closes must be the recorder, and the extra
        // "takeId" must name the same take that was cancelled.
        Activity recorder = AppStart.next();
        assertEquals(RecorderActivity_.class, recorder.getClass());
        assertEquals(takeId, recorder.getIntent().getStringExtra("takeId"));
    }

    @Test
    public void okKeepsTheTakeWhichItsCardShowsAndItsDeleteButtonDiscards() {
        Activity scenes = Recording.openScenes(Recording.VIDEO_STORY);
        String takeId = Recording.currentTake(scenes).getTakeId();
        Activity trimmer = Recording.recordTake(scenes);

        AppStart.tap(trimmer, R.id.trimmer_ok_button);
        assertTrue(trimmer.isFinishing());
        assertTrue(Take.getTakeById(takeId).isConfirmed());

        // Back on the scenes screen, the thumbnail wrapper of the confirmed take must be visible
        // before it can be deleted.
        Recording.back(scenes);
        View card = scenes.findViewById(R.id.scene_thumb_wrapper);
        assertEquals(View.VISIBLE, card.getVisibility());
        AppStart.tap(scenes, R.id.scene_delete_button);
        // The delete button only raises a dialog. Its positive button confirms the deletion, and
        // idling the main looper lets the work posted by that click run before the checks.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Take take = Take.getTakeById(takeId);
        assertTrue(take.isDraft());
        assertFalse(new File(take.getTakeFilePath()).exists());
        assertFalse(new File(take.getThumbFilePath()).exists());
        // The same card view as before, now gone because its take has returned to draft and lost
        // its files.
        assertEquals(View.GONE, card.getVisibility());
    }
}
