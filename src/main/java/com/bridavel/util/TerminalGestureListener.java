/*
 * Turns touches on the terminal view into actions. handleTouch receives raw events and arms a 500
 * ms timer on a new press; unless the finger lifts or strays far enough first, the timer opens the
 * activity's context menu. The GestureDetector callbacks do the rest: a mostly horizontal fling
 * sends a key sequence chosen by the terminal:horizontal_swipe_mode setting, a vertical fling is
 * ignored, and other flings and single taps request the soft keyboard. When that request does not
 * newly show the keyboard, links around the tap are tried, and if none opens, the activity's
 * keyboard pager is toggled.
 */
package com.bridavel.util;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.bridavel.LinkHelper;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.views.TerminalView;

public class TerminalGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Position of the press that armed the long-press timer; null while no press is tracked.
     */
    public MotionEvent.PointerCoords downCoords;
    public final Handler handler = new Handler();
    /**
     * Checks the activity because it runs 500 ms after the press, when the activity may already be
     * finishing.
     */
    public final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity(TerminalGestureListener.this) != null && !getActivity(TerminalGestureListener.this).isFinishing()) {
                getActivity(TerminalGestureListener.this).openContextMenu(getTerminalView(TerminalGestureListener.this));
            }
        }
    };


    public TerminalEmulatorActivity activity;
    public TerminalView terminalView;
    /**
     * Read once at construction, so a changed setting only affects listeners created afterwards.
     */
    public int swipeMode;

    public TerminalGestureListener(TerminalEmulatorActivity activity, TerminalView terminalView) {
        this.activity = activity;
        this.terminalView = terminalView;
        this.swipeMode = Config.getInt(activity, "terminal:horizontal_swipe_mode");
    }

    public static TerminalView getTerminalView(TerminalGestureListener h) {
        return h.terminalView;
    }

    public static TerminalEmulatorActivity getActivity(TerminalGestureListener h) {
        return h.activity;
    }

    /**
     * type 0 comes from a leftward fling and 1 from a rightward one; 2 and 3 send nothing.
     * Example: mode 2 with type 1 sends Ctrl+B, then N, as two key-down events.
     */
    public void sendSwipeKey(int type) {
        int firstKey = -1;
        int secondKey = -1;
        int modifier = -1;

        if (type == 2 || type == 3) {
            return;
        }

        switch (swipeMode) {
            // Ctrl+P / Ctrl+N
            case 0:
                firstKey = (type == 0 ? KeyEvent.KEYCODE_P : KeyEvent.KEYCODE_N);
                modifier = KeyEvent.META_CTRL_ON;
                break;
            // Alt + arrow left/right
            case 1:
                firstKey = (type == 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
                modifier = KeyEvent.META_ALT_ON;
                break;
            case 2:
                // Ctrl+B, then P/N
                firstKey = KeyEvent.KEYCODE_B;
                modifier = KeyEvent.META_CTRL_ON;
                secondKey = (type == 0 ? KeyEvent.KEYCODE_P : KeyEvent.KEYCODE_N);
                break;
            case 3:
                // Ctrl+A, then P/N
                firstKey = KeyEvent.KEYCODE_A;
                modifier = KeyEvent.META_CTRL_ON;
                secondKey = (type == 0 ? KeyEvent.KEYCODE_P : KeyEvent.KEYCODE_N);
                break;
            case 4:
                // Disable, do nothing
                return;
        }

        // Keys go out only while the terminal session runs, and only the first key carries the
        // modifier meta state.
        if (terminalView.getTermSession().isRunning()) {
            KeyEvent firstKeyEvent = new KeyEvent(300L, System.currentTimeMillis(), KeyEvent.ACTION_DOWN, firstKey, 0, modifier);
            terminalView.dispatchKeyEvent(firstKeyEvent);
            if (secondKey > -1) {
                KeyEvent secondKeyEvent = new KeyEvent(300L, System.currentTimeMillis(), KeyEvent.ACTION_DOWN, secondKey, 0);
                terminalView.dispatchKeyEvent(secondKeyEvent);
            }
        }
    }

    public boolean handleTouch(MotionEvent event) {
        // A press is tracked only while none is; an ACTION_DOWN during a tracked press matches
        // none of the later branches and changes nothing.
        if (downCoords == null && event.getAction() == MotionEvent.ACTION_DOWN) {
            downCoords = new MotionEvent.PointerCoords();
            downCoords.x = event.getX();
            downCoords.y = event.getY();
            handler.postDelayed(longPressRunnable, 500);
            return false;
        } else if (downCoords != null) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(longPressRunnable);
                downCoords = null;
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float diffX = event.getX() - downCoords.x;
                float diffY = event.getY() - downCoords.y;

                // Mostly vertical movement beyond 50px cancels the pending long-press
                if ((Math.abs(diffY) > Math.abs(diffX)) && Math.abs(diffY) > 50) {
                    handler.removeCallbacks(longPressRunnable);
                    downCoords = null;
                    return false;
                } else if ((Math.abs(diffX) > Math.abs(diffY)) && Math.abs(diffX) > 100) {
                    handler.removeCallbacks(longPressRunnable);
                    downCoords = null;
                }
            }
        }

        // Every path returns false, leaving the event unconsumed.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Claims every press as handled.
        return true;
    }

    /**
     * Empty because long presses come from the handleTouch timer.
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();

        // Assume horizontal fling
        if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
            if (distanceX > 0) {
                sendSwipeKey(1);
            } else {
                sendSwipeKey(0);
            }
            return true;
        // Assume vertical fling: don't send touch
        } else if (Math.abs(distanceY) > Math.abs(distanceX) &&
            Math.abs(distanceY) > 50 &&
            Math.abs(velocityY) > 50) {
            return false;
        }

        // Otherwise treat it as a tap at the starting point
        return onSingleTapUp(e1);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final float tapX = event.getX();
        final float tapY = event.getY();

        // The tap is finished in a ResultReceiver on a Handler for this thread once the keyboard
        // request reports its outcome.
        imm.showSoftInput(terminalView, 0, new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                // RESULT_SHOWN means the keyboard was hidden and is now shown; then only the pager
                // may be toggled, if it is on item 1, and no link search happens.
                if (resultCode == InputMethodManager.RESULT_SHOWN) {
                    if (getActivity(TerminalGestureListener.this).getViewPager() != null && getActivity(TerminalGestureListener.this).getViewPager().getCurrentItem() == 1) {
                        getActivity(TerminalGestureListener.this).toggleKeyboardPager();
                    }
                    return;
                }

                // For any other result, such as a keyboard that was already shown, the grid
                // rectangles around the tap, sized by the character width, are tried in order;
                // rectangles not fully inside the view are skipped, and the first word that
                // LinkHelper.openContent accepts ends the search.
                boolean opened = false;
                RectF[] rects = LinkHelper.createRectGrid(getActivity(TerminalGestureListener.this), tapX, tapY, getTerminalView(TerminalGestureListener.this).getCharacterWidth());
                RectF terminalViewBounds = new RectF(getTerminalView(TerminalGestureListener.this).getLeft(), getTerminalView(TerminalGestureListener.this).getTop(), getTerminalView(TerminalGestureListener.this).getRight(), getTerminalView(TerminalGestureListener.this).getBottom());

                for (RectF rect : rects) {
                    if (!terminalViewBounds.contains(rect)) {
                        continue;
                    }

                    String word = getTerminalView(TerminalGestureListener.this).findWordAt(rect.centerX(), rect.centerY(), 2083);

                    if (word == null || word.isEmpty()) {
                        continue;
                    }

                    if (LinkHelper.openContent(getActivity(TerminalGestureListener.this), word)) {
                        opened = true;
                        break;
                    }
                }

                // If no link opened, the tap toggles the keyboard pager instead, through
                // runOnUiThread.
                if (!opened) {
                    getActivity(TerminalGestureListener.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity(TerminalGestureListener.this).toggleKeyboardPager();
                        }
                    });
                }
            }
        });
        // Returns true before the receiver runs, so the tap counts as consumed whatever the
        // receiver does later.
        return true;
    }
}
