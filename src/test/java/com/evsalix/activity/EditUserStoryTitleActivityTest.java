/*
 * Drives EditUserStoryTitleActivity_ directly. A stored UserStory is opened by the id in the
 * intent's userStoryId extra, and its title is edited. Pressing Back must then leave the trimmed
 * title and the network state "toupdate" in storage.
 */
package com.evsalix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evsalix.Const;
import com.evsalix.R;
import com.evsalix.model.UserStory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job: edit an upload's title. The field starts with the stored title; Back saves the trimmed text for the next sync. */
@RunWith(RobolectricTestRunner.class)
public class EditUserStoryTitleActivityTest {

    @Test
    public void backSavesTheTrimmedTitleAndMarksTheStoryForUpdate() {
        // Set first, since the story saved below belongs to this user.
        Const.USER_ID = "u1";
        UserStory story = new UserStory();
        story.userStoryId = "us1";
        story.userId = "u1";
        story.setUserTitle("Vecchio");
        // Starting from "synced" shows that the change to "toupdate" comes from the edit.
        story.setNetworkState("synced");
        story.save();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditUserStoryTitleActivity_.class).putExtra("userStoryId", "us1");
        ActivityController<EditUserStoryTitleActivity_> controller = Robolectric.buildActivity(EditUserStoryTitleActivity_.class, intent).setup();
        // Idling runs the work posted during setup, so the field holds the stored title before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        EditText field = (EditText) controller.get().findViewById(R.id.edit_user_story_title_text);
        assertEquals("Vecchio", field.getText().toString());

        // Leading and trailing spaces exercise the trim.
        field.setText("  Nuovo titolo ");
        controller.get().onBackPressed();

        // The story is reloaded from storage, so the assertions see what Back persisted, not an
        // in-memory object.
        UserStory saved = UserStory.getUserStoryById("us1");
        assertEquals("Nuovo titolo", saved.getUserTitle());
        assertEquals("toupdate", saved.getNetworkState());
    }
}
