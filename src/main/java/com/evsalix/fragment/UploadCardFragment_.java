/*
 * Wraps UploadCardFragment with view lookup, click wiring, state saving and a builder. onCreate
 * installs this fragment's own notifier while init_ runs, so the fragment registers itself on that
 * notifier, gets its sessionManager and restores saved fields before super.onCreate runs; the
 * earlier notifier is put back afterwards. onCreateView keeps the root view in contentView_, and
 * onViewCreated fires the notifier, which calls onViewChanged to bind the views, attach click
 * handlers and then call afterViews. findViewById searches only contentView_, which onDestroyView
 * clears. refreshLayout defers the superclass's refreshLayout to the main thread.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.SessionManager_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UploadCardFragment_ extends UploadCardFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while onCreate has it installed; onViewCreated notifies
     * it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view of the fragment, set in onCreateView and cleared in onDestroyView; findViewById
     * and the view binding depend on it.
     */
    private View contentView_;
    /**
     * Bound to the main looper, so refreshLayout runs the superclass work on the UI thread
     * whichever thread calls it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public UploadCardFragment_()
    {
    }

    /**
     * Builds instances of this subclass, with arguments, through FragmentBuilder_.
     */
    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    /**
     * Runs inside onCreate after this fragment's notifier is installed, so the registration lands
     * on onViewChangedNotifier_. Fields are restored before super.onCreate, so the superclass
     * already sees the saved values.
     */
    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        sessionManager = SessionManager_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, and finds only views inside this
     * fragment's own root.
     */
    public View findViewById(int id)
    {
        return contentView_ != null ? contentView_.findViewById(id) : null;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier hands back the notifier that was current, which the last step restores.
        // Registrations made during init_ and super.onCreate therefore go only to this fragment's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view returned by the superclass wins. Otherwise fragment_upload is inflated with
        // attachToRoot false, because the fragment manager adds the root to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if(contentView_ == null)
            contentView_ = inflater.inflate(R.layout.fragment_upload, container, false);
        return contentView_;
    }

    public void onDestroyView()
    {
        // Cleared before super.onDestroyView so that lookups after this point return null and do
        // not reach the destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Binds each field by id. An id missing from the layout leaves its field null and skips its
     * listener, and a view of a different type throws ClassCastException at the cast.
     */
    public void onViewChanged(HasViews hasViews)
    {
        disableStoryTitleTextView = (TextView)hasViews.findViewById(R.id.upload_disable_story_title_textview);
        twShareTableRow = (TableRow)hasViews.findViewById(R.id.upload_share_tw_row);
        uploadDisableWrapper = (LinearLayout)hasViews.findViewById(R.id.upload_disable_wrapper);
        titleTextView = (TextView)hasViews.findViewById(R.id.upload_title_textview);
        disableSceneShottedTextView = (TextView)hasViews.findViewById(R.id.upload_disable_scene_shotted_textview);
        twCheckBox = (CheckBox)hasViews.findViewById(R.id.upload_tw_checkbox);
        descriptionRow = (TableRow)hasViews.findViewById(R.id.upload_description_row_wrapper);
        fbCheckBox = (CheckBox)hasViews.findViewById(R.id.upload_fb_checkbox);
        uploadScrollView = (ScrollView)hasViews.findViewById(R.id.upload_scrollView);
        storyTitleTextView = (TextView)hasViews.findViewById(R.id.upload_story_title_textview);
        fbShareTableRow = (TableRow)hasViews.findViewById(R.id.upload_share_fb_row);
        descriptionTextView = (TextView)hasViews.findViewById(R.id.upload_description_textview);
        recMoreSceneTextView = (TextView)hasViews.findViewById(R.id.upload_rec_more_scene_textView);
        sceneShottedTextView = (TextView)hasViews.findViewById(R.id.upload_scene_shotted_textview);
        titleRow = (TableRow)hasViews.findViewById(R.id.upload_title_row_wrapper);
        // The two next image views are not kept in fields; they are looked up only to attach their
        // click handlers.
        View view = hasViews.findViewById(R.id.upload_description_next_imageview);
        if(view != null)
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    UploadCardFragment_.this.descriptionNextImageViewClicked();
                }
            });
        view = hasViews.findViewById(R.id.upload_title_next_imageview);
        if(view != null)
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    UploadCardFragment_.this.titleNextImageViewClicked();
                }
            });
        if(recMoreSceneTextView != null)
            recMoreSceneTextView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    UploadCardFragment_.this.recMoreScenesTextViewClicked();
                }
            });
        if(titleTextView != null)
            titleTextView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    UploadCardFragment_.this.titleTextViewClicked();
                }
            });
        // The clicked checkbox is passed on, so the handler can read its checked state.
        if(fbCheckBox != null)
            fbCheckBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    UploadCardFragment_.this.facebookCheckBoxClicked(view);
                }
            });
        if(descriptionTextView != null)
            descriptionTextView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    UploadCardFragment_.this.descriptionTextViewClicked();
                }
            });
        if(twCheckBox != null)
            twCheckBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view)
                {
                    UploadCardFragment_.this.twitterCheckBoxClicked(view);
                }
            });
        // Called last, so afterViews sees every field already bound and every listener attached.
        afterViews();
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated and triggers onViewChanged, which looks views up
        // through contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Each key must match its counterpart in restoreSavedInstanceState_. putParcelable
        // requires that story's type implements Parcelable.
        outState.putParcelable("story", story);
        outState.putBoolean("userStoryDescriptionEditable", userStoryDescriptionEditable);
        outState.putBoolean("userStoryTitleRequired", userStoryTitleRequired);
        outState.putString("userStoryId", userStoryId);
        outState.putBoolean("userStoryDescriptionRequired", userStoryDescriptionRequired);
        outState.putBoolean("userStoryTitleEditable", userStoryTitleEditable);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState)
    {
        // On first creation the bundle is null and the fields keep their initial values. A missing
        // boolean key reads as false, and a missing string reads as null.
        if(savedInstanceState != null)
        {
            story = savedInstanceState.getParcelable("story");
            userStoryDescriptionEditable = savedInstanceState.getBoolean("userStoryDescriptionEditable");
            userStoryTitleRequired = savedInstanceState.getBoolean("userStoryTitleRequired");
            userStoryId = savedInstanceState.getString("userStoryId");
            userStoryDescriptionRequired = savedInstanceState.getBoolean("userStoryDescriptionRequired");
            userStoryTitleEditable = savedInstanceState.getBoolean("userStoryTitleEditable");
        }
    }

    public void refreshLayout()
    {
        // The work is posted even when the caller is already on the main thread, so the refresh
        // always happens later and never inline.
        handler_.post(new Runnable() {

            public void run()
            {
                // Calls the base implementation directly; calling refreshLayout here would post
                // again without end.
                UploadCardFragment_.super.refreshLayout();
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, UploadCardFragment>
    {

        public UploadCardFragment build()
        {
            // Returns this subclass, typed as the base class, with the arguments the builder has
            // collected.
            UploadCardFragment_ fragment_ = new UploadCardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
