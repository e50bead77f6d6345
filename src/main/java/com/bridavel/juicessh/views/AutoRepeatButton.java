/*
 * A button that keeps clicking while it is held down. A press schedules repeatTask after
 * initialDelay, and repeatTask clicks and then reposts itself every repeatDelay until the touch is
 * lifted or cancelled.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class AutoRepeatButton extends TerminalThemedButton {
    public long initialDelay = 500;
    public long repeatDelay = 50;
    /**
     * The task reposts itself, so it keeps running until removeCallbacks removes it.
     */
    public Runnable repeatTask = new Runnable() {
        public void run() {
            performClick();
            postDelayed(repeatTask, repeatDelay);
        }
    };

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRepeatTouchListener();
    }

    private void initRepeatTouchListener() {
        // On API 12 and later, the system's key-repeat timings replace the 500 ms and 50 ms
        // defaults.
        if (Build.VERSION.SDK_INT >= 12) {
            initialDelay = ViewConfiguration.getKeyRepeatTimeout();
            repeatDelay = ViewConfiguration.getKeyRepeatDelay();
        }
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Clearing any pending task first keeps two repeat chains from running
                        // together.
                        removeCallbacks(repeatTask);
                        postDelayed(repeatTask, initialDelay);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        removeCallbacks(repeatTask);
                        break;
                }
                // Returning false lets the button's normal press and click handling run as well.
                return false;
            }
        });
    }
}
