/*
 * Shows one scene of a story as a card: its position, title, duration, story title and a mute
 * marker, plus a thumbnail and capture time once the take is confirmed. The host activity must
 * implement SceneCardFragmentCallbacks, which is enforced in onAttach and used for the trimmer and
 * to reach the upload card. Only takeId and storyTitle survive recreation, and onActivityCreated
 * reloads the take from takeId. refreshLayout redraws everything from the take and runs on each
 * resume and after a delete.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.Take;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_scene)
public class SceneCardFragment extends DSFragment {

//===========================================================================
// Vars
//===========================================================================

    @InstanceState
    String takeId;

    /**
     * Kept as instance state because it is only set through setStoryTitle, and refreshLayout
     * dereferences it to upper-case it.
     */
    @InstanceState
    protected String storyTitle;

    /* Views */

    @ViewById(R.id.scene_title_textview)
    TextView sceneTitleTextView;

    @ViewById(R.id.scene_position_textview)
    TextView scenePositionTextView;

    /**
     * This view and sceneDurationTextView are hidden for picture takes, which have no duration to
     * show.
     */
    @ViewById(R.id.scene_duration_seconds_textview)
    TextView sceneDurationSecondsTextView;

    @ViewById(R.id.scene_duration_textview)
    TextView sceneDurationTextView;

    @ViewById(R.id.scene_story_title_textview)
    TextView storyTitleTextView;

    @ViewById(R.id.scene_mute_button)
    ImageButton muteButton;

    @ViewById(R.id.scene_thumb_wrapper)
    RelativeLayout thumbWrapper;

    @ViewById(R.id.scene_thumb_imageview)
    ImageView thumbImageView;

    @ViewById(R.id.scene_thumb_play_button)
    ImageButton playButton;

    @ViewById(R.id.scene_thumb_date_textview)
    TextView thumbDateTextView;

    /* Callbacks */

    protected SceneCardFragmentCallbacks mCallbacks = null;

    /**
     * The host activity provides these, so this card can open the trimmer and refresh the upload
     * card without holding a reference to either.
     */
    public interface SceneCardFragmentCallbacks {

        void showTrimmer(Take take, boolean addWaterMark);

        UploadCardFragment getUploadCardFragment();
    }

//===========================================================================
// Properties
//===========================================================================

    protected Take take = null;

    /**
     * Requires a non-null take, because its id is read at once. The id is stored so the take can
     * be reloaded after recreation, since the take object itself is not saved.
     */
    public void setTake(Take take) {
        this.take = take;
        this.takeId = take.takeId;
    }

    public void setStoryTitle(String storyTitle) {
        this.storyTitle = storyTitle;
    }


//===========================================================================
// Lifecycle
//===========================================================================

    @AfterViews
    public void afterViews() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return to the foreground, so the card matches the take's current state.
        refreshLayout();
    }

    @UiThread
    public void refreshLayout() {

        if(isDetached() || take == null || !isAdded()){
            return;
        }

        if (take.isPicture()) {
            if (sceneDurationTextView != null) {
                sceneDurationTextView.setVisibility(View.INVISIBLE);
            }

            if (sceneDurationSecondsTextView != null) {
                sceneDurationSecondsTextView.setVisibility(View.INVISIBLE);
            }
        }

        // Scene positions are zero-based, so position 0 is shown as 1. Picture takes use a
        // different format string.
        scenePositionTextView.setText(String.format(getString(take.isPicture() ? R.string.recorder_picture_scene : R.string.recorder_scene), (take.getScene().getPosition() + 1)));
        sceneTitleTextView.setText(take.getScene().getTitle());
        sceneDurationTextView.setText("" + take.getScene().getTime());
        storyTitleTextView.setText(storyTitle.toUpperCase());
        muteButton.setVisibility(take.getScene().getMute() ? View.VISIBLE : View.INVISIBLE);


        // The thumbnail block appears only for confirmed takes; any other take hides the whole
        // wrapper.
        if (take.isConfirmed()) {
            thumbWrapper.setVisibility(View.VISIBLE);

            // decodeFile returns null when the file is missing or cannot be decoded, and the
            // placeholder drawable is used in that case.
            Bitmap takeBitmap = BitmapFactory.decodeFile(take.getThumbFilePath());

            if (takeBitmap != null) {
                thumbImageView.setImageBitmap(takeBitmap);
            }
            else {
                try {
                    thumbImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.story_placeholder));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Video thumbnails that are portrait or square are center-cropped and capped at a 16:9
            // height of the screen width. For example, width 1080 gives (1080 / 16) * 9 = 67 * 9 =
            // 603 because of integer division.
            if(take.isPicture() == false && takeBitmap != null && takeBitmap.getHeight() >= takeBitmap.getWidth()) {

                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbImageView.setMaxHeight((width / 16) * 9);
            }

            // Pictures have nothing to play, so the play button is removed from the layout.
            if (take.isPicture()) {
                playButton.setVisibility(View.GONE);
            }

            // The shot time is rendered relative to now at a resolution of one second, put into
            // the picture or video format string, then upper-cased.
            if (take.getShotAt() != null) {
                thumbDateTextView.setText(
                        String.format(take.isPicture() ? getString(R.string.scenes_thumb_took_at) : getString(R.string.scenes_thumb_shot_at), DateUtils.getRelativeTimeSpanString(take.getShotAt().getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS).toString()).toUpperCase()
                );
            }
        } else {
            thumbWrapper.setVisibility(View.GONE);
        }

        // The upload card is refreshed along with every scene card, for example after a delete.
        if (mCallbacks.getUploadCardFragment() != null) {
            mCallbacks.getUploadCardFragment().refreshLayout();
        }
    }


//===========================================================================
// Actions
//===========================================================================

    /* No Audio */

    @Click(R.id.scene_mute_button)
    void clickOnMuteInfoButton() {
        showAlert("", getString(R.string.recorder_alert_no_audio_message));
    }

    /* Play */

    @Click(R.id.scene_thumb_play_button)
    void clickOnPlayButton() {
        // Only confirmed takes open the trimmer. The true argument is the addWaterMark flag.
        if (take.isConfirmed() && mCallbacks != null) {
            mCallbacks.showTrimmer(take, true);
        }
    }

    /* Delete */

    @Click(R.id.scene_delete_button)
    void clickOnDeleteButton() {
        showAlert("", getString(take.isPicture() ? R.string.scenes_picture_alert_delete_message : R.string.scenes_alert_delete_message), getString(R.string.alert_yes_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // After the discard, refreshLayout redraws the card from whatever state the take
                // is now in.
                if (take != null) {
                    take.discard();
                }

                refreshLayout();
                dialog.dismiss();
            }
        }, getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

//===========================================================================
// Fragment Callbacks
//===========================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails for hosts that do not implement the interface, and the rethrown
            // exception carries an explanatory message.
            mCallbacks = (SceneCardFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SceneCardFragmentCallbacks.");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An existing take from setTake is kept; the take is looked up by id only when it was lost
        // on recreation.
        if (takeId != null) {
            take = take != null ? take : Take.getTakeById(takeId);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the card keeps no reference to a detached activity. clickOnPlayButton checks
        // for this null.
        mCallbacks = null;
    }
}
