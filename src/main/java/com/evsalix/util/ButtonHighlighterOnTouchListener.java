/*
 * Gives touch feedback on a single ImageView or TextView. The constructor used decides the target,
 * and the other field stays null. Down applies the pressed look; up or cancel removes it.
 */
package com.evsalix.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Darkens an image button, or dims a text button, while a finger is on it. It never consumes the
 * touch, so the view's click listener still fires.
 */
public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {

    /**
     * Black at alpha 100 of 255. SRC_ATOP draws it only over the image's opaque pixels, so
     * transparent areas stay clear.
     */
    private static final int PRESSED_FILTER = Color.argb(100, 0, 0, 0);

    private ImageView imageView;
    private TextView textView;

    public ButtonHighlighterOnTouchListener(ImageView imageView) {
        this.imageView = imageView;
    }

    public ButtonHighlighterOnTouchListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masked action, so extra-finger down and up events fall through and change nothing.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (imageView != null) {
                imageView.setColorFilter(PRESSED_FILTER, PorterDuff.Mode.SRC_ATOP);
            } else if (textView != null) {
                textView.setAlpha(0.5f);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (imageView != null) {
                imageView.clearColorFilter();
            } else if (textView != null) {
                textView.setAlpha(1f);
            }
        }
        return false;
    }
}
