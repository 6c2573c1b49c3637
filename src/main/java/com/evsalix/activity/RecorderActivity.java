/*
 * Records the video for one take's scene with the legacy Camera and MediaRecorder APIs, then makes
 * a thumbnail and hands the take to the trimmer. onCreate loads the take from its id, afterViews
 * hooks the preview surface, and onResume opens the camera and starts the preview; surfaceChanged
 * repeats the preview setup at the surface's real size. startRec unlocks the camera and gives it
 * to a new MediaRecorder, a self-reposting runnable drives the on-screen timer and stops at the
 * scene's duration, and stopRec releases the recorder and relocks the camera. The flags inPreview,
 * isStartingRecording and isRecording are shared by these paths, and releaseCamera resets all
 * three whenever the camera is let go.
 */
package com.evsalix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.components.DSFileManager;
import com.evsalix.components.ThumbMaker;
import com.evsalix.model.SessionManager;
import com.evsalix.model.Story;
import com.evsalix.model.Take;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_recorder)
public class RecorderActivity extends Activity {

    /**
     * Filled in afterViews; they bound the preview size and set the camera container's width in
     * surfaceChanged.
     */
    int screenWidth, screenHeight;
    /**
     * INTERFACE *
     */
    @ViewById(R.id.turn_device_container)
    RelativeLayout turnDeviceContainer;
    @ViewById(R.id.camera_preview)
    SurfaceView cameraPreview;
    @ViewById(R.id.camera_container)
    RelativeLayout cameraContainer;
    @ViewById(R.id.recorder_rec_button)
    ImageButton recBtn;
    @ViewById(R.id.exit_camera)
    ImageButton exitCamera;
    @ViewById(R.id.switch_camera)
    ImageButton switchCameraBtn;
    @ViewById(R.id.recorder_scene_position_textview)
    TextView scenePositionTextView;
    @ViewById(R.id.recorder_scene_duration_textview)
    TextView sceneDurationTextView;
    @ViewById(R.id.recorder_scene_duration_seconds_textview)
    TextView sceneDurationTextViewSeconds;
    @ViewById(R.id.toggle_light)
    ImageButton toggleLight;
    @ViewById(R.id.timer_image)
    ImageView timeImageView;
    @ViewById(R.id.timer_seconds)
    TextView timerSeconds;
    @ViewById(R.id.timer_container)
    RelativeLayout timerContainer;
    @Bean
    SessionManager sessionManager;
    /**
     * Opened in onResume and when switching cameras; set to null by releaseCamera and
     * surfaceDestroyed.
     */
    private Camera camera;
    private String pageName;
    /**
     * The take being recorded; the activity finishes in onCreate when it can't be loaded.
     */
    private Take currentTake;
    private Story story;
    private String storyVanity;
    private SurfaceHolder cameraPreviewHolder;
    /**
     * A new recorder is made for each recording in startRec and set to null again by
     * releaseMediaRecorder.
     */
    private MediaRecorder mediaRecorder;

    /* Recording state */
    private boolean inPreview = false;
    /**
     * Checked in OnClickRecButton so startRec isn't entered again while this is set.
     */
    private boolean isStartingRecording = false;
    private boolean isRecording = false;
    /**
     * Toggled between the values of CAMERA_FACING_BACK and CAMERA_FACING_FRONT, which are also
     * passed as camera ids to Camera.open and CamcorderProfile.
     */
    private int currentCamId = 0;

