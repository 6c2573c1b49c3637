/*
 * Hosts a two-page pager for the news and following activity streams, with two text labels acting
 * as tabs. onActivityCreated colours the news label and wires a page-change listener. That
 * listener recolours both labels, tells the host which stream is shown and records tracker events.
 * The method then sets the pager adapter and reports the news page as the first one displayed.
 * Tapping a label moves the pager, which reaches the same listener. The host must implement
 * ActivitiesTabsFragmentCallbacks, checked in onAttach and cleared in onDetach.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.adapter.ActivitiesTabPagerAdapter;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_activities_tabs)
public class ActivitiesTabsFragment extends DSFragment {

    // Fragment callbacks
    ActivitiesTabsFragmentCallbacks mCallbacks = null;

    /**
     * TYPE_NEWS and TYPE_FOLLOWING are each one more than the pager position they stand for, and
     * the click handlers rely on that offset.
     */
    public static interface ActivitiesTabsFragmentCallbacks {
        int TYPE_NEWS = 1;
        int TYPE_FOLLOWING = 2;

        void activitiesPageDisplayed(int type);
    }

    // News tab label
    @ViewById(R.id.activities_news_textview)
    TextView newsTextView;

    // Followers tab label
    @ViewById(R.id.activities_followers_textview)
    TextView followersTextView;

    // Pager
    @ViewById(R.id.activities_pager) ViewPager viewPager;

    ActivitiesTabPagerAdapter adapter;

    @Override
    public void onResume() {

        super.onResume();

        // Shiny stats
        EvsaLixTracker.getInstance().trackShinyStatPageview("Attivit\u00e0", "Attivit\u00e0", "su di te");

    }

    //
    // Activity lifecycle
    //

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Mark news as selected
        newsTextView.setTextColor(Color.parseColor("#0099FF"));
        // Create adapter
        adapter = new ActivitiesTabPagerAdapter(getActivity().getSupportFragmentManager());
        // Set adapter and callbacks to the pager view
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Set selected color to the currently selected tab
                newsTextView.setTextColor(Color.parseColor(position == 0 ? "#0099FF" : "#000000"));
                // Set selected color to the currently selected tab
                followersTextView.setTextColor(Color.parseColor(position == 1 ? "#0099FF" : "#000000"));
                // Display feed page
                if (mCallbacks != null) {
                    // The host notification and both tracker calls sit inside the null check, so
                    // nothing is reported or tracked while the fragment is detached.
                    mCallbacks.activitiesPageDisplayed(position == 0 ? ActivitiesTabsFragmentCallbacks.TYPE_NEWS : ActivitiesTabsFragmentCallbacks.TYPE_FOLLOWING);
                    // Shiny stats
                    EvsaLixTracker.getInstance().trackShinyStatEvent("Home", String.format("Attivit\u00e0 | %s", position == 0 ? "su di te" : "che segui"));
                    EvsaLixTracker.getInstance().trackShinyStatPageview("Attivit\u00e0", "Attivit\u00e0", position == 0 ? "su di te" : "che segui");
                }
            }
        });
        viewPager.setAdapter(adapter);
        // Initially display the news tab
        if (mCallbacks != null) {
            // The starting page is reported here explicitly, so the host learns that the news
            // stream is shown before any page change happens.
            mCallbacks.activitiesPageDisplayed(ActivitiesTabsFragmentCallbacks.TYPE_NEWS);
        }
    }

    //
    // IBActions
    //

    @Click (R.id.activities_news_textview) void clickOnNewsLabel() {

        // TYPE_NEWS - 1 gives position 0; a page change made this way then reaches onPageSelected,
        // which recolours the labels and notifies the host.
        viewPager.setCurrentItem(ActivitiesTabsFragmentCallbacks.TYPE_NEWS - 1, true);

    }

    @Click (R.id.activities_followers_textview) void clickOnFollowersLabel() {

        // TYPE_FOLLOWING - 1 gives position 1, the second page.
        viewPager.setCurrentItem(ActivitiesTabsFragmentCallbacks.TYPE_FOLLOWING - 1, true);

    }

    //
    // Fragment lifecycle management
    //

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            mCallbacks = (ActivitiesTabsFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ActivitiesTabsFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mCallbacks = null;
    }

}
