/*
 * Extends RecorderActivity to inject sessionManager, set the recorder layout, bind its views and
 * click handlers, and queue three camera-screen updates on the main looper. onCreate registers
 * this activity as its own view-change listener, runs the parent's onCreate, then sets the layout.
 * That setContentView notifies the listener, and onViewChanged looks up the views, wires the
 * buttons and finally calls afterViews. The view fields are therefore still unset while
 * RecorderActivity.onCreate runs; they are filled only once the layout is set.
 */
package com.evsalix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.SessionManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecorderActivity_
    extends RecorderActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this activity as its listener from init_ on, so every setContentView call reaches
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after super.onCreate and after the notifier swap is undone. It still reaches
        // onViewChanged because the listener was added to onViewChangedNotifier_ itself, not to
        // the shared current slot.
        setContentView(R.layout.activity_recorder);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        sessionManager = SessionManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Any later setContentView call rebinds every field and runs afterViews again.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * HasViews wants this plain form; the platform's Activity declares it generic.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null; a view of another type makes the cast throw
        // ClassCastException.
        turnDeviceContainer = ((RelativeLayout) hasViews.findViewById(R.id.turn_device_container));
        cameraPreview = ((SurfaceView) hasViews.findViewById(R.id.camera_preview));
        cameraContainer = ((RelativeLayout) hasViews.findViewById(R.id.camera_container));
        recBtn = ((ImageButton) hasViews.findViewById(R.id.recorder_rec_button));
        exitCamera = ((ImageButton) hasViews.findViewById(R.id.exit_camera));
        switchCameraBtn = ((ImageButton) hasViews.findViewById(R.id.switch_camera));
        scenePositionTextView = ((TextView) hasViews.findViewById(R.id.recorder_scene_position_textview));
        sceneDurationTextView = ((TextView) hasViews.findViewById(R.id.recorder_scene_duration_textview));
        sceneDurationTextViewSeconds = ((TextView) hasViews.findViewById(R.id.recorder_scene_duration_seconds_textview));
        toggleLight = ((ImageButton) hasViews.findViewById(R.id.toggle_light));
        timeImageView = ((ImageView) hasViews.findViewById(R.id.timer_image));
        timerSeconds = ((TextView) hasViews.findViewById(R.id.timer_seconds));
        timerContainer = ((RelativeLayout) hasViews.findViewById(R.id.timer_container));
        {
            // The listener is attached only when the view exists, so a layout without this button
            // simply skips it.
            View view = hasViews.findViewById(R.id.exit_camera);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        RecorderActivity_.this.onClickExitCamera();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.toggle_light);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        RecorderActivity_.this.onClickToggleLight();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.switch_camera);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        RecorderActivity_.this.onClickSwitchCam();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.recorder_rec_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        RecorderActivity_.this.OnClickRecButton();
                    }

                }
                );
            }
        }
        // Called last, so afterViews can rely on every field above being bound and every button
        // being wired.
        afterViews();
    }

    /**
     * Package-private override. The arguments are captured final, so the queued call sees the
     * values passed now.
     */
    @Override
    void updateCameraInterface(final boolean show, final int sIndex) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                RecorderActivity_.super.updateCameraInterface(show, sIndex);
            }

        }
        );
    }

    /**
     * Posted, so the button state changes only after any work already queued on the main thread.
     */
    @Override
    void setRecButtonEnabled(final boolean enabled) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                RecorderActivity_.super.setRecButtonEnabled(enabled);
            }

        }
        );
    }

    /**
     * Callable from any thread; the parent's version always runs later on the main looper.
     */
    @Override
    void showMuteInfo() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                RecorderActivity_.super.showMuteInfo();
            }

        }
        );
    }

}
