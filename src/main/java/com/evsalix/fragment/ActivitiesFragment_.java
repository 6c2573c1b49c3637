/*
 * Wraps ActivitiesFragment. onCreate injects the REST client and registers this object for
 * view-change callbacks. onCreateView keeps the root view that findViewById searches, and
 * onViewCreated then binds the progress bar and list view fields. refreshListView, showLoadingView
 * and hideLoadingView are posted to the main looper, while loadActivitiesForType runs on a
 * background executor, so a call to any of the UI methods from the worker thread still reaches the
 * UI thread. builder() returns FragmentBuilder_, which creates this subclass so the injection
 * takes place.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evsalix.R;
import com.evsalix.rest.RestClientProxy_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActivitiesFragment_
    extends com.evsalix.fragment.ActivitiesFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; findViewById relies on it being null before onCreateView runs
     * and after onDestroyView.
     */
    private View contentView_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null instead of throwing while no view exists, so lookups before onCreateView or
        // after onDestroyView come back empty.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins. The fragment_activities layout is inflated only
        // when the superclass returns null, with attachToRoot false so the fragment manager
        // attaches it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_activities, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super.onDestroyView so the fragment holds no reference to the destroyed
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Registration goes to the notifier made current in onCreate, so it must run inside that
        // window.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() is available here because a fragment's onCreate runs only after it is
        // attached.
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view fields are bound only after super.onViewCreated returns, so they are not yet
        // set for this view while that method runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ActivitiesFragment_.FragmentBuilder_ builder() {
        return new ActivitiesFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either field ends up null if its id is missing from the layout.
        loadingView = ((ProgressBar) hasViews.findViewById(R.id.activities_loading));
        listView = ((ListView) hasViews.findViewById(R.id.activities_list_view));
    }

    @Override
    public void refreshListView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ActivitiesFragment_.super.refreshListView();
            }

        }
        );
    }

    @Override
    public void showLoadingView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ActivitiesFragment_.super.showLoadingView();
            }

        }
        );
    }

    @Override
    public void hideLoadingView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ActivitiesFragment_.super.hideLoadingView();
            }

        }
        );
    }

    @Override
    public void loadActivitiesForType(final int activityType) {
        // Each call queues its own task; an exception thrown inside goes to the default uncaught
        // exception handler instead of being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ActivitiesFragment_.super.loadActivitiesForType(activityType);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ActivitiesFragment_.FragmentBuilder_, ActivitiesFragment>
    {


        @Override
        public ActivitiesFragment build() {
            // Instantiates the subclass rather than ActivitiesFragment, so injection and view
            // binding happen; args holds whatever arguments the builder collected.
            ActivitiesFragment_ fragment_ = new ActivitiesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
