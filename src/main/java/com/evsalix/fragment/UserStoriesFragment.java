/*
 * Lists a user's stories, fetching them one page at a time. onActivityCreated attaches an adapter
 * over an empty list, registers the fragment as scroll listener and requests page 1.
 * loadUserStories fetches a page over REST on a background thread, appends it, and has
 * refreshListView update the adapter on the UI thread. Each time scrolling stops at the bottom the
 * next page is requested, until an empty page sets mDidReachEnd. Row clicks go to the host
 * activity, which onAttach requires to implement UserStoriesFragmentCallbacks.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.adapter.UserStoriesAdapter;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.ResponseEntity;

@EFragment(R.layout.fragment_userstories)
public class UserStoriesFragment extends DSFragment
    implements AbsListView.OnScrollListener, UserStoriesAdapter.UserStoriesAdapterListener
{

    /**
     * The host activity from onAttach, null after onDetach; every click handler checks for null
     * before using it.
     */
    UserStoriesFragmentCallbacks mCallbacks = null;

    /**
     * Must be set through setUserId before onActivityCreated. While it fails Utils.isValidString,
     * loadUserStories returns without loading anything.
     */
    String mUserId = null;

    @ViewById(R.id.user_stories_list)
    ListView userStoriesListView;

    ArrayList<UserStory> mUserStories;

    UserStoriesAdapter mAdapter = null;
    /**
     * The page most recently fetched without error; the next page requested is this plus one.
     */
    int mLastPageLoaded = 0;
    /**
     * Set on the background thread and read on the UI thread in onScrollStateChanged, to keep page
     * loads from overlapping.
     */
    boolean mLoadingPage = false;

    /**
     * Set once a page comes back empty; nothing in this class clears it, so loading stops for the
     * fragment's life.
     */
    boolean mDidReachEnd = false;

    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mUserStories = new ArrayList<>();

        mAdapter = new UserStoriesAdapter(getActivity());
        mAdapter.setEntries(mUserStories);
        mAdapter.setListener(this);
        userStoriesListView.setAdapter(mAdapter);
        userStoriesListView.setOnScrollListener(this);

        // Pages are numbered from 1.
        loadUserStories(1);
    }

    @Bean
    RestClientProxy restClientProxy;

    @Background
    void loadUserStories(final int page)
    {
        // Returns early while a page is in flight or after the last page has been seen.
        if (mLoadingPage || mDidReachEnd)
            return;

        if (!Utils.isValidString(mUserId))
            return;

        showProgressDialog();
        mLoadingPage = true;

        try
        {
            ResponseEntity<UserStory[]> responseEntity =
                restClientProxy.getClient().getUserStories(mUserId, page);

            // A null body makes Arrays.asList throw NullPointerException, which the catch block
            // sends to handleRestClientException.
            List<UserStory> newUserStories = Arrays.asList(responseEntity.getBody());

            // Each page is appended to a copy of the list, so the adapter's list changes only when
            // refreshListView hands it the copy, with every story loaded so far, on the UI thread.
            mUserStories = new ArrayList<>(mUserStories);
            mUserStories.addAll(newUserStories);

            // For example, if pages 1 and 2 return ten stories each and page 3 returns none, this
            // sets mDidReachEnd and mLastPageLoaded becomes 3.
            if (newUserStories.size() <= 0)
                mDidReachEnd = true;

            // Recorded even for an empty page.
            mLastPageLoaded = page;

            refreshListView();

        } catch (Exception exception)
        {
            // On failure mLastPageLoaded stays the same, so the next idle scroll at the bottom
            // asks for the same page again.
            handleRestClientException(exception);
        } finally
        {
            // Runs on success and on failure, so the flag and the dialog never stay set after a
            // load.
            mLoadingPage = false;
            dismissProgressDialog();
        }
    }

    @UiThread
    void refreshListView()
    {
        mAdapter.setEntries(mUserStories);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount)
    {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

        // For example, with 20 rows the test passes once position 19 is visible. With an empty
        // list the count minus one is -1, so that test passes too.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
            && userStoriesListView.getLastVisiblePosition() >= userStoriesListView.getCount() - 1
            && !mLoadingPage && !mDidReachEnd)
        {
            loadUserStories(mLastPageLoaded + 1);
        }
    }

    // /////////////////////////////////////////
    // Activity attaching & detaching
    // /////////////////////////////////////////

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Rethrows with a message naming the required interface if the host does not implement
            // it.
            mCallbacks = (UserStoriesFragmentCallbacks) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement UserStoriesFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacks = null;
    }

    // /////////////////////////////////////////
    // UserStoriesAdapterListener implementation
    // /////////////////////////////////////////

    @Override
    public void clickOnCover(View userStoryRow, UserStory userStory)
    {
        if (mCallbacks != null)
            mCallbacks.playUserStory(userStory, true);
    }

    @Override
    public void clickOnTitle(View userStoryRow, UserStory userStory)
    {
        if (mCallbacks != null)
            mCallbacks.playUserStory(userStory, true);
    }

    @Override
    public void clickOnLoveButton(View userStoryRow, UserStory userStory)
    {
        if (mCallbacks != null)
            mCallbacks.showUserStoryLove(userStory);
    }

    @Override
    public void clickOnPlayButton(View userStoryRow, UserStory userStory)
    {
        if (mCallbacks != null)
            mCallbacks.playUserStory(userStory, true);
    }

    @Override
    public void clickOnLovedCount(View userStoryRow, UserStory userStory)
    {
        if (mCallbacks != null)
            mCallbacks.showUserStoryLove(userStory);
    }

    @Override
    public void clickOnMore(View userStoryRow)
    {

    }

    // /////////////////////////////////////////
    // Public interface implemented by the host Activity

    public interface UserStoriesFragmentCallbacks
    {
        /**
         * Each handler above that calls this passes true for autoplay.
         */
        public void playUserStory(UserStory userStory, boolean autoplay);

        public void showUserStoryLove(UserStory userStory);
    }
}
