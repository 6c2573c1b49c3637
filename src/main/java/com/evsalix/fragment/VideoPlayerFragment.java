/*
 * Plays one video URL in a VideoView with media controls. A progress dialog stays up until the
 * player is prepared or reports an error, and the end of playback is reported to the host through
 * VideoPlayerCallbacks. afterViews reads the URL once, so setVideoUrl must be called before the
 * views are bound; if the URL fails Utils.isValidString, nothing is played.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evsalix.R;
import com.evsalix.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_video_player)
public class VideoPlayerFragment extends DSFragment
    implements MediaPlayer.OnCompletionListener
{

    @ViewById(R.id.tutorial_video_view)
    VideoView videoView;
    /**
     * Read only in afterViews; changing it later has no effect on the screen.
     */
    String mVideoUrl = null;
    VideoPlayerCallbacks mCallbacks;

    /**
     * Created only when there is a valid URL, otherwise it stays null.
     */
    MediaController controller;

    @AfterViews
    void afterViews()
    {
        if (Utils.isValidString(mVideoUrl))
        {
            controller = new MediaController(getActivity());
            // End of playback reaches the host through onCompletion below.
            videoView.setOnCompletionListener(this);
            // The dialog is dismissed by the prepared callback below, or by the error callback,
            // which leaves the video view to tell of the error.
            showProgressDialog();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    dismissProgressDialog();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    dismissProgressDialog();
                    return false;
                }
            });
            videoView.setMediaController(controller);
            videoView.setVideoURI(Uri.parse(mVideoUrl));
            // Called before preparation ends; VideoView holds the start request and begins
            // playback once the player is prepared.
            videoView.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mCallbacks != null)
        {
            // Skipped if the host has already detached.
            mCallbacks.videoDidReachEnd(mp);
        }
    }

    public void setVideoUrl(String videoUrl)
    {
        mVideoUrl = videoUrl;
    }

    // /////////////////////////////////////////
    // Activity attaching & detaching
    // /////////////////////////////////////////

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement VideoPlayerCallbacks fails here with a message naming
            // the interface.
            mCallbacks = (VideoPlayerCallbacks) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement VideoPlayerCallbacks.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacks = null;
    }

    // /////////////////////////////////////////
    // Public interface implemented by the host Activity

    public interface VideoPlayerCallbacks
    {
        public void videoDidReachEnd(MediaPlayer mediaPlayer);
    }
}
