/*
 * Records a take of the video story's current scene through the app's recorder. The first test
 * checks the stored take, its file and thumbnail, and the intent that opens the trimmer. The
 * second test pauses the recorder while it is recording and checks that nothing opens and the take
 * stays unconfirmed. It then resumes and records again.
 */
package com.evsalix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.TrimmerActivity;
import com.evsalix.activity.TrimmerActivity_;
import com.evsalix.model.Take;
import com.evsalix.stubserver.StubServer;

import java.io.File;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: record a video take in the app's recorder. */
@RunWith(RobolectricTestRunner.class)
public class RecordTakeTest {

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
    public void aRecordingStopsAtTheScenesTimeIsConfirmedWithItsThumbAndOpensTheTrimmer() {
        Activity scenes = Recording.openScenes(Recording.VIDEO_STORY);
        String takeId = Recording.currentTake(scenes).getTakeId();

        // recordTake writes the 700000-byte clip after rec and idles until the recording stops by
        // itself.
        Activity trimmer = Recording.recordTake(scenes);

        Take take = Take.getTakeById(takeId);
        assertTrue(take.isConfirmed());
        assertFalse(take.isFromRoll());
        assertNotNull(take.getShotAt());
        assertEquals("toupdate", take.getUserStory().getNetworkState());
        // 700000 is the byte count recorded() writes, so an equal length shows the recorder's file
        // was kept as the take file.
        assertEquals(700000, new File(take.getTakeFilePath()).length());
        assertTrue(new File(take.getThumbFilePath()).length() > 0);

        assertEquals(TrimmerActivity_.class, trimmer.getClass());
        assertEquals(takeId, trimmer.getIntent().getStringExtra("takeId"));
        // The trimmer learns it was opened from the recorder, and preview defaults to true, so a
        // missing extra fails.
        assertEquals(TrimmerActivity.Source.RECORDER, trimmer.getIntent().getSerializableExtra("source"));
        assertFalse(trimmer.getIntent().getBooleanExtra("preview", true));
    }

    @Test
    public void leavingTheAppWhileRecordingDropsTheRecordingAndRecAgainRecordsOnReturn() {
        Activity scenes = Recording.openScenes(Recording.VIDEO_STORY);
        Take take = Recording.currentTake(scenes);
        AppStart.tap(scenes, R.id.scenes_button_camera);
        Activity recorder = AppStart.next();
        View rec = recorder.findViewById(R.id.recorder_rec_button);
        rec.performClick();

        // Away for longer than the scene's time: nothing opens meanwhile.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The recorder is paused mid-recording. Six seconds of main-looper time goes past the
        // scene's time, so any stop that was scheduled would have fired by now.
        instrumentation.callActivityOnPause(recorder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(Take.getTakeById(take.getTakeId()).isConfirmed());

        instrumentation.callActivityOnResume(recorder);
        rec.performClick();
        // The clip is written before idling, so when the recording stops it finds a finished 3 s
        // file.
        Recording.recorded(take, 700000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrimmerActivity_.class, AppStart.next().getClass());
        assertTrue(Take.getTakeById(take.getTakeId()).isConfirmed());
    }
}
