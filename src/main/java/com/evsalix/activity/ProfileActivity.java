/*
 * Shows one user's profile by hosting a ProfileFragment_ and starting the activities its callbacks
 * ask for. onCreate takes the user id from the launching URI's path or from the userId extra,
 * passes it to the fragment and names the tracked page after it. The callbacks open Facebook or
 * Twitter profiles, settings, a single user story or a user's story list.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.fragment.ProfileFragment;
import com.evsalix.fragment.ProfileFragment_;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;

import java.util.ArrayList;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public class ProfileActivity extends DSActivity implements ProfileFragment.ProfileFragmentCallbacks {
  @Bean SessionManager sessionManager;
  private ProfileFragment_ fragment;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("ProfileActivity", "onCreate uri:"+getIntent().getData());
    setActionBarColor("#FFFFFF");
    setActionBarTitleColor("#000000");
    setActionBarTitle(getString(R.string.profile_activity_title));
    fragment=new ProfileFragment_();

    Uri uri = getIntent().getData();
    if (uri != null) {
      fragment.setUserId(uri.toString().split("/")[3]);

    } else {
      Bundle extras=getIntent().getExtras();
      fragment.setUserId(extras.getString("userId"));
      if (extras.containsKey("follow")) {
        // The follow extra is a string; the Boolean constructor yields true only for "true" in any
        // letter case, and false for anything else, null included.
        boolean autoFollow = new Boolean(extras.getString("follow"));
        fragment.setAutoFollow(autoFollow);
      }
    }

    setFragment(fragment);
    // One's own profile, matched without regard to case, is tracked as /you; any other profile as
    // a slash followed by its id.
    if (sessionManager.getUser().getId().equalsIgnoreCase(fragment.getUserId())) {
      setPageName("/you");
    } else {
      setPageName("/" + fragment.getUserId());
    }
  }

  @Override
  public void showFacebookProfile(String fbUserId) {
    if (!Utils.isValidString(fbUserId))
      return;

    Intent intent = null;
    try {
      getPackageManager().getPackageInfo("com.facebook.katana", 0);
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+fbUserId));
    } catch (Exception e) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+fbUserId));
    }
    startActivity(intent);
  }

  @Override
  public void showTwitterProfile(String twUserId) {
    if (!Utils.isValidString(twUserId))
      return;

    try {
      // Same check for the Twitter app: if installed, its profile screen opens directly with the
      // id as a long extra; otherwise the web intent page is used.
      getPackageManager().getPackageInfo("com.twitter.android", 0);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
      intent.putExtra("user_id", Long.parseLong(twUserId));
      startActivity(intent);
    } catch (PackageManager.NameNotFoundException e) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/user?user_id="+twUserId));
      startActivity(intent);
    }
  }

  @Override
  public void showUserSettings() {
    Intent intent = new Intent(this, SettingsActivity_.class);
    startActivity(intent);
  }

  @Override
  public void playUserStory(UserStory userStory, boolean autoPlay) {
    Intent intent = new Intent(this, StoryActivity_.class);
    intent.putExtra("storyId", userStory.storyId);
    // The story screen receives a one-element list holding only this user story.
    ArrayList<String> selectedUserStories = new ArrayList<String>();
    selectedUserStories.add(userStory.getUserStoryId());
    intent.putExtra("selectedUserStories", selectedUserStories);
    intent.putExtra("autoPlay", autoPlay);
    intent.putExtra("shinyStatView", "Profilo");
    startActivity(intent);
  }

  @Override
  public void showUserStoryLove(UserStory userStory) {
  }

  @Override
  public void showUserUserStories(User user) {
    Intent intent = new Intent(this, UserStoriesActivity_.class);
    intent.putExtra("userId", user.getId());
    startActivity(intent);
  }
}
