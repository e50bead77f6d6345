/*
 * Shows a PIN dialog as a DialogFragment and reports the outcome to pinPromptListener. showPrompt
 * adds the fragment, and onCreateDialog builds the AlertDialog. onStart then gives the OK button
 * checkPin, so a wrong entry clears the field instead of closing the dialog. A dismiss that
 * arrives before the fragment is added is held in dismissRequested, and onStart carries it out.
 * The Cancel button and a back-press cancel both end in the listener's onCancel.
 */
package com.bridavel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.PinManager;
import com.bridavel.juicessh.models.User;

/**
 * PIN dialog: the entered PIN is checked against the stored one (User.getPin). A wrong PIN keeps
 * the dialog open and reports onPinIncorrect; attempt counting is left to the listener.
 * Mode 0 asks to unlock the app, mode 1 is a plain PIN prompt.
 */
public class PinPromptFactory extends DialogFragment implements PinManager.PinPromptDialog {

    public static final int MODE_UNLOCK = 0;
    public static final int MODE_PROMPT = 1;

    public boolean dismissable;
    public int mode;
    public PinManager.PinPromptSimpleListener simpleListener;
    public PinManager.PinPromptListener pinPromptListener;
    public EditText pinInput;
    /**
     * dismiss sets this and showPrompt clears it; onStart reads it so an early dismiss still
     * closes the dialog.
     */
    public boolean dismissRequested = false;

    public static PinPromptFactory newInstance(boolean dismissable, int mode) {
        PinPromptFactory f = new PinPromptFactory();
        f.dismissable = dismissable;
        f.mode = mode;
        Bundle args = new Bundle();
        // The values are also kept in the arguments because a recreated fragment starts with
        // default field values.
        args.putBoolean("dismissable", dismissable);
        args.putInt("mode", mode);
        f.setArguments(args);
        // When not dismissable, the back key and outside touches cannot cancel the dialog.
        f.setCancelable(dismissable);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments are reread only on recreation, because a fresh instance already got its fields
        // from newInstance.
        if (savedInstanceState != null && args != null) {
            dismissable = args.getBoolean("dismissable", dismissable);
            mode = args.getInt("mode", mode);
        }
        pinInput = new EditText(getActivity());
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setHint(R.string.pin_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mode == MODE_UNLOCK ? R.string.pin_unlock_title : R.string.pin_prompt_title);
        builder.setView(pinInput);
        // No listener is set here, because the default handler would close the dialog on every
        // click; onStart installs the real one once the buttons exist.
        builder.setPositiveButton(R.string.ok, null);
        if (dismissable) builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dismissRequested) {
            dismissAllowingStateLoss();
            return;
        }

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) return;

        // Replaces the default handler so a wrong PIN does not close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPin();
            }
        });
        if (dismissable) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    if (pinPromptListener != null) pinPromptListener.onCancel();
                }
            });
        }
    }

    public void checkPin() {
        // With no stored PIN (null), every entry counts as wrong. Example: stored "1234" and
        // entered "1234" dismisses and calls onPinCorrect; entered "1235" clears the field and
        // calls onPinIncorrect.
        String entered = pinInput.getText().toString();
        String pin = User.getPin(getActivity());

        if (pin != null && pin.equals(entered)) {
            // The dialog is dismissed before the listener is told the PIN is correct.
            dismissAllowingStateLoss();
            if (pinPromptListener != null) pinPromptListener.onPinCorrect();
        } else {
            pinInput.setText("");
            if (pinPromptListener != null) pinPromptListener.onPinIncorrect();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (pinPromptListener != null) pinPromptListener.onCancel();
    }

    @Override
    public PinManager.PinPromptDialog showPrompt(FragmentActivity activity) {
        // Cleared so that a dismiss left over from an earlier showing does not close this one in
        // onStart.
        dismissRequested = false;
        try {
            // Adds the fragment at once, even after state has been saved; the catch falls back to
            // a queued commit.
            activity.getSupportFragmentManager().beginTransaction().add(this, "pinprompt").commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // The fragment manager is busy; the prompt is added with its next transactions.
            activity.getSupportFragmentManager().beginTransaction().add(this, "pinprompt").commitAllowingStateLoss();
        }
        return this;
    }

    @Override
    public void setSimpleListener(PinManager.PinPromptSimpleListener simpleListener) {
        this.simpleListener = simpleListener;
    }

    @Override
    public void setPinPromptListener(PinManager.PinPromptListener pinPromptListener) {
        this.pinPromptListener = pinPromptListener;
    }

    @Override
    public void dismiss() {
        dismissRequested = true;
        // If the fragment is not added yet, onStart sees dismissRequested and closes it.
        if (isAdded()) dismissAllowingStateLoss();
    }

    @Override
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }
}
