/*
 * Plays back one confirmed take in a TextureVideoView with a play/pause toggle, and lets the user
 * accept it or cancel. The take, preview flag and source setters must be called before the views
 * are bound, because afterViews reads them to load the video. The video view calls back into
 * onVideoPrepared and onVideoEnd, which switch the visible button and decide whether playback
 * starts by itself. Cancel works one way in preview mode and another in review mode, where it
 * discards the take and may return to the recorder; all navigation goes through the hosting
 * activity's callbacks.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.evsalix.R;
import com.evsalix.activity.TrimmerActivity;
import com.evsalix.model.Take;
import com.evsalix.util.TextureVideoView;
import com.github.johnpersano.supertoasts.SuperToast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_trimmer)
public class TrimmerFragment extends DSFragment implements TextureVideoView.MediaPlayerListener {

    TrimmerFragmentCallbacks mCallbacks = null;

    Take take = null;

    public Take getTake() {
        return take;
    }

    public void setTake(Take take) {
        this.take = take;
    }

    /**
     * When mPreview is true, the video plays as soon as it is prepared and cancel just closes;
     * when false (review), the view seeks instead of playing and cancel discards the take.
     * videoPlayed turns true after the first playback ends, and from then on onVideoPrepared no
     * longer repeats its auto-play or seek step.
     */
    boolean mPreview = true;
    boolean videoPlayed = false;

    public void setPreview(boolean preview) {
        mPreview = preview;
    }

    @ViewById(R.id.trimmer_videoView)
    TextureVideoView videoView;

    @ViewById(R.id.trimmer_play_button)
    ImageButton playButton;

    @ViewById(R.id.trimmer_pause_button)
    ImageButton pauseButton;

    TrimmerActivity.Source source;

    public void setSource(TrimmerActivity.Source source) {
        this.source = source;
    }

    @AfterViews
    void afterViews() {
        if (take != null && take.isConfirmed()) {

            try {
                Log.d("TrimmerFragment", "TakeFilePath = " + take.getTakeFilePath());

                // setListener comes after setDataSource, so if setDataSource throws, the exception
                // is only logged and no listener is registered; onVideoPrepared and onVideoEnd
                // then never fire for this fragment.
                videoView.setDataSource(take.getTakeFilePath());
                videoView.setListener(this);
            } catch (IllegalArgumentException e) {
                Log.d("TrimmerFragment", String.valueOf(e));

            } catch (SecurityException e) {
                Log.d("TrimmerFragment", String.valueOf(e));

            } catch (IllegalStateException e) {
                Log.d("TrimmerFragment", String.valueOf(e));
            }
        } else {
            Log.e("TrimmerFragment", "Error take not valid or not in confirmed state");
        }
    }


    @UiThread
    void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }

    @UiThread
    void showPauseButton() {
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
    }

    @Click(R.id.trimmer_play_button)
    void clickOnPlayButton() {
        videoView.play();
        showPauseButton();
    }

    @Click(R.id.trimmer_pause_button)
    void clickOnPauseButton() {
        videoView.pause();
        showPlayButton();
    }

    @Click(R.id.trimmer_ok_button)
    void clickOnOkButton() {
        if (mCallbacks != null) {
            mCallbacks.closeTrimmer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //If activity goes on "pause" the video playing stops
        videoView.pause();
        showPlayButton();
    }

    @Click(R.id.trimmer_cancel_button)
    void clickOnCancelButton() {
        if (mCallbacks != null) {
            if (mPreview) {
                mCallbacks.closeTrimmer();
            } else {
                // The take is discarded before navigating, whichever way the source leads; with no
                // attached callbacks nothing happens at all, not even the discard.
                take.discard();
                if (source == TrimmerActivity.Source.RECORDER) {
                    mCallbacks.presentRecorderForTake(take.getTakeId());
                } else {
                    mCallbacks.closeTrimmer();
                }
            }
        }
    }

    /**
     * A callback interface that all activities containing this fragments must implement.
     */
    public interface TrimmerFragmentCallbacks {

        /**
         * Go to recorder to re-shoot the take
         */
        public void presentRecorderForTake(String takeKey);

        /**
         * Close trimmer
         */
        public void closeTrimmer();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        try {
            // Fails on attach if the host does not implement the callbacks, and rethrows with a
            // descriptive message.
            mCallbacks = (TrimmerFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TrimmerFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface.
        mCallbacks = null;
    }

    @UiThread
    @Override
    public void onVideoPrepared() {

        // Equal sides count as portrait, so a 1080x1080 clip shows the portrait warning.
        if (videoView.getVideoHeight() >= videoView.getVideoWidth()) {
            SuperToast.create(getActivity(), getString(R.string.trimmer_portrait_video), SuperToast.Duration.LONG).show();
        }

        if (take.isTrimmed()) {

            SuperToast.create(getActivity(), getString(R.string.trimmer_video_too_long), SuperToast.Duration.LONG).show();
        }

        // Only the first preparation auto-plays (preview) or seeks and shows play (review); later
        // ones leave the buttons as they are.
        if (!videoPlayed) {
            if (mPreview) {
                showPauseButton();
                videoView.play();
            } else {
                videoView.seekTo(100);
                showPlayButton();
            }
        }
    }

    @Override
    public void onVideoEnd() {
        videoPlayed = true;
        videoView.stop();
        // Reloads the same file after stopping so the play button can start it again; videoPlayed
        // is already true, so any later onVideoPrepared call skips the auto-start branch.
        videoView.setDataSource(take.getTakeFilePath());
        showPlayButton();
    }

}
