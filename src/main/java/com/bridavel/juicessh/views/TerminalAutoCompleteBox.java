/*
 * An edit box that raises the soft keyboard whenever it gains focus. Back and escape key presses
 * go to listener calls before the input method sees them. The owner registers an OnBackListener
 * and an OnEscListener, and dispatchKeyEventPreIme picks one of them for each key press.
 * onCreateInputConnection adjusts the editor options that the input method receives.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class TerminalAutoCompleteBox extends AppCompatEditText {

    /**
     * Either listener may stay null; the matching key branch then returns false and the key
     * follows normal handling.
     */
    public TerminalView.OnBackListener backListener;
    public TerminalView.OnEscListener escListener;


    public TerminalAutoCompleteBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.showKeyboardOnFocus();
    }

    public void showKeyboardOnFocus() {
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus acts here; losing focus does not hide the keyboard through
                // this listener.
                if (hasFocus) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(TerminalAutoCompleteBox.this, 0);
                        }
                    }, 100);
                }
            }
        });
    }

    public void setBackListener(TerminalView.OnBackListener listener) {
        backListener = listener;
    }

    public void setEscListener(TerminalView.OnEscListener listener) {
        escListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The virtual keyboard has device id -1, so this branch needs a real input
                    // device of the alphabetic type. A back press from an attached full keyboard
                    // calls onEscPressed, while a navigation-bar back press reaches onBackPressed.
                    if (event.getDevice() != null &&
                            event.getDeviceId() >= 0 &&
                            event.getDevice().getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {

                        /*
                         * On an alphabetic hardware keyboard the back key is treated as escape.
                         */

                        return escListener != null ? escListener.onEscPressed() : false;
                    }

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
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection original = super.onCreateInputConnection(editorInfo);

        // These flags are set after super so they override what the base class wrote. Clearing
        // NO_ENTER_ACTION lets the keyboard show its action key, and NO_EXTRACT_UI keeps the input
        // method from replacing the layout with its full-screen editor.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        return original;
    }

}
