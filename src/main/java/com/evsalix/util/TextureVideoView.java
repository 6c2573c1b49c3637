/*
 * Plays a video file through a MediaPlayer that draws onto this TextureView's surface. The player
 * and the surface can arrive in either order. setDataSource creates or resets the player and gives
 * it the surface if there is one, and onSurfaceTextureAvailable gives a new surface to an existing
 * player. mPrepared gates play, pause, stop and seekTo, so they do nothing until onPrepared fires.
 * When the surface is destroyed the player is released, and a later setDataSource builds a new
 * one.
 */
package com.evsalix.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one video file on a TextureView. setDataSource prepares the file; the listener hears when
 * it is ready and when it has played to the end.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private MediaPlayerListener mListener;
    /**
     * True only between onPrepared and the next stop, setDataSource or release.
     */
    private boolean mPrepared = false;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Loads the file and prepares it in the background. An unreadable file is only logged.
     */
    public void setDataSource(String path) {
        // Listeners are attached once, when the player is created; a reused player keeps them.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPrepared = true;
                    if (mListener != null) {
                        mListener.onVideoPrepared();
                    }
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onVideoEnd();
                    }
                }
            });
        } else {
            // reset() puts the player back to idle, so it can accept a new data source.
            mMediaPlayer.reset();
        }
        // Cleared so the controls do nothing until the new file is prepared.
        mPrepared = false;

        try {
            mMediaPlayer.setDataSource(path);
        } catch (IOException e) {
            Log.d("TextureVideoView", "Cannot read " + path, e);
            // No prepare follows, so mPrepared stays false and the listener never hears
            // onVideoPrepared.
            return;
        }
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        // Returns at once; readiness arrives later through the onPrepared callback set above.
        mMediaPlayer.prepareAsync();
    }

    public void play() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        if (mPrepared) {
            // A stopped player must be prepared again before it can start, so play() does nothing
            // until the next setDataSource.
            mMediaPlayer.stop();
            mPrepared = false;
        }
    }

    public void seekTo(int millis) {
        if (mPrepared) {
            mMediaPlayer.seekTo(millis);
        }
    }

    public int getVideoWidth() {
        // 0 before any setDataSource and after release; the player also reports 0 while the size
        // is still unknown.
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            // Covers the case where setDataSource ran before the surface existed.
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The view is gone: the player is released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            // A later setDataSource sees null and creates a new player with fresh listeners.
            mPrepared = false;
        }
        mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
