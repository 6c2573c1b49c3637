/*
 * Stores two recorded stories built from one story with two scenes, reads them back through the
 * app's queries, and deletes them in turn. Queries are scoped by the global user id, which the
 * test sets and briefly switches. Scene rows are shared by both stories' takes, so deleting one
 * story must keep them.
 */
package com.evsalix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.evsalix.Const;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job: record a story. Its row and takes are stored, found again through the app's queries, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class UserStoryStoreTest {

    @Test
    public void storiesAndTakesAreStoredFoundAndDeletedWithoutTouchingSharedScenes() {
        // The queries filter by this global user id, so it is set before any story is created.
        Const.USER_ID = "u1";
        Story story = new Gson().fromJson("{\"id\":\"s1\",\"title\":\"Gita\",\"required_takes\":1,"
                + "\"scenes\":[{\"id\":\"a\",\"position\":1},{\"id\":\"b\",\"position\":2}]}", Story.class);
        // Each call makes one take per scene in the JSON, so each story has two takes.
        String first = UserStory.createTemporaryUserStory(story).getUserStoryId();
        // The second story reuses the saved scenes, so its takes point at the same Scene rows.
        String second = UserStory.createTemporaryUserStory(story).getUserStoryId();

        ActiveAndroid.initialize(RuntimeEnvironment.getApplication()); // read back from the database, as after a restart
        UserStory kept = UserStory.getUserStoryById(second);
        List<Take> takes = kept.takes();
        assertEquals(2, takes.size());
        assertEquals("b", takes.get(1).getScene().getSceneId());
        assertTrue(takes.get(0).isDraft());
        // Both stories count as incomplete, but neither is listed for its story id while all its
        // takes are drafts.
        assertEquals(2, UserStory.getIncomplete().size());
        assertTrue(UserStory.getIncompleteForStoryId("s1").isEmpty());

        // After confirmed(false) on one of its takes, the second story is listed for its story id
        // and as one to update.
        takes.get(0).confirmed(false);
        // The first story, whose takes are all still drafts, is marked todelete.
        UserStory.markUserStoriesToDelete();
        assertEquals("todelete", UserStory.getUserStoryById(first).getState());
        assertEquals(second, UserStory.getIncompleteForStoryId("s1").get(0).getUserStoryId());
        assertEquals(second, UserStory.getUserStoriesToUpdate().get(0).getUserStoryId());

        Const.USER_ID = "u2";
        // Another user id sees no incomplete stories; the id is put back at once because the later
        // queries depend on it.
        assertTrue(UserStory.getIncomplete().isEmpty());
        Const.USER_ID = "u1";

        // Deleting the first story removes its 2 of the 4 takes but keeps both scenes, which the
        // second story still uses.
        UserStory.getUserStoryById(first).deleteUserStoryAndTakes();
        assertNull(UserStory.getUserStoryById(first));
        assertEquals(2, Take.getAllTakes().size());
        assertEquals(2, Scene.getAllScenes().size());

        // Deleting the last story removes the remaining takes and, with no take left using them,
        // the scenes too.
        kept.deleteUserStoryAndTakes();
        assertTrue(Take.getAllTakes().isEmpty());
        assertTrue(Scene.getAllScenes().isEmpty());
    }
}
