/*
 * Checks takes that come from outside the recorder, with Robolectric's shadows answering for the
 * gallery and the camera app. A picked video of ten seconds, for a five-second scene, must be
 * trimmed into the take, confirmed and flagged as from the roll and trimmed. It must then open in
 * the trimmer as the LIBRARY source, where back discards it. A picture from the camera app must be
 * scaled down with its thumb and confirmed, and a gallery picture may replace it once the alert is
 * accepted.
 */
package com.evsalix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.TrimmerActivity;
import com.evsalix.activity.TrimmerActivity_;
import com.evsalix.model.Take;
import com.evsalix.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Job: a take from the gallery (a video) or from the camera app (a picture). */
@RunWith(RobolectricTestRunner.class)
public class TakeFromGalleryOrCameraTest {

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
    public void aPickedVideoLongerThanTheSceneIsTrimmedIntoTheTakeWhichTheTrimmerOpens() {
        Activity scenes = Recording.openScenes(Recording.VIDEO_STORY);
        String takeId = Recording.currentTake(scenes).getTakeId();

        // A 10 s clip in the gallery, for a 5 s scene
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        // The shadow extractor is given a video/avc track of 300000 bytes for the same path,
        // matching the size passed to Recording.clip. Robolectric's MediaExtractor finds only
        // tracks registered this way, so without this the app would see no track in the clip.
        Recording.clip(clip.getPath(), 300000, 10);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), MediaFormat.createVideoFormat("video/avc", 32, 18), new byte[300000]);

        AppStart.tap(scenes, R.id.scenes_button_roll);
        ShadowActivity.IntentForResult pick = Recording.request(scenes);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        shadowOf(scenes).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        // By the time the trimmer is the next activity, the take is already confirmed, flagged as
        // from the roll and trimmed, and its file holds bytes.
        Activity trimmer = AppStart.next();
        Take take = Take.getTakeById(takeId);
        assertTrue(take.isConfirmed());
        assertTrue(take.isFromRoll());
        assertTrue(take.isTrimmed());
        assertTrue(new File(take.getTakeFilePath()).length() > 0);
        assertEquals(TrimmerActivity_.class, trimmer.getClass());
        // The trimmer learns where the take came from through the Serializable extra "source",
        // here LIBRARY.
        assertEquals(TrimmerActivity.Source.LIBRARY, trimmer.getIntent().getSerializableExtra("source"));

        // Back discards the take and closes the trimmer.
        trimmer.onBackPressed();
        // Back undoes the confirmation that the pick made before the trimmer opened, and also
        // finishes the trimmer.
        assertFalse(Take.getTakeById(takeId).isConfirmed());
        assertTrue(trimmer.isFinishing());
    }

    @Test
    public void aPictureFromTheCameraAppOrTheGalleryIsSavedBoundedWithItsThumbAndConfirmed() throws IOException {
        Activity scenes = Recording.openScenes(Recording.PICTURE_STORY);
        String takeId = Recording.currentTake(scenes).getTakeId();

        AppStart.tap(scenes, R.id.scenes_button_camera);
        ShadowActivity.IntentForResult shot = Recording.request(scenes);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera app writes its picture where the app asked
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The last segment of the output URI is used as the file name inside the app's external
        // Pictures folder, so that name is what ties the written file to the request.
        FileOutputStream out = new FileOutputStream(new File(scenes.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // A 1600 by 1200 JPEG is wider than the 1024-pixel bound, so the scaling shows in the
        // width read back: 1600 becomes 1024.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The capture answers with a null data intent, because the picture is already at the
        // requested output.
        shadowOf(scenes).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The app is settled before the take is read, since the checks depend on the saved picture
        // and thumb files.
        AppStart.settle();

        Take take = Take.getTakeById(takeId);
        assertTrue(take.isConfirmed());
        // Bounded to 1024 px, its thumb to 640
        assertEquals(1024, BitmapFactory.decodeFile(take.getTakeFilePath()).getWidth());
        assertEquals(640, BitmapFactory.decodeFile(take.getThumbFilePath()).getWidth());

        // The roll button asks before replacing it with a picture from the gallery
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/breakfast.jpg");
        picked.getParentFile().mkdirs();
        out = new FileOutputStream(picked);
        // An 800 by 600 picture is already under the 1024 bound, so it must keep its width of 800.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        AppStart.tap(scenes, R.id.scenes_button_roll);
        // The alert is answered with OK before the pick request can be read, and only then is the
        // gallery asked.
        AppStart.alert();
        AppStart.ok();
        ShadowActivity.IntentForResult pick = Recording.request(scenes);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(scenes).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppStart.settle();

        take = Take.getTakeById(takeId);
        assertTrue(take.isConfirmed());
        // The take stays confirmed, and its width of 800 shows the gallery picture replaced the
        // 1024-wide camera one.
        assertEquals(800, BitmapFactory.decodeFile(take.getTakeFilePath()).getWidth());
    }
}
