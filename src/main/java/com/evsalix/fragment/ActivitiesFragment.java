/*
 * Shows a list of activity entries fetched from the REST client, choosing the news or the
 * following stream by an int type set before the fragment's activity is created. onActivityCreated
 * starts a background load. That load posts showLoadingView, then the result via refreshListView,
 * then hideLoadingView to the UI thread. The adapter built there sends cover and user taps back
 * through this fragment to the host activity's callbacks. The host must implement
 * ActivitiesFragmentCallbacks, which onAttach enforces, and mCallbacks is cleared on detach so
 * later taps are dropped.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evsalix.R;
import com.evsalix.adapter.ActivityStreamAdapter;
import com.evsalix.model.Activities;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_activities)
public class ActivitiesFragment extends DSFragment implements ActivityStreamAdapter.ActivityStreamAdapterListener {

    /**
     * These hold the same numbers, 1 and 2, as the TYPE_ constants in
     * ActivitiesTabsFragmentCallbacks.
     */
    public static final int TYPE_NEWS = 1;
    public static final int TYPE_FOLLOWING = 2;
    /**
     * Holds the last fetched stream; it is written on the background thread and read by
     * refreshListView on the UI thread.
     */
    protected Activities mActivities = null;
    @ViewById(R.id.activities_loading) ProgressBar loadingView;

    @ViewById(R.id.activities_list_view) ListView listView;
    @Bean RestClientProxy restClientProxy;
    // Activity stream adapter
    private ActivityStreamAdapter adapter;
    // Fragment callbacks
    ActivitiesFragmentCallbacks mCallbacks = null;
    private int type = TYPE_NEWS;

    /**
     * Only has an effect when called before onActivityCreated, because the type is read just once
     * there to start the load.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void clickOnCover(UserStory userStory) {
        if (mCallbacks != null) {
            mCallbacks.clickOnCover(userStory);
        }
    }

    @Override
    public void clickOnUser(User user) {
        if (mCallbacks != null) {
            mCallbacks.clickOnUser(user);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Load activities for the type
        loadActivitiesForType(type);

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Background void loadActivitiesForType(int activityType) {

        showLoadingView();

        // A type other than TYPE_NEWS or TYPE_FOLLOWING fetches nothing and leaves mActivities as
        // it was, so refreshListView redraws the earlier result, or does nothing if there is none.
        try {
            // News activities
            if (activityType == TYPE_NEWS) {
                mActivities = restClientProxy.getClient().getNewsActivityStream();
            }
            // Following activities
            else if (activityType == TYPE_FOLLOWING) {
                mActivities = restClientProxy.getClient().getFollowingActivityStream();
            }
            // Refresh ui
            refreshListView();
        } catch (Exception exception) {
            handleRestClientException(exception);
        } finally {
            // The finally block posts the hide after the refresh, so the spinner goes away both on
            // success and after handleRestClientException reports a failure.
            hideLoadingView();
        }

    }

    @UiThread protected void refreshListView() {

        if (mActivities != null) {
            // A fresh adapter is built on every refresh instead of updating the old one, and its
            // entries come from the activities field of the result.
            adapter = new ActivityStreamAdapter(getActivity());
            adapter.setListener(this);
            adapter.setEntries(mActivities.activities);
            listView.setAdapter(adapter);
        }

    }

    @UiThread protected void showLoadingView() {

        // The view field is null until the layout is bound, so the check skips the change then
        // instead of throwing.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

    }

    @UiThread protected void hideLoadingView() {

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time with a clear
            // message, rather than later at the first tap.
            mCallbacks = (ActivitiesFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ActivitiesFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mCallbacks = null;
    }

    public static interface ActivitiesFragmentCallbacks {

        void clickOnCover(UserStory userStory);
        void clickOnUser(User user);

    }

}
