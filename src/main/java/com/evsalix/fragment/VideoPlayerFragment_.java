/*
 * Extends VideoPlayerFragment to supply its fragment_video_player view and bind the VideoView. It
 * has no thread hops and injects nothing, so every method here runs on the caller's thread.
 * onCreate registers the fragment on its own notifier, onViewCreated fires that notifier, and
 * onViewChanged sets videoView.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evsalix.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_video_player, binds the video view and then calls afterViews.
 */
public final class VideoPlayerFragment_
    extends VideoPlayerFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Current only during onCreate, so registration in init_ ties this fragment to its own
     * notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must happen while this notifier is current, so init_ runs before
        // super.onCreate and the old notifier is restored last.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null before the view exists and after it is destroyed.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, since the fragment manager places the returned view in
        // container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_video_player, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing first makes lookups during teardown return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static VideoPlayerFragment_.FragmentBuilder_ builder() {
        return new VideoPlayerFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // videoView stays null if tutorial_video_view is missing, and afterViews then sees null.
        videoView = ((VideoView) hasViews.findViewById(R.id.tutorial_video_view));
        // Last, once the view is bound.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<VideoPlayerFragment_.FragmentBuilder_, VideoPlayerFragment>
    {


        @Override
        public VideoPlayerFragment build() {
            // Builds the subclass so view binding and afterViews happen, then attaches args.
            VideoPlayerFragment_ fragment_ = new VideoPlayerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
