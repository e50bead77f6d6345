/*
 * A button whose every touch event passes through a GestureDetector built with a listener that
 * overrides no gesture callbacks.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class UnswipableButton extends AppCompatButton {
    public final NoSwipeGestureListener noSwipeListener = new NoSwipeGestureListener();
    public final GestureDetector gestureDetector; // Receives every touch event of the button

    public UnswipableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Built after super because the detector needs the view's context.
        gestureDetector = new GestureDetector(this.getContext(), noSwipeListener);

        initTouchListener();
    }

    public final void initTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value becomes the listener's. True would stop the button's
                // own press and click handling; false lets it run.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Gesture listener that keeps the default handling of every gesture.
     */
    public final class NoSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    }
}
