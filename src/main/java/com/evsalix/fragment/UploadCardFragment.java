/*
 * Shows a card that sums up a user story before upload: its title and number of confirmed takes,
 * plus either an upload form (title, description, Facebook and Twitter share options) once enough
 * takes are confirmed, or a prompt to record more scenes. The host passes in the story, the user
 * story and the edit flags through setters before display. The user story's id, the story and the
 * flags are kept as instance state, so the user story can be reloaded by id after recreation.
 * refreshLayout rebuilds the visible state on each resume and can also be called by the host, and
 * every user action is forwarded to the activity's callbacks.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.SessionManager;
import com.evsalix.model.Story;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_upload)
public class UploadCardFragment extends DSFragment {

    @Bean
    SessionManager sessionManager;

    UserStory userStory;

    /**
     * userStory must be non-null: its id is copied at once into the saved-state field so
     * onActivityCreated can reload the user story after the fragment is recreated, because
     * userStory itself is not saved.
     */
    public void setUserStory(UserStory userStory) {
        this.userStory = userStory;
        userStoryId = userStory.userStoryId;
    }

    @InstanceState
    Story story;

    public void setStory(Story story) {
        this.story = story;
    }

    /**
     * These flags come from the host and survive recreation; the editable flags control whether
     * the title and description rows are shown, and the required flags pick the hint wording.
     */
    @InstanceState
    boolean userStoryTitleEditable;

    @InstanceState
    boolean userStoryDescriptionEditable;

    @InstanceState
    boolean userStoryTitleRequired;

    @InstanceState
    boolean userStoryDescriptionRequired;

    public void setUserStoryTitleEditable(boolean userStoryTitleEditable) {
        this.userStoryTitleEditable = userStoryTitleEditable;
    }

    public void setUserStoryDescriptionEditable(boolean userStoryDescriptionEditable) {
        this.userStoryDescriptionEditable = userStoryDescriptionEditable;
    }

    public void setUserStoryTitleRequired(boolean userStoryTitleRequired) {
        this.userStoryTitleRequired = userStoryTitleRequired;
    }

    public void setUserStoryDescriptionRequired(boolean userStoryDescriptionRequired) {
        this.userStoryDescriptionRequired = userStoryDescriptionRequired;
    }

    @InstanceState
    String userStoryId;

    @ViewById(R.id.upload_story_title_textview)
    TextView storyTitleTextView;

    @ViewById(R.id.upload_scene_shotted_textview)
    TextView sceneShottedTextView;

    @ViewById(R.id.upload_disable_scene_shotted_textview)
    TextView disableSceneShottedTextView;

    @ViewById(R.id.upload_disable_story_title_textview)
    TextView disableStoryTitleTextView;

    @ViewById(R.id.upload_rec_more_scene_textView)
    TextView recMoreSceneTextView;

    @ViewById(R.id.upload_title_textview)
    TextView titleTextView;

    @ViewById(R.id.upload_description_row_wrapper)
    TableRow descriptionRow;

    @ViewById(R.id.upload_title_row_wrapper)
    TableRow titleRow;

    @ViewById(R.id.upload_description_textview)
    TextView descriptionTextView;

    @ViewById(R.id.upload_share_fb_row)
    TableRow fbShareTableRow;

    @ViewById(R.id.upload_share_tw_row)
    TableRow twShareTableRow;

    @ViewById(R.id.upload_fb_checkbox)
    CheckBox fbCheckBox;

    /**
     * Expose the checkboxes so the host can read or set the share state directly.
     */
    public CheckBox getFbCheckBox() {
        return fbCheckBox;
    }

    public CheckBox getTwCheckBox() {
        return twCheckBox;
    }

    @ViewById(R.id.upload_tw_checkbox)
    CheckBox twCheckBox;

    @ViewById(R.id.upload_scrollView)
    ScrollView uploadScrollView;

    @ViewById(R.id.upload_disable_wrapper)
    LinearLayout uploadDisableWrapper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (userStoryId != null) {
            // Keeps an instance already set through setUserStory and only looks it up by id when
            // the field is null, as after a restore.
            userStory = userStory != null ? userStory : UserStory.getUserStoryById(userStoryId);
        }
    }

    @AfterViews
    public void afterViews() {

        // Both share rows follow story.canShare() in the same way; story must already be set or
        // restored before the views are bound.
        fbShareTableRow.setVisibility(story.canShare() ? View.VISIBLE : View.GONE);
        twShareTableRow.setVisibility(!story.canShare() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume makes the card show the user story's current data each time
        // the fragment comes back to the foreground.
        refreshLayout();
    }

    @UiThread
    public void refreshLayout() {

        // The isAdded check matters because this method runs later on the UI thread and calls
        // getString, which needs an attached activity; with no user story nothing is changed.
        if (userStory != null && isAdded()) {

            String singleScene;
            // Picture stories use picture-specific wording for all four strings; otherwise the
            // video wording is used.
            if (story.isPictureStory()) {
                singleScene = getString(R.string.recorder_picture_upload_card_single_scene);
            } else {
                singleScene = getString(R.string.recorder_upload_card_single_scene);
            }

            String multipleScenes;
            if (story.isPictureStory()) {
                multipleScenes = getString(R.string.recorder_picture_upload_card_multiple_scene);
            } else {
                multipleScenes = getString(R.string.recorder_upload_card_multiple_scene);
            }

            String recMoreScene;
            if (story.isPictureStory()) {
                recMoreScene = getString(R.string.upload_picture_rec_more_scene);
            } else {
                recMoreScene = getString(R.string.upload_rec_more_scene);
            }

            String recMoreScenes;
            if (story.isPictureStory()) {
                recMoreScenes = getString(R.string.upload_picture_rec_more_scenes);
            } else {
                recMoreScenes = getString(R.string.upload_rec_more_scenes);
            }

            storyTitleTextView.setText(userStory.getTitle().toUpperCase());
            // One confirmed take picks singleScene and any other count picks multipleScenes; the
            // count is the format argument, so 3 takes format multipleScenes with 3, and the
            // result is then uppercased.
            sceneShottedTextView.setText(String.format(userStory.getConfirmedTakes().size() == 1 ?
                    singleScene :
                    multipleScenes, userStory.getConfirmedTakes().size()).toUpperCase());

            // The disabled panel mirrors the same title and count, so both states show them.
            disableStoryTitleTextView.setText(storyTitleTextView.getText());
            disableSceneShottedTextView.setText(sceneShottedTextView.getText());

            // Enough takes unlock the upload form: with 3 required, 3 or more confirmed takes show
            // the form, while 2 show the disabled panel.
            if (userStory.getConfirmedTakes().size() >= userStory.getRequiredTakes()) {

                storyTitleTextView.setText(userStory.getTitle().toUpperCase());
                sceneShottedTextView.setText(String.format(userStory.getConfirmedTakes().size() == 1 ?
                        singleScene :
                        multipleScenes, userStory.getConfirmedTakes().size()).toUpperCase());

                User user = sessionManager.getUser();
                // A box starts checked only if the user story asks for that share and the session
                // user has a linked id for that network.
                fbCheckBox.setChecked(userStory.getFbShare() && Utils.isValidString(user.getFbUid()));
                twCheckBox.setChecked(userStory.getTwShare() && Utils.isValidString(user.getTwUid()));

                titleRow.setVisibility(userStoryTitleEditable ? View.VISIBLE : View.GONE);
                descriptionRow.setVisibility(userStoryDescriptionEditable ? View.VISIBLE : View.GONE);

                int requiredPlaceholder = R.string.upload_required_text_placeholder;
                int optionalPlaceholder = R.string.upload_optional_text_placeholder;

                if (Utils.isValidString(userStory.getUserTitle())) {
                    titleTextView.setText(userStory.getUserTitle());
                } else {
                    // Clearing the text lets the hint show, worded as required or optional by the
                    // matching flag.
                    titleTextView.setText(null);
                    titleTextView.setHint(getString(userStoryTitleRequired ? requiredPlaceholder : optionalPlaceholder));
                }

                if (Utils.isValidString(userStory.getUserDescription())) {
                    descriptionTextView.setText(userStory.getUserDescription());
                } else {
                    descriptionTextView.setText(null);
                    descriptionTextView.setHint(getString(userStoryDescriptionRequired ? requiredPlaceholder : optionalPlaceholder));
                }

                uploadDisableWrapper.setVisibility(View.GONE);
                uploadScrollView.setVisibility(View.VISIBLE);

            } else {

                // The prompt states the total required count, not how many remain: 3 required with
                // 1 confirmed formats recMoreScenes with 3.
                if (userStory.getRequiredTakes() == 1) {
                    recMoreSceneTextView.setText(recMoreScene.toUpperCase());
                } else {
                    recMoreSceneTextView.setText(String.format(recMoreScenes, userStory.getRequiredTakes()).toUpperCase());
                }

                uploadDisableWrapper.setVisibility(View.VISIBLE);
                uploadScrollView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every click handler only forwards to the host and does nothing while detached.
     */
    @Click(R.id.upload_rec_more_scene_textView)
    public void recMoreScenesTextViewClicked() {
        if (mCallbacks != null) {
            mCallbacks.showFirstSceneToRec();
        }
    }

    @Click(R.id.upload_title_textview)
    public void titleTextViewClicked() {
        if (mCallbacks != null) {
            mCallbacks.showEditTitleInterface();
        }
    }

    @Click(R.id.upload_title_next_imageview)
    public void titleNextImageViewClicked() {
        if (mCallbacks != null) {
            mCallbacks.showEditTitleInterface();
        }
    }

    @Click(R.id.upload_description_textview)
    public void descriptionTextViewClicked() {
        if (mCallbacks != null) {
            mCallbacks.showEditDescriptionInterface();
        }
    }

    @Click(R.id.upload_description_next_imageview)
    public void descriptionNextImageViewClicked() {
        if (mCallbacks != null) {
            mCallbacks.showEditDescriptionInterface();
        }
    }

    @Click(R.id.upload_tw_checkbox)
    public void twitterCheckBoxClicked(View view) {
        // A CheckBox toggles itself before the click handler runs, so this is the new state the
        // user chose.
        boolean status = ((CheckBox) view).isChecked();
        if (mCallbacks != null) {
            mCallbacks.twitterShareToggled(status);
        }
    }

    @Click(R.id.upload_fb_checkbox)
    public void facebookCheckBoxClicked(View view) {
        boolean status = ((CheckBox) view).isChecked();
        if (mCallbacks != null) {
            mCallbacks.facebookShareToggled(status);
        }
    }

    UploadCardFragmentCallbacks mCallbacks = null;

    /**
     * A callback interface that all activities containing this fragments must implement.
     */
    public interface UploadCardFragmentCallbacks {

        /**
         * Show first scene to rec
         */
        public void showFirstSceneToRec();

        /**
         * Show the edit title interface
         */
        public void showEditTitleInterface();

        /**
         * Show the edit description interface
         */
        public void showEditDescriptionInterface();

        /**
         * Called when the user selects or deselects Twitter share checkbox
         */
        public void twitterShareToggled(boolean checked);

        /**
         * Called when the user selects or deselects Facebook share checkbox
         */
        public void facebookShareToggled(boolean checked);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        try {
            // Throws on attach if the host lacks the callbacks, so a wrong host fails at once
            // rather than on the first click.
            mCallbacks = (UploadCardFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement UploadCardFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface.
        mCallbacks = null;
    }

}
