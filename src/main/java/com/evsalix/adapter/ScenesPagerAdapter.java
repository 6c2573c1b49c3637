/*
 * Pages through one card per scene of a user story, followed by a final upload card, so the count
 * is scenesCount plus one, or zero with no user story. Each scene page is a new SceneCardFragment_
 * given the take at its index, when one exists, and the story title. The last page uses a single
 * UploadCardFragment_ kept in a field: it is configured from the Story's title and description
 * flags when first built, and only refreshed on later requests. getUploadCardFragment returns that
 * fragment, or null until the last page has been requested.
 */
package com.evsalix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evsalix.fragment.DSFragment;
import com.evsalix.fragment.SceneCardFragment_;
import com.evsalix.fragment.UploadCardFragment_;
import com.evsalix.model.Story;
import com.evsalix.model.Take;
import com.evsalix.model.UserStory;

import java.util.List;

public class ScenesPagerAdapter extends FragmentStatePagerAdapter {

    protected UserStory userStory = null;
    protected Story story = null;
    /**
     * Created on the first request for the last page and reused afterwards, so its state lasts as
     * the pager rebuilds pages.
     */
    UploadCardFragment_ uploadCardFragment = null;

    public ScenesPagerAdapter(FragmentManager fm, UserStory userStory, Story story) {
        super(fm);

        this.userStory = userStory;
        this.story = story;
    }

    @Override
    public Fragment getItem(int i) {

        // f stays null only without a user story, when getCount reports no pages.
        DSFragment f = null;
        if (userStory != null) {
            if (i < userStory.getScenesCount()) {
                SceneCardFragment_ sf;
                f = sf = new SceneCardFragment_();

                List<Take> takes = userStory.takes();
                // The takes list can be shorter than the scene count; a page with no take at its
                // index is built without one.
                if (takes.size() > i) {
                    Take take = userStory.takes().get(i);
                    sf.setTake(take);
                }
                // story must not be null whenever a user story is set, as both branches read from
                // it.
                sf.setStoryTitle(story.getTitle());

            } else {
                // An existing upload card is refreshed and returned again rather than rebuilt,
                // which keeps its instance and state.
                if (uploadCardFragment != null) {
                    uploadCardFragment.refreshLayout();
                } else {
                    uploadCardFragment = new UploadCardFragment_();
                    uploadCardFragment.setUserStory(userStory);
                    uploadCardFragment.setStory(story);

                    uploadCardFragment.setUserStoryTitleRequired(story.isTitleRequired());
                    uploadCardFragment.setUserStoryTitleEditable(story.isTitleEditable());
                    uploadCardFragment.setUserStoryDescriptionRequired(story.isDescriptionRequired());
                    uploadCardFragment.setUserStoryDescriptionEditable(story.isDescriptionEditable());
                }
                f = uploadCardFragment;
            }
        }

        return f;
    }

    @Override
    public int getCount() {
        return (userStory != null) ? (userStory.scenesCount.intValue() + 1) : 0;
    }

    public UploadCardFragment_ getUploadCardFragment() {
        return uploadCardFragment;
    }
}
