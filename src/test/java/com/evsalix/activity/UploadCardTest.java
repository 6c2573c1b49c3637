/*
 * Exercises the upload card that appears once every scene of a video story is recorded, with a
 * fresh StubServer for each test. One test edits the title and description through their editor
 * screens, then checks the stored UserStory and the card's texts. The other ticks the Twitter and
 * Facebook share boxes, answering the Facebook login activity twice with a token. It then checks
 * the story's share flags and the identity stored on the server.
 */
package com.evsalix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.model.UserStory;
import com.evsalix.record.Recording;
import com.evsalix.stubserver.StubServer;
import com.facebook.FacebookAnswer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the upload card's title, description and share boxes, kept on the user story. */
@RunWith(RobolectricTestRunner.class)
public class UploadCardTest {

    private StubServer server;

    @Before
    public void serve() {
        // Each test gets a new server and cleared statics, so state from one test cannot leak into
        // the next.
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theTitleAndDescriptionTypedInTheirScreensAreKeptAndShownOnTheCard() {
        Activity scenes = Recording.openScenes(Recording.VIDEO_STORY);
        Recording.recordEveryScene(scenes);
        // The id is kept so the story can be reloaded from storage after the edits.
        String id = Recording.userStory().getUserStoryId();

        edit(scenes, R.id.upload_title_textview, R.id.edit_user_story_title_text, "Torino di sera");
        edit(scenes, R.id.upload_description_textview, R.id.edit_user_story_description_text, "Piazza Castello");

        UserStory userStory = UserStory.getUserStoryById(id);
        assertEquals("Torino di sera", userStory.getUserTitle());
        assertEquals("Piazza Castello", userStory.getUserDescription());
        assertEquals("toupdate", userStory.getNetworkState());
        // The card's visible texts must include both values once the scenes screen is back.
        assertTrue(AppStart.screen(scenes).containsAll(Arrays.asList("Torino di sera", "Piazza Castello")));
    }

    private static void edit(Activity scenes, int row, int field, String text) {
        // Tapping the card's row starts the editor screen, which next then opens.
        AppStart.tap(scenes, row);
        Activity editor = AppStart.next();
        ((EditText) editor.findViewById(field)).setText(text);
        // Back is the save path; isFinishing confirms the editor closed itself.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        Recording.back(scenes);
        Recording.shown();
    }

    @Test
    public void theShareBoxesMarkTheStoryAndFacebooksAnswerLinksTheAccount() {
        Activity scenes = Recording.rec(Recording.openStory("marco@example.com", "marco1234", Recording.VIDEO_STORY));
        Recording.recordEveryScene(scenes);
        String id = Recording.userStory().getUserStoryId();

        // Marco's Twitter is linked: the box only marks the story
        AppStart.tap(scenes, R.id.upload_tw_checkbox);
        assertTrue(UserStory.getUserStoryById(id).getTwShare());

        // Facebook's sign-in answers for reading, then for publishing; the account is then linked
        AppStart.tap(scenes, R.id.upload_fb_checkbox);
        // Two rounds, each settled before the next request is read, since the second login request
        // only exists after the first answer.
        for (int i = 0; i < 2; i++) {
            Intent login = Recording.request(scenes).intent;
            assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
            // receiveResult delivers the result to the scenes activity as if the login activity
            // had returned RESULT_OK.
            shadowOf(scenes).receiveResult(login, Activity.RESULT_OK, FacebookAnswer.tokenResult(login, "fb-token-marco-2"));
            AppStart.settle();
        }
        // The flag is set asynchronously after the second answer, so it is polled rather than read
        // once.
        AppStart.waitFor("the link", () -> UserStory.getUserStoryById(id).getFbShare());
        // The server's stored facebook identity must hold the token from the last answer.
        assertEquals("fb-token-marco-2", server.getApi().userByEmail("marco@example.com")
                .getAsJsonObject("identities").getAsJsonObject("facebook").get("token").getAsString());
        assertTrue(((CheckBox) scenes.findViewById(R.id.upload_fb_checkbox)).isChecked());
        assertTrue(((CheckBox) scenes.findViewById(R.id.upload_tw_checkbox)).isChecked());
    }
}
