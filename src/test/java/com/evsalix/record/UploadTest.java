/*
 * Checks the upload of a finished story through UploadService_, which the tests start by hand with
 * Robolectric once the scenes screen has asked for it. The video test records every scene under
 * Honolulu as the default zone and taps upload. It then follows the story to the stub server:
 * state "uploaded", a closed_at in UTC between the times taken around the tap, and all 700000
 * bytes of every take received. Locally it expects the story's folder and row gone, progress
 * broadcasts, the cell removed and a completion notification. The photo test expects a photo being
 * uploaded to hold its place in the photo stream until the server's photo replaces it.
 */
package com.evsalix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.model.PhotoUserStory;
import com.evsalix.model.Take;
import com.evsalix.model.UserStory;
import com.evsalix.rest.UploadService_;
import com.evsalix.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job: upload a recorded story through UploadService to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
        // The default zone is put back after every test, so the Honolulu zone set by the first
        // test does not carry over to later tests in the same JVM. setDefault(null) restores the
        // system default.
        TimeZone.setDefault(null);
    }

    @Test
    public void theUploadButtonSendsEveryTakeBySegmentsAndTheStoryIsThenClearedLocally() throws Exception {
        // The phone keeps Hawaii's time; the story's times reach the server in UTC all the same.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        Activity story = Recording.openStory(Recording.VIDEO_STORY);
        Activity scenes = Recording.rec(story);
        final UserStory userStory = Recording.userStory();
        // The takes are read before the upload because the local story is gone by the end, while
        // the loop below still needs their ids and file paths.
        final List<Take> takes = userStory.takes();
        Recording.recordEveryScene(scenes);

        final List<String> progress = new ArrayList<String>();
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the tap so that no broadcast is missed. Each "uploadProgress" intent
        // adds its "progress" extra, as a string, in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra("progress"));
            }
        }, new IntentFilter("uploadProgress"));

        assertEquals(View.VISIBLE, scenes.findViewById(R.id.upload_button_wrapper).getVisibility());
        // closing and closed bracket the tap, so the closed_at the server receives must fall
        // between them whatever zone the phone keeps.
        long closing = System.currentTimeMillis();
        AppStart.tap(scenes, R.id.upload_button_wrapper);
        long closed = System.currentTimeMillis();
        assertTrue(scenes.isFinishing());
        // The tap marks the story "toupload" and finishes the scenes screen. The story keeps its
        // cell in the incomplete list, counted as one below, until the upload ends.
        assertEquals("toupload", UserStory.getUserStoryById(userStory.getUserStoryId()).getState());
        Recording.back(story);
        ListView cells = (ListView) story.findViewById(R.id.story_detail_incomplete_userStories_listView);
        assertEquals(1, cells.getCount());

        // The tap only requests the service. Robolectric records the start without running it, so
        // the test builds the service from that intent and calls startCommand itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UploadService_.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadService_.class, service).create().startCommand(0, 1);
        // The upload counts as finished once the local story can no longer be found by id.
        AppStart.waitFor("the upload", () -> UserStory.getUserStoryById(userStory.getUserStoryId()) == null);

        assertEquals("uploaded", server.getApi().userStory(userStory.getUserStoryId()).get("state").getAsString());
        // closed_at is parsed as UTC. Honolulu is ten hours behind UTC, so a local time written as
        // if it were UTC would parse ten hours early and fall outside the bracket.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long sent = utc.parse(server.getApi().userStory(userStory.getUserStoryId()).get("closed_at").getAsString()).getTime();
        assertTrue(closing <= sent && sent <= closed);
        for (Take take : takes) {
            assertTrue(server.getApi().isTakeUploaded(take.getTakeId()));
            // The server must hold the full 700000 bytes of each take, so the segments sent have
            // to cover the whole file.
            assertEquals(700000, server.getApi().uploadedFile(take.getTakeId()).length);
        }
        // The folder holding the takes' files goes along with the local story.
        assertFalse(new File(takes.get(0).getTakeFilePath()).getParentFile().exists());

        // Progress by segment (700000 bytes a take, 524288 a segment; unknown until every take has
        // its upload URL), then the cell goes and the notification tells the upload is complete
        assertEquals(Arrays.asList("0", "0", "87", "100"), progress);
        // The cell disappears only after the upload and not on the tap, so the list is settled
        // before it is counted again.
        AppStart.settle();
        assertEquals(0, cells.getCount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is looked up by id 1000. Its title is the story's title, and
        // its text is the upload-complete string.
        Notification done = shadowOf(notifications).getNotification(1000);
        assertEquals("La mia città", shadowOf(done).getContentTitle());
        assertEquals(app.getString(R.string.upload_notification_upload_complete), shadowOf(done).getContentText());
    }

    @Test
    public void aPhotoUploadedFromItsStoryTakesThePlaceOfItsWaitingCellInThePhotoStream() throws IOException {
        Activity story = Recording.openStory(Recording.PICTURE_STORY);
        Activity scenes = Recording.rec(story);
        final String id = Recording.userStory().getUserStoryId();
        // A photo picked from the gallery
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/breakfast.jpg");
        picked.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        AppStart.tap(scenes, R.id.scenes_button_roll);
        ShadowActivity.IntentForResult pick = Recording.request(scenes);
        shadowOf(scenes).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppStart.settle();
        Recording.shown();
        AppStart.tap(scenes, R.id.upload_button_wrapper);
        Recording.back(story);
        // The story's header, the waiting photo, then the two photos already there
        final ListView list = (ListView) story.findViewById(R.id.photostream_list);
        assertEquals(4, list.getAdapter().getCount());
        // While it waits, the entry right after the header is the local UserStory model itself,
        // matched by the id from rec.
        assertEquals(id, ((UserStory) list.getAdapter().getItem(1)).getUserStoryId());

        Application app = RuntimeEnvironment.getApplication();
        // As in the video test, the requested service is built from the next started intent and
        // run by hand.
        Robolectric.buildService(UploadService_.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The wait ends only when the count is still 4 and item 1 has become a PhotoUserStory with
        // the same id. The server's photo must take the waiting cell's place instead of being
        // added beside it.
        AppStart.waitFor("the photo in the stream", () -> list.getAdapter().getCount() == 4
                && list.getAdapter().getItem(1) instanceof PhotoUserStory && id.equals(((PhotoUserStory) list.getAdapter().getItem(1)).id));
    }
}
