/*
 * Shows one user's stories in a fragment and opens a story player when one is chosen. The user id
 * comes from the "userId" extra, so the launching intent must carry extras.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evsalix.R;
import com.evsalix.fragment.UserStoriesFragment;
import com.evsalix.fragment.UserStoriesFragment_;
import com.evsalix.model.UserStory;

import java.util.ArrayList;

import org.androidannotations.annotations.EActivity;

@EActivity
public class UserStoriesActivity extends DSActivity implements UserStoriesFragment.UserStoriesFragmentCallbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarColor("#FFFFFF");
		setActionBarTitleColor("#000000");

		setActionBarTitle(getString(R.string.userstories_activity_title));

		UserStoriesFragment_ fragment = new UserStoriesFragment_();
		Bundle bundle = getIntent().getExtras();
		fragment.setUserId(bundle.getString("userId"));

		setFragment(fragment);
	}

	@Override
	public void playUserStory(UserStory userStory, boolean autoPlay) {
		Intent i = new Intent(this, StoryActivity_.class);
		i.putExtra("storyId", userStory.storyId);
		ArrayList<String> selectedUserStories = new ArrayList<String>();
		selectedUserStories.add(userStory.getUserStoryId());
		i.putExtra("selectedUserStories", selectedUserStories);
		i.putExtra("autoPlay", autoPlay);
		startActivity(i);
	}

	@Override
	public void showUserStoryLove(UserStory userStory) {
	}
}
