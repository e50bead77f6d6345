/*
 * A terminal emulator view that adds focus, key, touch and sizing hooks to EmulatorView. Gaining
 * focus raises the soft keyboard. Back and escape presses go to listener interfaces declared here
 * before the input method sees them. Touches go first to a TerminalGestureListener when one is
 * installed. Size, color and text size changes call the OnResizeListener so its owner can
 * recompute layout. Becoming visible puts the hosting Activity into resize mode and cycles focus,
 * which runs the focus listener again and brings the keyboard back.
 */
package com.bridavel.juicessh.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bridavel.FontUtils;
import com.bridavel.Logger;
import com.bridavel.util.TerminalGestureListener;

import dratevo.androidterm.emulatorview.EmulatorView;
import dratevo.androidterm.emulatorview.TermSession;

public class TerminalView extends EmulatorView {

    /**
     * Returning true from onEscPressed or onBackPressed consumes the key press in
     * dispatchKeyEventPreIme.
     */
    public interface OnEscListener {
        public boolean onEscPressed();
    }
    public interface OnBackListener {
        public boolean onBackPressed();
    }
    /**
     * Receives the new and old sizes in pixels; setColors and setTextSize call it with old equal
     * to new.
     */
    public interface OnResizeListener {
        public void onResize(int newWidth, int newHeight, int oldWidth, int oldHeight);
    }

    public OnEscListener escListener;
    public OnBackListener backListener;
    public OnResizeListener resizeListener;

    /**
     * Kept so onTouchEvent can check whether the listener passed to setExtGestureListener is a
     * TerminalGestureListener.
     */
    public GestureDetector.OnGestureListener gestureListener;

    public TerminalView(int id, Context context, TermSession session, DisplayMetrics display) {
        super(context, session, display);

        this.setUseCookedIME(true);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus acts, and the keyboard request is posted 100 ms later.
                // onWindowVisibilityChanged relies on this listener by clearing and then
                // requesting focus.
                if (hasFocus) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(TerminalView.this, 0);
                        }
                    }, 100);
                }
            }
        });
    }

    public void setEscListener(OnEscListener listener) {
        escListener = listener;
    }
    public void setResizeListener(OnResizeListener listener) {
        resizeListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getDevice() != null &&
                            event.getDeviceId() >= 0 &&
                            event.getDevice().getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {

                        /*
                         * On an alphabetic hardware keyboard the back key is treated as escape.
                         */

                       return escListener != null ? escListener.onEscPressed() : false;
                    }

                    // backListener is assigned through its public field; while it is null the back
                    // press is not consumed.
                    return backListener != null ? backListener.onBackPressed() : false;
                }
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return escListener != null ? escListener.onEscPressed() : false;
                }
                break;
        }

        return false;
    }

    @Override
    public Typeface getFont() {
        Logger.log("Views/TerminalView", "Setting font to embedded monospace font");

        return Typeface.createFromAsset(this.getContext().getAssets(), FontUtils.getFontAssetPath(this.getContext()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base class handles the key first. mKeyPressListener, inherited from EmulatorView, is
        // then told of every key down, whatever that result was.
        boolean result = super.onKeyDown(keyCode, event);

        if (mKeyPressListener != null) {
            mKeyPressListener.onKeyPressed(keyCode);
        }

        return result;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Called after the base view has processed the new size.
        if (resizeListener != null)
            resizeListener.onResize(w, h, oldw, oldh);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Long press is ignored
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureListener != null && gestureListener instanceof TerminalGestureListener) {
            // The gesture listener gets the event first. EmulatorView handles it only when
            // handleTouch returns false, so a consumed touch never reaches the base view.
            return ((TerminalGestureListener) gestureListener).handleTouch(ev) || super.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // When the window becomes visible we need to make sure that the soft input is in the right mode
        if (visibility == View.VISIBLE) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity a = (Activity) TerminalView.this.getContext();
                    a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    TerminalView.this.clearFocus();
                    TerminalView.this.requestFocus();
                }
            }, 200);
        }
    }

    @Override
    public void setColors(int[] colors) {
        super.setColors(colors);

        if (resizeListener != null) {
            // Passes the current size as both new and old, for example 1080x1920 twice, so the
            // listener reruns its layout even though the view did not resize.
            resizeListener.onResize(this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());
        }
    }

    @Override
    public void setExtGestureListener(GestureDetector.OnGestureListener listener) {
        // Stored before passing to super so onTouchEvent can route touches to it.
        gestureListener = listener;

        super.setExtGestureListener(listener);
    }

    @Override
    public void setTextSize(int fontsize) {
        super.setTextSize(fontsize);

        // As in setColors, the unchanged size is passed as both new and old.
        if (resizeListener != null) {
            resizeListener.onResize(this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());
        }
    }
}
