/*
 * Records one take of the video story and confirms it in the trimmer, which leaves an incomplete
 * user story on the server and as a cell on the story screen. Deleting it from the cell's popup
 * menu removes the cell at once. The server and local deletes then follow when the upload service
 * the menu started is run.
 */
package com.evsalix.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.model.UserStory;
import com.evsalix.rest.UploadService_;
import com.evsalix.stubserver.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: delete an incomplete user story from its cell's menu. */
@RunWith(RobolectricTestRunner.class)
public class DeleteIncompleteUserStoryTest {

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
    public void theCellsDeleteRemovesTheUserStoryOnTheServerAndLocally() {
        Activity story = Recording.openStory(Recording.VIDEO_STORY);
        Activity scenes = Recording.rec(story);
        // The id and the take folder are captured now, because the test later checks both are
        // gone.
        final String id = Recording.userStory().getUserStoryId();
        final File folder = new File(Recording.currentTake(scenes).getTakeFilePath()).getParentFile();
        // Confirming the trimmer keeps the take. Closing the scenes and bringing the story back
        // lists the user story as an incomplete cell.
        AppStart.tap(Recording.recordTake(scenes), R.id.trimmer_ok_button);
        Recording.close(scenes);
        Recording.back(story);
        AppStart.waitFor("the user story on the server", () -> server.getApi().userStory(id) != null);

        ListView cells = (ListView) story.findViewById(R.id.story_detail_incomplete_userStories_listView);
        cells.getChildAt(0).findViewById(R.id.popup_menu_button).performClick();
        AppStart.settle();
        // The cell's menu is a popup, and Robolectric keeps the latest one the application showed.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.userstory_menu_delete_button).performClick();
        AppStart.settle();
        assertFalse(menu.isShowing());
        // The cell goes away immediately, before the server delete has run.
        assertEquals(0, cells.getCount());

        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UploadService_.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the test builds the
        // service from the recorded intent and sends one start command.
        Robolectric.buildService(UploadService_.class, service).create().startCommand(0, 1);
        AppStart.waitFor("the delete", () -> server.getApi().userStory(id) == null);
        AppStart.waitFor("the local delete", () -> UserStory.getUserStoryById(id) == null);
        // The take's folder is removed along with the local record.
        assertFalse(folder.exists());
    }
}
