/*
 * Wraps ActivitiesTabsFragment with view lookup and click wiring only. onCreate registers this
 * object as a view-change listener, and onCreateView keeps the root view, inflating
 * fragment_activities_tabs when the superclass gives none. onViewCreated then binds the two tab
 * labels and the pager and attaches clicks that call clickOnNewsLabel and clickOnFollowersLabel.
 * Nothing is injected and no method is moved to another thread.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evsalix.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActivitiesTabsFragment_
    extends com.evsalix.fragment.ActivitiesTabsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs findViewById; set in onCreateView and cleared in onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting back the earlier notifier limits the registration made in init_ to this
        // fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // No view yet, or none any more, means null, so binding only works between onCreateView
        // and onDestroyView, which onViewCreated guarantees.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own root; the layout is inflated only as a fallback and
        // left unattached, since the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_activities_tabs, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass's onViewCreated, so the label and pager fields are set only
        // once that method returns.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ActivitiesTabsFragment_.FragmentBuilder_ builder() {
        return new ActivitiesTabsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        newsTextView = ((TextView) hasViews.findViewById(R.id.activities_news_textview));
        followersTextView = ((TextView) hasViews.findViewById(R.id.activities_followers_textview));
        // The pager gets no listener here; only the two labels are made clickable.
        viewPager = ((ViewPager) hasViews.findViewById(R.id.activities_pager));
        // Listeners are attached only to views the layout has; a missing label simply gets no
        // click handling.
        if (newsTextView!= null) {
            // Handlers are attached anew each time the view is created, because each new hierarchy
            // has new TextViews.
            newsTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActivitiesTabsFragment_.this.clickOnNewsLabel();
                }

            }
            );
        }
        if (followersTextView!= null) {
            followersTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActivitiesTabsFragment_.this.clickOnFollowersLabel();
                }

            }
            );
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ActivitiesTabsFragment_.FragmentBuilder_, ActivitiesTabsFragment>
    {


        @Override
        public ActivitiesTabsFragment build() {
            // Builds the subclass so the view binding above runs; the builder's args become the
            // fragment's arguments.
            ActivitiesTabsFragment_ fragment_ = new ActivitiesTabsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
