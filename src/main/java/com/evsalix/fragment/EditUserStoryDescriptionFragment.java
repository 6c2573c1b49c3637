/*
 * Shows one editable text field that is filled from a user story's description once the views are
 * bound.
 */
package com.evsalix.fragment;

import android.widget.EditText;

import com.evsalix.R;
import com.evsalix.model.UserStory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Holds the user story's description for editing. The host activity reads editText on Back and saves
 * the story itself, so the field starts with the stored description.
 */
@EFragment(R.layout.fragment_edit_user_story_description)
public class EditUserStoryDescriptionFragment extends DSFragment {

    @ViewById(R.id.edit_user_story_description_text)
    public EditText editText;

    private UserStory userStory;

    /**
     * Only keeps the reference, because afterViews reads it when the view is built; call this
     * before the view exists or the field starts empty.
     */
    public void setUserStory(UserStory userStory) {
        this.userStory = userStory;
    }

    @AfterViews
    void afterViews() {
        // With no story set, the field keeps whatever text the layout gives it.
        if (userStory != null) {
            editText.setText(userStory.getUserDescription());
        }
    }
}