    /* Timer vars */
    private Handler timeHandler = new Handler();
    /**
     * Uptime at recording start; the runnable measures elapsed time from it.
     */
    private long startTime = 0L;
    long timeInMillies = 0L;
    long timeSwap = 0L;
    long finalTime = 0L;
    /**
     * Reposts itself with no delay, so it runs on every pass of the main message loop until
     * stopped. Example: finalTime 65432 ms gives 65 seconds, shown as 1:05, with 432 ms hiding the
     * timer image, so the image blinks once per second.
     */
    private Runnable updateTimerMethod = new Runnable() {
        public void run() {
            timeInMillies = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillies;

            int seconds = (int) (finalTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            int milliseconds = (int) (finalTime % 1000);

            timerSeconds.setText("" + minutes + ":" + String.format("%02d", seconds));

            timeImageView.setVisibility(milliseconds < 500 ? View.INVISIBLE : View.VISIBLE);

            // Re-enables the record button once the 300 ms lockout set in startRec has passed.
            if (finalTime >= 300) {
                setRecButtonEnabled(true);
            }

            /* Auto-stop recording when user record more than expected */
            if (finalTime > (currentTake.scene.getTime() * 1000)) {
                stopRec();
                EvsaLixTracker.getInstance().trackEvent(
                        RecorderActivity.this,
                        "recorder",
                        "rec-end",
                        storyVanity,
                        (long) currentTake.getScene().getPosition());
            } else
                timeHandler.postDelayed(this, 0);
        }
    };

    /* Orientation listener */
    OrientationEventListener orientationEventListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Init variables from bundle
        Bundle extras = getIntent().getExtras();
        // With extras present, a missing or unknown takeId finishes the activity.
        if (extras != null) {
            String takeId = extras.getString("takeId");
            this.story = extras.getParcelable("story");
            if (this.story != null)
                this.storyVanity = this.story.getVanity();

            if (Utils.isValidString(takeId)) {
                currentTake = Take.getTakeById(takeId);
                if (currentTake == null) {
                    finish();
                }
            } else
                finish();
        }
        // Also covers missing extras; the return skips the page name and listener setup, and
        // afterViews returns early for the same case.
        if (currentTake == null) {
            finish();
            return;
        }

        // For example vanity trip and scene position 2 give /story/trip/recorder/2.
        pageName = "/story/" + storyVanity + "/recorder/"
                + currentTake.getScene().getPosition();

        /*
         * Shows the turn device hint unless the device is held in landscape
         * (or the orientation is unknown).
         */
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(final int orientation) {
                // Orientation is in degrees; the 235 to 305 band around 270 counts as the expected
                // landscape position and hides the hint.
                if (orientation >= 235 && orientation <= 305 || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    turnDeviceContainer.setVisibility(View.INVISIBLE);
                } else {
                    turnDeviceContainer.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    @AfterViews
    void afterViews() {
        if (currentTake == null)
            return;
        // The callback reruns preview setup whenever the surface size changes.
        cameraPreviewHolder = cameraPreview.getHolder();
        cameraPreviewHolder.addCallback(surfaceCallback);

        // Push buffers surface type for the camera preview
        cameraPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Get display size, falling back to the deprecated getters where getSize is missing
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        screenWidth = size.x;
        screenHeight = size.y;

        /*
         * Consumes clicks on the turn device hint so they don't reach the views below
         */
        turnDeviceContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Scene position button
        if (story.isPictureStory()) {
            scenePositionTextView.setText(String.format(getString(R.string.recorder_picture_scene), currentTake.getScene().getPosition() + 1));
        } else {
            scenePositionTextView.setText(String.format(getString(R.string.recorder_scene), currentTake.getScene().getPosition() + 1));
            sceneDurationTextView.setText(currentTake.getScene().getTime().toString());
        }

        updateCameraInterface(true, 0);
    }

    /**
     * Shows or hides all recording controls together, then raises the record button and the turn
     * hint above the preview so they stay on top.
     */
    @UiThread
    void updateCameraInterface(boolean show, int sIndex) {
        int state = show ? View.VISIBLE : View.INVISIBLE;
        exitCamera.setVisibility(state);
        toggleLight.setVisibility(state);
        switchCameraBtn.setVisibility(state);
        scenePositionTextView.setVisibility(state);
        sceneDurationTextView.setVisibility(state);
        sceneDurationTextViewSeconds.setVisibility(state);
        recBtn.setVisibility(state);

        recBtn.bringToFront();
        turnDeviceContainer.bringToFront();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Disabled here and re-enabled in onResume, so sensor events stop while the activity is
        // paused.
        orientationEventListener.disable();
        // A recording is dropped: its timer is removed, and the recorder is stopped and released
        // before the preview and the camera are, with the controls back for a new recording. The
        // camera is released on every pause and reopened in onResume.
        if (isRecording) {
            timeHandler.removeCallbacks(updateTimerMethod);
            try {
                mediaRecorder.stop();
            } catch (RuntimeException r) {
                r.printStackTrace();
            }
            releaseMediaRecorder();
            recBtn.setImageResource(R.drawable.recorder_button_rec);
            timerContainer.setVisibility(View.INVISIBLE);
            setRecButtonEnabled(true);
            updateCameraInterface(true, 0);
        }
        // The preview is stopped before the camera is released.
        if (inPreview)
            camera.stopPreview();

        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        // After onPause, releaseCamera has already cleared both flags and the camera, so these
        // checks are false and releaseCamera does nothing more.
        super.onDestroy();
        if (isRecording)
            mediaRecorder.stop();
        if (inPreview)
            camera.stopPreview();

        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The page is tracked on every resume, not only on first creation.
        if (pageName != null && !pageName.isEmpty()) {
            EvsaLixTracker.getInstance().trackPage(this, pageName);
        }

        // The camera is reopened with currentCamId, so a switched camera survives a pause;
        // surfaceChanged sets up the preview again once the surface has its size.
        camera = Camera.open(currentCamId);
        orientationEventListener.enable();
        initPreview(screenWidth, screenHeight);
        startPreview();
    }

    @Click(R.id.exit_camera)
    void onClickExitCamera() {
        EvsaLixTracker.getInstance().trackEvent(
                this,
                "recorder",
                "rec-exit",
                storyVanity,
                (long) currentTake.getScene().getPosition());

        finish();
    }

    @Click(R.id.toggle_light)
    void onClickToggleLight() {
        Camera.Parameters parameters = camera.getParameters();

        // Flash mode off switches the torch on; any other mode, a null one included, switches it
        // off.
        String newParameter = "off".equals(parameters.getFlashMode())
                ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_OFF;
        parameters.setFlashMode(newParameter);
        camera.setParameters(parameters);
    }

    @Click(R.id.switch_camera)
    void onClickSwitchCam() {
        // The current camera is released before the other one is opened.
        if (inPreview)
            camera.stopPreview();

        camera.release();
        if (currentCamId == 0) {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            currentCamId = 1;
        } else {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            currentCamId = 0;
        }

        initPreview(screenWidth, screenHeight);
        startPreview();

        EvsaLixTracker.getInstance().trackEvent(
                this,
                "recorder",
                "change-camera",
                storyVanity,
                (long) currentTake.getScene().getPosition());
    }

    @Click(R.id.recorder_rec_button)
    void OnClickRecButton() {
        // A disabled button ignores taps during the 300 ms lockout, and a confirmed take is never
        // recorded again from here.
        if (recBtn.isEnabled() && currentTake != null) {
            if (isRecording) {
                Log.i("RECORDER", "User has registered scene "
                        + currentTake.getScene().getPosition());
                stopRec();
                EvsaLixTracker.getInstance().trackEvent(
                        this,
                        "recorder",
                        "rec-end-by-user",
                        storyVanity,
                        (long) currentTake.getScene().getPosition());
            } else {
                Log.i("RECORDER", "User wanna register scene "
                        + currentTake.getScene().getPosition());
                if (!currentTake.isConfirmed() && !isStartingRecording)
                    startRec();
            }
        }
    }

    /**
     * UTILITY FUNCTIONS *
     */
    private void startRec() {
        EvsaLixTracker.getInstance().trackEvent(
                this,
                "recorder",
                "rec-start",
                storyVanity,
                (long) currentTake.getScene().getPosition());

        // Set before the slow recorder setup so a second tap can't start another recording.
        isStartingRecording = true;

        /* Disable orientation listener while recording... */
        orientationEventListener.disable();

        exitCamera.setVisibility(View.INVISIBLE);
        toggleLight.setVisibility(View.INVISIBLE);
        switchCameraBtn.setVisibility(View.INVISIBLE);
        scenePositionTextView.setVisibility(View.INVISIBLE);
        sceneDurationTextView.setVisibility(View.INVISIBLE);
        sceneDurationTextViewSeconds.setVisibility(View.INVISIBLE);
        recBtn.setImageResource(R.drawable.recorder_button_stop);

        mediaRecorder = new MediaRecorder();
        Camera.Parameters parameters = camera.getParameters();

        // The camera must be unlocked before MediaRecorder can use it; releaseMediaRecorder locks
        // it again.
        camera.unlock();
        mediaRecorder.setCamera(camera);

        // Sources must be set before setProfile, which in turn must precede the size and bit rate
        // overrides below.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

        // Force to left orientation when recording
        mediaRecorder.setOrientationHint(0);

        // Set rec profile (by CamcorderProfile values), picking the best available
        CamcorderProfile camcordProfile = CamcorderProfile.get(currentCamId, CamcorderProfile.QUALITY_LOW);
        if (CamcorderProfile.hasProfile(currentCamId, CamcorderProfile.QUALITY_HIGH))
            camcordProfile = CamcorderProfile.get(currentCamId, CamcorderProfile.QUALITY_HIGH);

        if (CamcorderProfile.hasProfile(currentCamId, CamcorderProfile.QUALITY_720P))
            camcordProfile = CamcorderProfile.get(currentCamId, CamcorderProfile.QUALITY_720P);

        if (CamcorderProfile.hasProfile(currentCamId, CamcorderProfile.QUALITY_1080P))
            camcordProfile = CamcorderProfile.get(currentCamId, CamcorderProfile.QUALITY_1080P);

        mediaRecorder.setProfile(camcordProfile);

        // Bit rate scales with frame area above 1280x720, fixed otherwise
        if (camcordProfile.videoFrameWidth > 1280 && camcordProfile.videoFrameHeight > 720) {
            int bitRate = (int) Math.ceil(camcordProfile.videoFrameWidth * camcordProfile.videoFrameHeight * 2.713);
            mediaRecorder.setVideoEncodingBitRate(bitRate);
        } else {
            mediaRecorder.setVideoEncodingBitRate(2500000);
        }

        /**
         * Unless the green video fix is enabled, record at the largest supported
         * video size below 1920x1080.
         */
        if (!sessionManager.getGreenVideoFix()) {
            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
            if (videoSizes != null) {
                int maxWidth = 0, maxHeight = 0;
                // A size replaces the current best only when both its width and height are larger
                // and below 1920 and 1080; for example 640x480, 1280x720, 1920x1080 yields
                // 1280x720, since 1920x1080 is not below the limits.
                for (Camera.Size size : videoSizes) {
                    if (size.width > maxWidth && size.height > maxHeight) {
                        if (size.width < 1920 && size.height < 1080) {
                            maxWidth = size.width;
                            maxHeight = size.height;
                        }
                    }
                }

                /**
                 * If no suitable size was found, the profile's size is kept
                 */
                if (maxWidth != 0 && maxHeight != 0) {
                    Log.i("VIDEO SIZE", "WIDTH: " + Integer.toString(maxWidth)
                            + " HEIGHT: " + Integer.toString(maxHeight));
                    mediaRecorder.setVideoSize(maxWidth, maxHeight);
                }
            } else {
                Log.e("VIDEO SIZE", "Video sizes null...");
            }
        }

        // Path check here...
        // This may cause IO operations on the main thread
        DSFileManager.createUserStoryPath(currentTake.getUserStory());
        DSFileManager.deleteTakeFiles(currentTake);

        mediaRecorder.setOutputFile(currentTake.getTakeFilePath());
        try {
            // prepare must follow all settings, and start must follow prepare.
            mediaRecorder.prepare();

            // Disable rec button for 300ms (avoid rec to start and
            // stop with fast tap)
            setRecButtonEnabled(false);

            mediaRecorder.start();
            isRecording = true;
            isStartingRecording = false;

            timerContainer.setVisibility(View.VISIBLE);
            startTime = SystemClock.uptimeMillis();
            // The runnable starts right after start, so the timer counts from the moment recording
            // begins.
            timeHandler.postDelayed(updateTimerMethod, 0);

        } catch (Exception e) {
            // Undoes everything startRec changed so the user can try again.
            e.printStackTrace();

            // Recording could not start: release all resources
            releaseMediaRecorder();
            isStartingRecording = false;

            // Enable recorder button again, with the controls and the listener startRec took away
            setRecButtonEnabled(true);
            recBtn.setImageResource(R.drawable.recorder_button_rec);
            updateCameraInterface(true, 0);
            orientationEventListener.enable();
        }
    }

    /**
     * Ends a recording and moves on to the trimmer; because the finally block runs even when stop
     * throws and the catch returns, the recorder is released and the thumbnail and trimmer steps
     * follow in both cases.
     */
    private void stopRec() {
        /* (Re)enable orientation listener */
        orientationEventListener.enable();

        isRecording = false;
        isStartingRecording = false;

        // stop recording
        try {
            mediaRecorder.stop();
        } catch (RuntimeException r) {
            r.printStackTrace();
            return;
        } finally {
            // release mediaRecorder with Camera.lock() etc
            releaseMediaRecorder();

            currentTake.confirmed(false);

            // Restore all the components...
            recBtn.setImageResource(R.drawable.recorder_button_rec);

            // Stops the timer runnable and zeroes its counters so a later recording starts from 0.
            timeHandler.removeCallbacks(updateTimerMethod);
            startTime = 0L;
            timeInMillies = 0L;
            timeSwap = 0L;
            finalTime = 0L;

            timerContainer.setVisibility(View.INVISIBLE);

            // Creates a thumb based on currentTake
            ThumbMaker.makeThumb(currentTake, new ThumbMaker.ThumbMakerOnCompletionListener() {
                @Override
                public void onCompletionListener(boolean result) {
                    // Show trimmer
                    showTrimmerActivity();
                }
            });
        }
    }

    /**
     * finish removes the recorder, so going back from the trimmer doesn't return here.
     */
    private void showTrimmerActivity() {
        Intent intent = new Intent(this, TrimmerActivity_.class);
        intent.putExtra("takeId", currentTake.getTakeId());
        intent.putExtra("story", story);
        intent.putExtra("preview", false);
        intent.putExtra("source", TrimmerActivity.Source.RECORDER);
        startActivity(intent);
        finish();
    }

    /**
     * Binds the camera to the preview surface and sets preview size, focus, recording hint and
     * torch availability; w and h bound the preview size.
     */
    private void initPreview(final int w, int h) {
        if (camera != null && cameraPreviewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(cameraPreviewHolder);
            } catch (Throwable t) {
            }

            Camera.Parameters parameters = camera.getParameters();

            Camera.Size size = getBestPreviewSize(w, h, parameters);
            parameters.set("cam_mode", 1); // Vendor-specific camera mode parameter

            // Later matches take precedence: infinity over auto over fixed
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Infinity is preferred over auto and auto over fixed; when none of the three is
            // supported, focus is left unchanged.
            String detectedFocus = "";
            if (focusModes.contains("fixed")) {
                detectedFocus = Camera.Parameters.FOCUS_MODE_FIXED;
            }
            if (focusModes.contains("auto")) {
                detectedFocus = Camera.Parameters.FOCUS_MODE_AUTO;
            }
            if (focusModes.contains("infinity")) {
                detectedFocus = Camera.Parameters.FOCUS_MODE_INFINITY;
            }

            if (!detectedFocus.isEmpty()) {
                Log.i("FOCUS SELECTED", detectedFocus);
                parameters.setFocusMode(detectedFocus);
            }

            // Recording hint is set unless the user preference skips it
            if (!sessionManager.getSkipRecordHintFix())
                parameters.setRecordingHint(true);

            // Check if device has torch
            toggleLight.setEnabled(hasTorch(parameters));

            if (size != null)
                parameters.setPreviewSize(size.width, size.height);

            camera.setParameters(parameters);
        }
    }

    /**
     * Returns false when the camera lists no flash modes.
     */
    private boolean hasTorch(Camera.Parameters params) {
        boolean result = false;
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes != null) {
            for (String flashMode : flashModes) {
                if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void startPreview() {
        if (camera != null) {
            camera.startPreview();
            inPreview = true;
        }
    }

    /**
     * Picks the supported preview size with the largest area that fits in width by height, or null
     * if none fits, which leaves the preview size unchanged. Example: for 1920x1080, sizes
     * 1280x720, 1920x1080 and 2560x1440 give 1920x1080.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea)
                        result = size;
                }
            }
        }

        return result;
    }

    /**
     * Resets and releases the recorder, then locks the camera back for this process's use after
     * the recorder held it.
     */
    private void releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                if (camera != null)
                    camera.lock();
            } else
                System.out.println("MEDIARECORDER ALREADY RELEASED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also clears all three state flags, so every path that releases the camera ends in the idle
     * state.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }

        isStartingRecording = false;
        isRecording = false;
        inPreview = false;
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
        }

        // The container is scaled to the screen width, keeping the surface's aspect ratio; for
        // example screen width 1080 and a 1440x1080 surface give a height of 1080 × 1080 / 1440 =
        // 810.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            initPreview(width, height);
            ViewGroup.LayoutParams containerLayoutParams = cameraContainer.getLayoutParams();

            if (width != screenWidth) {
                containerLayoutParams.width = screenWidth;
                containerLayoutParams.height = (screenWidth * height) / width;
            } else {
                containerLayoutParams.width = width;
                containerLayoutParams.height = height;
            }

            cameraContainer.setLayoutParams(containerLayoutParams);

            startPreview();
        }

        // The camera is set to null here, so later releaseCamera calls skip it.
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    };

    /**
     * Posted to the UI thread, so it can be called from any thread.
     */
    @UiThread
    void setRecButtonEnabled(boolean enabled) {
        recBtn.setEnabled(enabled);
    }

    /**
     * Shows an OK alert with the no-audio message.
     */
    @UiThread
    void showMuteInfo() {
        Utils.showOkAlert(this, null, getString(R.string.recorder_alert_no_audio_message), getString(R.string.common_word_ok));
    }
}
