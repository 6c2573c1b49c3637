/*
 * Shows the user's activity feed in a tabbed fragment and opens a story or a user profile when an
 * entry is tapped. The tabs fragment reports the visible tab through activitiesPageDisplayed,
 * which stores it in displayedPage, sets the page name and tracks a page view. The click handlers
 * later read displayedPage to label their tracking events as news or followers.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.fragment.ActivitiesFragment;
import com.evsalix.fragment.ActivitiesTabsFragment;
import com.evsalix.fragment.ActivitiesTabsFragment_;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ActivitiesActivity extends DSActivity implements ActivitiesFragment.ActivitiesFragmentCallbacks, ActivitiesTabsFragment.ActivitiesTabsFragmentCallbacks {

    /**
     * Holds the last type reported by activitiesPageDisplayed and is 0 until then. A value that
     * matches neither TYPE_NEWS nor TYPE_FOLLOWING leaves the tracked tab name null.
     */
    int displayedPage;

    @ViewById(R.id.activities_news_textview)
    TextView newsTextView;

    @ViewById(R.id.activities_followers_textview)
    TextView followersTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.activities_activity_title));

        // A new tabs fragment is set on every onCreate, including recreation.
        ActivitiesTabsFragment_ fragment = new ActivitiesTabsFragment_();
        setFragment(fragment);

    }

    @Override
    public void clickOnCover(UserStory userStory) {

        Intent intent = new Intent(this, StoryActivity_.class);
        intent.putExtra("storyId", userStory.getStoryId());
        intent.putExtra("fromActivities", true);
        startActivity(intent);

        // Maps the current tab to the label sent with the event: TYPE_NEWS gives "news",
        // TYPE_FOLLOWING gives "followers", and anything else gives null.
        String tabName = null;
        if (displayedPage == TYPE_NEWS) {
            tabName = "news";
        } else if (displayedPage == TYPE_FOLLOWING) {
            tabName = "followers";
        }
        EvsaLixTracker.getInstance().trackEvent(this, "activities", "click-user-story", tabName, null);
    }

    @Override
    public void clickOnUser(User user) {

        Intent intent = new Intent(this, ProfileActivity_.class);
        intent.putExtra("userId", user.getId());
        startActivity(intent);

        // Same tab-to-label mapping as clickOnCover.
        String tabName = null;
        if (displayedPage == TYPE_NEWS) {
            tabName = "news";
        } else if (displayedPage == TYPE_FOLLOWING) {
            tabName = "followers";
        }
        EvsaLixTracker.getInstance().trackEvent(this, "activities", "click-user", tabName, null);
    }

    @Override
    public void activitiesPageDisplayed(int type) {

        displayedPage = type;
        // Any other type keeps the earlier page name, and a page view is still tracked with it.
        if (type == TYPE_NEWS) {
            setPageName("/you/activities/news");
        } else if (type == TYPE_FOLLOWING) {
            setPageName("/you/activities/followers");
        }
        EvsaLixTracker.getInstance().trackPage(this, getPageName());
    }
}
