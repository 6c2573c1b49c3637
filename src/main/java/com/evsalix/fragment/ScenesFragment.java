/*
 * Hosts a pager of scene cards for one user story, followed by pages past the last scene where the
 * upload button lives. A page listener swaps the camera, roll and next buttons for the upload
 * button once the position passes scenesCount. The button handlers record through the host
 * activity or pick media from the gallery, and ask before overwriting a non-draft take. A picked
 * video is copied on a background thread, trimmed to the scene length when longer, confirmed and
 * given a thumbnail before the trimmer opens. onResume picks which page to show, then reveals the
 * content and moves the pager after two 600 ms delays.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.adapter.ScenesPagerAdapter;
import com.evsalix.components.DSFileManager;
import com.evsalix.components.ThumbMaker;
import com.evsalix.model.Story;
import com.evsalix.model.Take;
import com.evsalix.model.UserStory;
import com.evsalix.util.BitmapHelper;
import com.evsalix.util.ButtonHighlighterOnTouchListener;
import com.evsalix.util.VideoHelper;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_scenes)
public class ScenesFragment extends DSFragment {

//===========================================================================
// Vars
//===========================================================================

    String userStoryId;

    /**
     * Set just before the video picker starts, so the onResume that follows the return from the
     * picker leaves the pager where it is. That onResume resets it.
     */
    @InstanceState
    boolean videoPickerOpened;

    @ViewById(R.id.scenes_pager)
    ViewPager scenesViewPager;

    @ViewById(R.id.scenes_story_cover)
    ImageView storyCover;

    @ViewById(R.id.scenes_player_logo_imageview)
    ImageView logoImageView;

    @ViewById(R.id.upload_button_wrapper)
    RelativeLayout uploadButtonWrapper;

    @ViewById(R.id.upload_button_imageview)
    ImageView uploadButtonImageView;

    @ViewById(R.id.upload_button_textview)
    TextView uploadButtonTextView;

    @ViewById(R.id.upload_button_subtitle_textview)
    TextView uploadButtonSubtitleTextView;

    @ViewById(R.id.scenes_buttons_wrapper)
    RelativeLayout scenesButtonWrapper;

    @ViewById(R.id.main_view)
    View mainView;

    @ViewById(R.id.scenes_button_roll)
    ImageButton rollButton;

    @ViewById(R.id.scenes_button_camera)
    ImageButton cameraButton;

    @ViewById(R.id.scenes_button_next)
    ImageButton nextButton;

    @ViewById(R.id.roll_button_wrapper)
    View rollButtonWrapper;

    ScenesFragmentCallbacks mCallbacks = null;

    UserStory userStory = null;

    ScenesPagerAdapter scenesPagerAdapter;

    Story story;

    String storyCoverURL = null;

    String storyTitle = null;

    final static int REQUEST_IMAGE_CAPTURE = 1;

    double lastPictureTakenTimestamp;

//===========================================================================
// Interfaces
//===========================================================================

    public interface ScenesFragmentCallbacks {

        void uploadButtonClicked(UserStory userStory);

        void startCameraIntent();

        void startCameraRollImageIntent();

        void startCameraRollVideoIntent();

        void showRecorder(Take take);

        void showTrimmer(Take take, boolean addWaterMark);
    }

