/*
 * Subclass of ScenesFragment that wires its views, click handlers, saved state and thread dispatch
 * around the base fragment's lifecycle. onCreate installs this instance's notifier while init_
 * registers the object as a listener and restores the saved flag. onCreateView keeps the root in
 * contentView_, and onViewCreated fires the notifier, which calls onViewChanged to look up each
 * widget, attach click listeners and then call setupViews. Several base methods are overridden so
 * their work is posted to the main looper, while the gallery copy runs on a background executor.
 * Instances are made through the nested builder, which passes on the argument bundle.
 */
package com.evsalix.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.Take;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScenesFragment_
    extends ScenesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listener registered during onCreate and is fired once per view creation from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread calls
     * the overridden methods.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    /**
     * Root view from onCreateView; null before the view exists and after onDestroyView, and in
     * those windows findViewById returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the static registerOnViewChangedListener call
        // in init_ attach to it. The previous notifier is put back afterwards, so any outer
        // registration is undone in order.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so videoPickerOpened is already restored when the base
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups go through the stored root rather than the activity, so they only find views
        // inside this fragment's layout.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root supplied by the base class wins. Otherwise fragment_scenes is inflated without
        // attaching, because the fragment manager adds the view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_scenes, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so later lookups return null instead of views from a destroyed layout.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the base class has handled the view, so field binding
        // follows super.onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the id is absent from the layout, and the fields are assigned
        // as found with no check.
        storyCover = ((ImageView) hasViews.findViewById(R.id.scenes_story_cover));
        rollButton = ((ImageButton) hasViews.findViewById(R.id.scenes_button_roll));
        nextButton = ((ImageButton) hasViews.findViewById(R.id.scenes_button_next));
        logoImageView = ((ImageView) hasViews.findViewById(R.id.scenes_player_logo_imageview));
        uploadButtonSubtitleTextView = ((TextView) hasViews.findViewById(R.id.upload_button_subtitle_textview));
        rollButtonWrapper = hasViews.findViewById(R.id.roll_button_wrapper);
        uploadButtonWrapper = ((RelativeLayout) hasViews.findViewById(R.id.upload_button_wrapper));
        cameraButton = ((ImageButton) hasViews.findViewById(R.id.scenes_button_camera));
        scenesButtonWrapper = ((RelativeLayout) hasViews.findViewById(R.id.scenes_buttons_wrapper));
        mainView = hasViews.findViewById(R.id.main_view);
        uploadButtonImageView = ((ImageView) hasViews.findViewById(R.id.upload_button_imageview));
        uploadButtonTextView = ((TextView) hasViews.findViewById(R.id.upload_button_textview));
        scenesViewPager = ((ViewPager) hasViews.findViewById(R.id.scenes_pager));
        {
            // A listener is attached only when the view exists. The roll, next and camera handlers
            // each receive the clicked view.
            View view = hasViews.findViewById(R.id.scenes_button_roll);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ScenesFragment_.this.rollButtonClicked(view);
                    }

                }
                );
            }
        }
        {
            // The click is taken by the wrapper layout, not an inner button, and its handler takes
            // no argument.
            View view = hasViews.findViewById(R.id.upload_button_wrapper);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ScenesFragment_.this.uploadButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.scenes_button_next);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ScenesFragment_.this.nextButtonClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.scenes_button_camera);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ScenesFragment_.this.cameraButtonClicked(view);
                    }

                }
                );
            }
        }
        // Runs last, so setupViews can rely on every field above being bound and every listener
        // attached.
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in restoreSavedInstanceState_, or the flag falls back
        // to false after recreation.
        outState.putBoolean("videoPickerOpened", videoPickerOpened);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation the bundle is null and the field keeps its initial value. getBoolean
        // returns false when the key is missing.
        if (savedInstanceState!= null) {
            videoPickerOpened = savedInstanceState.getBoolean("videoPickerOpened");
        }
    }

    @Override
    public void setStoriesPagerCurrentItem(final int pageIndex, final boolean smoothScroll) {
        // Posting defers the base call to the main queue, so it runs after the current message
        // even when called on the UI thread. Callers get no completion signal.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesFragment_.super.setStoriesPagerCurrentItem(pageIndex, smoothScroll);
            }

        }
        );
    }

    @Override
    public void showVideoPicker() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesFragment_.super.showVideoPicker();
            }

        }
        );
    }

    @Override
    public void showMainViewAndSetCurrentItemDelayed(final int index) {
        // The index is captured as a final parameter, so the value at call time is the one used
        // when the runnable runs later.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ScenesFragment_.super.showMainViewAndSetCurrentItemDelayed(index);
            }

        }
        );
    }

    @Override
    public void copyFileFromGallery(final Take take, final Uri fileUri) {
        // Runs the base copy on an executor thread with no delay instead of on the caller's
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ScenesFragment_.super.copyFileFromGallery(take, fileUri);
                } catch (Throwable e) {
                    // Any throwable is passed to the default uncaught handler, so a failed copy
                    // behaves like an uncaught crash instead of vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ScenesFragment>
    {


        @Override
        public ScenesFragment build() {
            // The builder creates this subclass rather than the base class, so all the wiring
            // above is present. The collected args become the fragment's arguments.
            ScenesFragment_ fragment_ = new ScenesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
