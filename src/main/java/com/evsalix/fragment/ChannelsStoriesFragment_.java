/*
 * Subclass of ChannelsStoriesFragment that supplies the wiring the parent relies on. It injects
 * the REST client and session manager beans and inflates the stories layout when the parent
 * returns no view. It binds the background image and the list with an item-click handler, and
 * saves and restores five string fields across recreation. Overridden UI methods repost the
 * parent's code to the main thread, and loading methods run the parent's code on a background
 * executor. Instances come from builder(), which attaches the arguments bundle.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.evsalix.R;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.Story;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChannelsStoriesFragment_
    extends ChannelsStoriesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects view-binding listeners for this instance; init_ registers this fragment with it
     * while it is the current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped to this instance's around init_ and
        // super.onCreate and the earlier one put back afterwards, so registrations made during
        // creation land on this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans and saved fields are set before super.onCreate, so the parent's onCreate already
        // sees the restored channel fields and the injected clients.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so view lookups made while no
        // layout exists yield null.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // A view returned by the parent takes precedence; the stories layout is inflated only when
        // the parent returns null, and it is not attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_stories, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view reference here makes later findViewById calls return null instead of
        // views from a destroyed layout.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
        sessionManager = SessionManager_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged once the view exists, which is where the view fields and the list
        // click listener are bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChannelsStoriesFragment_.FragmentBuilder_ builder() {
        return new ChannelsStoriesFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields become null when an id is missing from the layout; the click listener below is
        // set only when the list view is found.
        this.storiesBackground = ((ImageView) hasViews.findViewById(R.id.stories_background));
        this.listView = ((ListView) hasViews.findViewById(R.id.stories_list));
        {
            View view = hasViews.findViewById(R.id.stories_list);
            if (view!= null) {
                AdapterView.OnItemClickListener newListener = new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position comes straight from the ListView, so it counts any header
                        // views the list holds.
                        ChannelsStoriesFragment_.this.clickOnItem(position);
                    }

                };
                ((ListView) view).setOnItemClickListener(newListener);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only these five string fields survive recreation; restoreSavedInstanceState_ reads them
        // back under the same keys.
        bundle_.putString("mChannelId", mChannelId);
        bundle_.putString("mChannelTitle", mChannelTitle);
        bundle_.putString("channelColor", channelColor);
        bundle_.putString("popupUserStoryId", popupUserStoryId);
        bundle_.putString("mChannelName", mChannelName);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation there is no bundle, so the fields keep their current values.
        if (savedInstanceState!= null) {
            this.mChannelId = savedInstanceState.getString("mChannelId");
            this.mChannelTitle = savedInstanceState.getString("mChannelTitle");
            this.channelColor = savedInstanceState.getString("channelColor");
            this.popupUserStoryId = savedInstanceState.getString("popupUserStoryId");
            this.mChannelName = savedInstanceState.getString("mChannelName");
        }
    }

    /**
     * Bound to the main looper, so every call posted through it below runs on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void refreshListViewWithData(final List<Object> dataList) {
        // Posting always defers the parent's call to a later turn of the main loop, even when
        // already on the UI thread, so callers return before the list is refreshed.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.refreshListViewWithData(dataList);
            }

        });
    }

    @Override
    public void clickOnRecButton(final View storyCell, final Story story) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.clickOnRecButton(storyCell, story);
            }

        });
    }

    @Override
    public void hideActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.hideActionBar();
            }

        });
    }

    @Override
    public void loadData() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // Callers of loadData return at once; the parent's body runs later on the main
                // thread.
                ChannelsStoriesFragment_.super.loadData();
            }

        });
    }

    @Override
    public void clickOnUserStoryCell(final UserStory userStory) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.clickOnUserStoryCell(userStory);
            }

        });
    }

    @Override
    public void setActionBarTitle(final String title) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.setActionBarTitle(title);
            }

        });
    }

    @Override
    public void updateHeaderView(final String headerBackground, final String headerLogo) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.updateHeaderView(headerBackground, headerLogo);
            }

        });
    }

    @Override
    public void removeHeaderView(final View headerView) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.removeHeaderView(headerView);
            }

        });
    }

    @Override
    public void clickOnUserStoryCellButton(final UserStory userStory) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.clickOnUserStoryCellButton(userStory);
            }

        });
    }

    @Override
    public void showActionBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.showActionBar();
            }

        });
    }

    @Override
    public void setActionBarTransparency(final double transparency) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.setActionBarTransparency(transparency);
            }

        });
    }

    @Override
    public void clickOnPopupMenuButton(final UserStory userStory, final View source) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.clickOnPopupMenuButton(userStory, source);
            }

        });
    }

    @Override
    public void clickOnPlayButton(final View storyCell, final Story story) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.clickOnPlayButton(storyCell, story);
            }

        });
    }

    @Override
    public void setDividerHeight(final int heightInDp) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChannelsStoriesFragment_.super.setDividerHeight(heightInDp);
            }

        });
    }

    @Override
    public void loadFirstStoryForChannelWithId(final String channelId) {
        // The parent's body runs on the background executor, off the UI thread, so any view
        // changes it makes have to go through the posted methods above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ChannelsStoriesFragment_.super.loadFirstStoryForChannelWithId(channelId);
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught-exception handler, as it
                    // would be if it escaped the thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void removeUserStories() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // Same background dispatch and error routing as
                    // loadFirstStoryForChannelWithId.
                    ChannelsStoriesFragment_.super.removeUserStories();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadStories(final int page) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The page number is captured as a final parameter, so the task uses the value
                    // passed at call time.
                    ChannelsStoriesFragment_.super.loadStories(page);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChannelsStoriesFragment_.FragmentBuilder_, ChannelsStoriesFragment>
    {


        @Override
        public ChannelsStoriesFragment build() {
            // build returns this subclass with the builder's arguments attached, so the bean, view
            // and thread wiring above is in place.
            ChannelsStoriesFragment_ fragment_ = new ChannelsStoriesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
