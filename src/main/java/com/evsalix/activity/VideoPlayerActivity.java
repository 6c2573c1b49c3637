/*
 * Plays one video full screen, with the sliding menu and action bar hidden, and closes itself when
 * playback reaches the end. The URL comes from the "videoUrl" extra, if there is one.
 */
package com.evsalix.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;

import com.evsalix.fragment.VideoPlayerFragment;
import com.evsalix.fragment.VideoPlayerFragment_;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;

@Fullscreen
@EActivity
public class VideoPlayerActivity extends DSActivity implements VideoPlayerFragment.VideoPlayerCallbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setSlidingMenuEnable(false);
		hideActionBar();

		VideoPlayerFragment_ fragment = new VideoPlayerFragment_();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			fragment.setVideoUrl(bundle.getString("videoUrl"));

		setFragment(fragment);
	}

	@Override
	public void videoDidReachEnd(MediaPlayer mp) {
		finish();
	}
}
