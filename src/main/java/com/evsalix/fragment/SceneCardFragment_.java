/*
 * Sets up SceneCardFragment in onCreate by restoring takeId and storyTitle from saved state, and
 * writes the same two strings back in onSaveInstanceState, so a recreated card keeps its take and
 * story title. When the view is created, onViewChanged binds ten views and attaches three click
 * handlers before calling afterViews. refreshLayout can be called from any thread because its base
 * body is posted to the main looper.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SceneCardFragment_
    extends SceneCardFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * A main-looper handler used only to move refreshLayout onto the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier lets init_ register it, and restoring the old one
        // afterwards keeps other components unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no root view held, every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflates fragment_scene only when the base class returned no view, and leaves adding
            // it to the container to the fragment manager.
            contentView_ = inflater.inflate(R.layout.fragment_scene, container, false);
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
        // Restoring inside init_, which runs before super.onCreate, means the base onCreate
        // already sees the saved takeId and storyTitle.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All ten fields are assigned before any listener or afterViews, so afterViews can use
        // them; any id missing from the layout leaves its field null.
        sceneTitleTextView = ((TextView) hasViews.findViewById(R.id.scene_title_textview));
        scenePositionTextView = ((TextView) hasViews.findViewById(R.id.scene_position_textview));
        sceneDurationSecondsTextView = ((TextView) hasViews.findViewById(R.id.scene_duration_seconds_textview));
        sceneDurationTextView = ((TextView) hasViews.findViewById(R.id.scene_duration_textview));
        storyTitleTextView = ((TextView) hasViews.findViewById(R.id.scene_story_title_textview));
        muteButton = ((ImageButton) hasViews.findViewById(R.id.scene_mute_button));
        thumbWrapper = ((RelativeLayout) hasViews.findViewById(R.id.scene_thumb_wrapper));
        thumbImageView = ((ImageView) hasViews.findViewById(R.id.scene_thumb_imageview));
        playButton = ((ImageButton) hasViews.findViewById(R.id.scene_thumb_play_button));
        thumbDateTextView = ((TextView) hasViews.findViewById(R.id.scene_thumb_date_textview));
        {
            // The mute button is looked up again instead of reusing muteButton, and a missing view
            // simply gets no listener.
            View view = hasViews.findViewById(R.id.scene_mute_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SceneCardFragment_.this.clickOnMuteInfoButton();
                    }

                }
                );
            }
        }
        {
            // The play button is found again by id, and its tap goes to clickOnPlayButton.
            View view = hasViews.findViewById(R.id.scene_thumb_play_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SceneCardFragment_.this.clickOnPlayButton();
                    }

                }
                );
            }
        }
        {
            // The delete button has no field and is looked up only to attach its click handler.
            View view = hasViews.findViewById(R.id.scene_delete_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SceneCardFragment_.this.clickOnDeleteButton();
                    }

                }
                );
            }
        }
        // Runs last, after fields and listeners are in place, and again for every new view of this
        // fragment.
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_. If only one side is
        // renamed, the restore reads null without any error.
        outState.putString("takeId", takeId);
        outState.putString("storyTitle", storyTitle);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation the bundle is null, so both fields keep their current values.
        if (savedInstanceState!= null) {
            takeId = savedInstanceState.getString("takeId");
            storyTitle = savedInstanceState.getString("storyTitle");
        }
    }

    @Override
    public void refreshLayout() {
        // The call returns before the layout changes, and the base refreshLayout runs on the main
        // thread even if the caller is a worker.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SceneCardFragment_.super.refreshLayout();
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SceneCardFragment>
    {


        @Override
        public SceneCardFragment build() {
            // The builder's arguments are set on a new SceneCardFragment_, which is then returned
            // as a SceneCardFragment.
            SceneCardFragment_ fragment_ = new SceneCardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
