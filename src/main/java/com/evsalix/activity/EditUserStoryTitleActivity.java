/*
 * Lets the user edit a stored user story's title: the story is found through the "userStoryId"
 * extra and passed to an edit fragment, and on back the trimmed text from the fragment's field
 * becomes the title. If the id is missing or invalid the story stays null and back saves nothing.
 */
package com.evsalix.activity;

import android.os.Bundle;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.fragment.EditUserStoryTitleFragment_;
import com.evsalix.model.UserStory;

import org.androidannotations.annotations.EActivity;

@EActivity
public class EditUserStoryTitleActivity extends DSActivity
{


    EditUserStoryTitleFragment_ fragment = null;
    UserStory userStory = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.upload_title_textview));

        String userStoryId = getIntent().getExtras().getString("userStoryId");

        if (Utils.isValidString(userStoryId))
        {
            userStory = UserStory.getUserStoryById(userStoryId);
        }

       fragment = new EditUserStoryTitleFragment_();
        fragment.setUserStory(userStory);
        setFragment(fragment);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        if (userStory != null)
        {
            if(fragment != null){
                String title = fragment.editText.getText().toString().trim();

                // The new title and the "toupdate" state are written together by the single save
                // call.
                userStory.setUserTitle(title);
                userStory.setNetworkState("toupdate");
                userStory.save();
            }

        }
    }
}
