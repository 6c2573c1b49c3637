/*
 * Extends TrimmerFragment with its view wiring and thread hops. onCreateView supplies
 * fragment_trimmer, and onViewCreated leads to onViewChanged, which binds the TextureVideoView and
 * the play and pause buttons, hooks four clicks and then calls afterViews. showPlayButton,
 * showPauseButton and onVideoPrepared are all re-posted to the main looper, so any thread may call
 * them and the superclass bodies still change views on the UI thread. Nothing is injected; init_
 * only registers the listener. Instances are made through builder().
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evsalix.R;
import com.evsalix.util.TextureVideoView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Final, and the type builder() creates, so the overrides below replace the superclass versions
 * for every instance made that way.
 */
public final class TrimmerFragment_
    extends TrimmerFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Main-looper handler shared by the three posted methods, so their superclass bodies always
     * run on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must happen while this notifier is current, which is why init_ sits between
        // the two replaceNotifier calls.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null when no root view exists, so callers before onCreateView or after onDestroyView get
        // null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the superclass returns no view, without attaching to container.
            contentView_ = inflater.inflate(R.layout.fragment_trimmer, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Only registration happens here; the notifier made current in onCreate receives it.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the fields and finally calls afterViews, all after
        // the superclass onViewCreated has returned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        videoView = ((TextureVideoView) hasViews.findViewById(R.id.trimmer_videoView));
        playButton = ((ImageButton) hasViews.findViewById(R.id.trimmer_play_button));
        pauseButton = ((ImageButton) hasViews.findViewById(R.id.trimmer_pause_button));
        {
            // Play and pause are both stored and clickable; the ok and cancel buttons below are
            // looked up only to attach listeners.
            View view = hasViews.findViewById(R.id.trimmer_play_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TrimmerFragment_.this.clickOnPlayButton();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.trimmer_pause_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TrimmerFragment_.this.clickOnPauseButton();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.trimmer_ok_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TrimmerFragment_.this.clickOnOkButton();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.trimmer_cancel_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TrimmerFragment_.this.clickOnCancelButton();
                    }

                }
                );
            }
        }
        // Called after every field and listener is set, so afterViews may use videoView and the
        // buttons, which stay null if their ids are missing.
        afterViews();
    }

    @Override
    void showPlayButton() {
        // Posted so that a call from a media callback or worker thread still toggles the buttons
        // on the UI thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TrimmerFragment_.super.showPlayButton();
            }

        }
        );
    }

    @Override
    void showPauseButton() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TrimmerFragment_.super.showPauseButton();
            }

        }
        );
    }

    @Override
    public void onVideoPrepared() {
        // Public, unlike the button toggles; its body is deferred to the main looper and runs
        // after the caller returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TrimmerFragment_.super.onVideoPrepared();
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TrimmerFragment>
    {


        @Override
        public TrimmerFragment build() {
            // Creates the subclass rather than TrimmerFragment, so the posting overrides are in
            // force, and passes on the collected args.
            TrimmerFragment_ fragment_ = new TrimmerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