//===========================================================================
// Lifecycle
//===========================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The content starts fully transparent. showMainViewAndSetCurrentItemDelayed makes it
        // visible after the first 600 ms delay.
        super.onActivityCreated(savedInstanceState);

        mainView.setAlpha(0);

        // A user story passed through setUserStory is kept; otherwise it is looked up from the id
        // restored in onCreate.
        userStory = userStory != null ? userStory : UserStory.getUserStoryById(userStoryId);

        // Each of the four buttons gets its own highlighter listener for visual touch feedback.
        uploadButtonImageView.setOnTouchListener(new ButtonHighlighterOnTouchListener(uploadButtonImageView));
        rollButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(rollButton));
        cameraButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(cameraButton));
        nextButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(nextButton));
    }

    @AfterViews
    void setupViews() {
        // Title and cover URL are copied from the story when one is set, and the cover below is
        // loaded from that URL.
        if (this.story != null) {
            this.storyTitle = story.getTitle();
            this.storyCoverURL = story.getCover();
        }

        if (userStory != null) {

            // Existing child views are removed before a new adapter is built over the user story
            // and story.
            scenesViewPager.removeAllViews();
            scenesPagerAdapter = new ScenesPagerAdapter(getActivity().getSupportFragmentManager(), userStory, story);

            /* Pager */

            scenesViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    if(isDetached()){
                        return;
                    }

                    // Pages 0 to scenesCount - 1 are scenes and show the record buttons; any later
                    // page is the upload page. For example, with scenesCount 4, positions 0–3 are
                    // scenes and 4 is upload.
                    if (position < userStory.scenesCount) {
                        scenesButtonWrapper.setVisibility(View.VISIBLE);
                        uploadButtonWrapper.setVisibility(View.INVISIBLE);
                    } else {
                        scenesButtonWrapper.setVisibility(View.INVISIBLE);

                        // The upload button appears only when enough takes are confirmed. For
                        // example, with 3 required takes and 2 confirmed it is GONE.
                        if (userStory.getConfirmedTakes().size() >= userStory.getRequiredTakes()) {
                            uploadButtonImageView.setImageResource(R.drawable.recorder_upload_bg);

                            uploadButtonTextView.setTextColor(Color.parseColor("#FFFFFFFF"));

                            uploadButtonSubtitleTextView.setText(getString(R.string.upload_upload_button_subtitle).toUpperCase());
                            uploadButtonSubtitleTextView.setTextColor(Color.parseColor("#000000"));
                            uploadButtonWrapper.setVisibility(View.VISIBLE);
                        } else {
                            uploadButtonWrapper.setVisibility(View.GONE);
                        }
                    }
                }
            });
            scenesViewPager.setAdapter(scenesPagerAdapter);

            /* Load cover */

            if (Utils.isValidString(storyCoverURL)) {
                Picasso.with(getActivity())
                        .load(storyCoverURL)
                        .fit()
                        .placeholder(R.drawable.story_placeholder)
                        .into(storyCover);
            }


            /* Load logo */

            if (Utils.isValidString(story.getPlayerLogo())) {
                Picasso.with(getActivity())
                        .load(story.getPlayerLogo())
                        .fit()
                        .noFade()
                        .into(logoImageView);
            } else {
                logoImageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Returns the take at the pager's current index, or null when either object is missing or the
     * index is past the takes list. For example, 4 takes on page 4 gives null.
     */
    private Take getCurrentTake() {
        return (scenesViewPager != null && userStory != null) && (scenesViewPager.getCurrentItem() < userStory.takes().size()) ? userStory.takes().get(scenesViewPager.getCurrentItem()) : null;
    }

    /* Restore Instance State */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The story and userStoryId are restored from the bundle before super.onCreate runs.
        restoreSavedInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);
    }


    /* a public method that  responds to the ACTION_PICK intent */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result is treated as a picked video. Other results pass null, which
        // loadVideoFromGallery ignores.
        if (resultCode == Activity.RESULT_OK) {
            Uri videoUri = data.getData();
            this.loadVideoFromGallery(videoUri);
        } else {
            this.loadVideoFromGallery(null);
        }
    }


    /* Save Instance State */

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only the id and the parcelable story are saved; the user story is reloaded from the id
        // in onActivityCreated.
        bundle.putString("userStoryId", userStoryId);
        bundle.putParcelable("story", story);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.story = savedInstanceState.getParcelable("story");
            this.userStoryId = savedInstanceState.getString("userStoryId");
        }
    }

    /**
     * Decodes the picture at the 1024 by 1024 bounds passed in and writes it to the current take's
     * file as JPEG at quality 80. A 640 thumbnail is written the same way and the picture is added
     * to the gallery. Any exception is printed and the take is left as it was.
     */
    public void loadPictureFromUrl(String pictureURL) {

        try {

            Bitmap imageBitmap = BitmapHelper.getPictureTaken(getActivity(), pictureURL, lastPictureTakenTimestamp, 1024, 1024);
            Take take = getCurrentTake();

            // Makes sure the user story's directory exists before either file is written.
            DSFileManager.createUserStoryPath(userStory);

            boolean pictureSaved = DSFileManager.saveBitmapToFile(imageBitmap, take.getTakeFilePath(), Bitmap.CompressFormat.JPEG, 80);
            boolean thumbSaved = DSFileManager.saveBitmapToFile(BitmapHelper.shrinkBitmap(imageBitmap, 640), take.getThumbFilePath(), Bitmap.CompressFormat.JPEG, 80);

            BitmapHelper.addPictureToGallery(getActivity(), pictureURL);

            // The take is confirmed only when both the picture and its thumbnail were saved.
            if (pictureSaved & thumbSaved) {
                take.confirmed(true);
            }

            // Frees the full-size bitmap's pixels once both files have been written from it.
            imageBitmap.recycle();
            System.gc();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadVideoFromGallery(Uri selectedVideoUri) {
        // A cancelled pick arrives as null and returns before the progress dialog is shown.
        if (selectedVideoUri == null || !Utils.isValidString(selectedVideoUri.toString())) {
            return;
        }

        // This dialog is dismissed by copyFileFromGallery on each of its exit paths.
        showProgressDialog();

        Take take = getCurrentTake();

        if (take != null) {
            // The current take is discarded before the copy, so a failed copy leaves it
            // unrecorded.
            take.discard();
            copyFileFromGallery(take, selectedVideoUri);
        }
    }

    @Background
    public void copyFileFromGallery(Take take, Uri selectedVideoUri) {

        DSFileManager.createUserStoryPath(userStory);

        String time = null;

        try {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(DSFileManager.getPath(this.getActivity(), selectedVideoUri));
            // The duration comes back as a string of milliseconds.
            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            File file = new File(DSFileManager.getPath(this.getActivity(), selectedVideoUri));

            // The size is in kilobytes. When is16mmApp is true the limit is 100000 KB, so a
            // 150000000-byte file, about 146484 KB, is discarded with an alert.
            long fileSize = file.length() / 1024;

            if (Utils.is16mmApp() && fileSize > 100000) {
                take.discard();
                dismissProgressDialog();
                showAlert(null, getString(R.string.recorder_alert_video_too_big_message));
                return;
            }

        } catch (Exception e) {
            // If reading the metadata fails, time stays null and the duration below is 0.
            e.printStackTrace();
        }

        Long duration = 0L;

        if(time != null){
            // Converts milliseconds to whole seconds by truncation, for example "45600" becomes
            // 45.
            duration = Long.parseLong(time) / 1000;
        }

        boolean success = false;

        // A clip at least as long as the scene time is copied trimmed to the range from 0 to the
        // scene time. A shorter clip is copied whole and marked untrimmed. For example, with a
        // 10-second scene a 45-second clip is trimmed and an 8-second clip is copied as is.
        if (duration >= take.scene.getTime()) {
            success = VideoHelper.copyTrimmedVideo(DSFileManager.getPath(this.getActivity(), selectedVideoUri), take.getTakeFilePath(), 0, take.scene.getTime());
            take.setTrimmed(true);
        } else {
            success = DSFileManager.copyFile(DSFileManager.getPath(this.getActivity(), selectedVideoUri), take.getTakeFilePath());
            take.setTrimmed(false);
        }

        // When the plain copy fails and the URI is a Google Photos one, a second copy is tried
        // through that provider.
        if (!success && DSFileManager.isGooglePhotosUri(selectedVideoUri)) {
            success = DSFileManager.copyFileFromGooglePhoto(getActivity(), selectedVideoUri.toString(), take.getTakeFilePath());
        }

        // A successful copy is confirmed, then the thumbnail is built. The trimmer opens without a
        // watermark once thumbnail creation completes, whatever its result.
        if (success) {
            take.confirmed(true);

            final Take takeFinal = take;
            ThumbMaker.makeThumb(take, new ThumbMaker.ThumbMakerOnCompletionListener() {
                @Override
                public void onCompletionListener(boolean success) {
                    if (mCallbacks != null) {
                        mCallbacks.showTrimmer(takeFinal, false);
                    }
                }
            });
        }

        // Reached after both success and failure. The early return above dismisses the dialog on
        // its own.
        dismissProgressDialog();

    }

//===========================================================================
// Actions
//===========================================================================

    @Click(R.id.scenes_button_roll)
    public void rollButtonClicked(View button) {
        // A draft take goes straight to the image intent or the video picker. A non-draft take
        // first needs a yes on the overwrite alert, which discards it before picking.
        final Take take = getCurrentTake();

        if (take != null && take.isDraft()) {
            if (mCallbacks != null) {
                if (take.isPicture()) {
                    mCallbacks.startCameraRollImageIntent();
                } else {
                    showVideoPicker();
                }
            }
        } else if (take != null) {
            showAlert("", take.isPicture() ? getString(R.string.recorder_picture_alert_overwrite_roll_message) : getString(R.string.recorder_alert_overwrite_roll_message), getString(R.string.alert_yes_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            take.discard();
                            dialog.dismiss();

                            if (take.isPicture()) {
                                mCallbacks.startCameraRollImageIntent();
                            } else {
                                showVideoPicker();
                            }
                        }
                    }, getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * The picker result comes back to this fragment's onActivityResult. The flag is set first so
     * the following onResume does not move the pager.
     */
    @UiThread
    void showVideoPicker() {
        // Create the Intent for the video gallery.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

        photoPickerIntent.setType("video/*");

        videoPickerOpened = true;

        startActivityForResult(photoPickerIntent, 1);
    }

    /**
     * Mirrors rollButtonClicked, but for the camera: pictures use the camera intent and videos
     * open the recorder for the take.
     */
    @Click(R.id.scenes_button_camera)
    public void cameraButtonClicked(View button) {
        final Take take = getCurrentTake();

        if (take != null && take.isDraft()) {
            if (mCallbacks != null) {
                if (take.isPicture()) {
                    mCallbacks.startCameraIntent();
                } else {
                    mCallbacks.showRecorder(take);
                }
            }
        } else if (take != null) {
            showAlert("", take.isPicture() ? getString(R.string.recorder_picture_alert_overwrite_camera_message) : getString(R.string.recorder_alert_overwrite_message), getString(R.string.alert_yes_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            take.discard();
                            dialog.dismiss();

                            if (take.isPicture()) {
                                mCallbacks.startCameraIntent();
                            } else {
                                mCallbacks.showRecorder(take);
                            }
                        }
                    }, getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }
    }


    @Click(R.id.scenes_button_next)
    public void nextButtonClicked(View button) {
        if (scenesViewPager != null) {
            // Moves one page forward with animation. ViewPager clamps an index past the last page.
            scenesViewPager.setCurrentItem(scenesViewPager.getCurrentItem() + 1, true);
        }
    }


    @Click(R.id.upload_button_wrapper)
    public void uploadButtonClicked() {
        // Upload needs enough confirmed takes, then a title and a description if the story
        // requires them, checked in that order. Only then is the host notified and the event
        // tracked.
        if (userStory.getConfirmedTakes().size() >= userStory.requiredTakes) {

            if (mCallbacks != null) {
                if (story.isTitleRequired() && Utils.isValidString(userStory.getUserTitle()) == false) {
                    showAlert(null, getString(R.string.upload_alert_title_required_message));
                } else if (story.isDescriptionRequired() && Utils.isValidString(userStory.getUserDescription()) == false) {
                    showAlert(null, getString(R.string.upload_alert_description_required_message));
                } else {
                    mCallbacks.uploadButtonClicked(userStory);

                    EvsaLixTracker.getInstance().trackShinyStatEvent("registra", "invia");
                }
            }
        }
    }


//===========================================================================
// Methods
//===========================================================================

    public void setUserStory(UserStory userStory) {
        // Also records the id used for saving state. A null story leaves the previous id in place.
        this.userStory = userStory;

        if (userStory != null) {
            this.userStoryId = userStory.userStoryId;
        }
    }

    public void setStory(Story story) {
        this.story = story;
    }


    public void showFirstSceneToRec() {
        // Jumps with animation to the index the user story reports as its first take still to
        // record.
        scenesViewPager.setCurrentItem(userStory.getFirstTakeToRecordIndex(), true);
    }

//===========================================================================
// Fragment Callbacks
//===========================================================================

    @Override
    public void onResume() {
        super.onResume();

        // Repositions only on a normal resume. A return from the video picker just clears the
        // flag.
        if(videoPickerOpened == false) {

            int position = 0;

            int totalScenes = userStory.takes().size();
            int totalScenesRecorded = userStory.getConfirmedTakes().size();

            // When every take is confirmed, the target is past all scene pages, for example 4
            // takes gives 5. setCurrentItem clamps it to the last page.
            if (totalScenes == totalScenesRecorded) {
                position = userStory.takes().size() + 1;
            } else {
                // Otherwise the pager never moves back. For example, on page 3 with the first
                // unrecorded take at 1 it stays on page 3.
                position = Math.max(scenesViewPager.getCurrentItem(), userStory.getFirstTakeToRecordIndex());
            }

            final int finalPageIndex = position;
            
            Handler delayHandler = new Handler();

            showProgressDialog();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showMainViewAndSetCurrentItemDelayed(finalPageIndex);
                }
            };

            // After 600 ms the content is revealed; after another 600 ms the pager moves and the
            // dialog is dismissed, about 1.2 s in all.
            delayHandler.postDelayed(r, 600);
        }else{
            videoPickerOpened = false;
        }

        // The pageview is tracked on every resume, including the return from the picker.
        EvsaLixTracker.getInstance().trackShinyStatPageview(story.getPlayerBrand(), "registra", story.getVanity());
    }

    @UiThread
    public void showMainViewAndSetCurrentItemDelayed(int pageIndex) {

        final int finalPageIndex = pageIndex;

        mainView.setAlpha(1);

        Handler delayHandler = new Handler();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                setStoriesPagerCurrentItem(finalPageIndex, true);
            }
        };

        delayHandler.postDelayed(r, 600);
    }

    @UiThread
    public void setStoriesPagerCurrentItem(int position, boolean animate) {
        // The dialog is dismissed before the guard, so it closes even when the pager cannot be
        // moved.
        dismissProgressDialog();
        if (scenesViewPager != null && !isDetached()) {
            scenesViewPager.setCurrentItem(position, animate);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails for hosts that do not implement the interface, and the rethrown exception
            // carries an explanatory message.
            mCallbacks = (ScenesFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ScenesFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        mCallbacks = null;
    }

    public UploadCardFragment getUploadCardFragment() {
        // Gives the adapter's upload card to callers, such as a host that answers a scene card's
        // getUploadCardFragment.
        return scenesPagerAdapter.getUploadCardFragment();
    }

}
