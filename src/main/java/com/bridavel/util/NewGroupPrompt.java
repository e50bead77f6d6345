/*
 * Builds a cancelable dialog that asks for a group name in an inflated layout and reports the
 * result to a PromptListener. The constructor sets the title, message, view and buttons. create()
 * then adds show-time behaviour, replacing the positive button's click handler so the dialog can
 * stay open when a required name is blank. getDialog() calls create() lazily and show() goes
 * through it, so one AlertDialog is reused across calls. Cancelling by button or back press both
 * end in listener.onCancel().
 */
package com.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.Logger;

public class NewGroupPrompt extends CompatAlertDialogBuilder {

    public AlertDialog dialog;
    public Context context;
    public LinearLayout layout;
    /**
     * Read only when the positive button is pressed, so setting it after the dialog is shown still
     * affects the next press.
     */
    public boolean nameRequired = false;
    public PromptListener listener;

    public NewGroupPrompt(Context context, PromptListener listener) {
        super(context);

        this.context = context;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout)inflater.inflate(2131492991, null, false);

        setCancelable(true);

        applyTitleResource(2131821312);
        applyMessageResource(2131821369);
        applyView(layout);

        // The empty handler only makes AlertDialog add the button. A handler given here would let
        // the dialog dismiss itself on every press, so the real click logic is installed in
        // create()'s show listener.
        setPositiveButton(context.getString(2131821339), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        setNegativeButton(context.getString(2131820633), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if( NewGroupPrompt.this.listener != null ) {
                    NewGroupPrompt.this.listener.onCancel();
                }
            }
        });

        // Runs on back press or outside touch because the dialog is cancelable, so the listener
        // hears onCancel for those as well as for the negative button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                if( NewGroupPrompt.this.listener != null ) {
                    NewGroupPrompt.this.listener.onCancel();
                }
            }
        });
    }

    @Override
    public AlertDialog create() {

        dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg) {
                // Looked up at show time because the dialog's content views exist only once it has
                // been shown.
                final EditText nameField = (EditText)dialog.findViewById(2131296775);

                nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((InputMethodManager)dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                        }
                    }
                });
                // Clearing and then requesting focus forces a focus change even if the field
                // already had focus, so the listener above fires and opens the soft keyboard.
                nameField.clearFocus();
                nameField.requestFocus();

                // Setting the button's own View listener skips AlertDialog's automatic dismiss, so
                // the dialog closes only in the branches below.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With no listener the press only logs a warning, and the dialog stays
                        // open.
                        if( listener != null ) {
                            if( isNameRequired() ) {
                                // Only null or an empty string counts as missing, so a name of a
                                // single space is accepted.
                                if( !hasText(nameField.getText().toString()) ) {
                                    Toast.makeText(getDialogContext(), getDialogContext().getResources().getString(2131821193), Toast.LENGTH_SHORT).show();
                                } else {
                                    dialog.dismiss();

                                    listener.onNameEntered(nameField.getText().toString());
                                }
                            } else {
                                dialog.dismiss();

                                listener.onNameEntered(nameField.getText().toString());
                            }
                        } else {
                            Logger.warn("CustomAlertBuilder", "Dialog without listener");
                        }
                    }
                });
            }
        });

        return dialog;
    }

    public AlertDialog getDialog() {
        if( dialog == null ) {
            create();
        }

        return dialog;
    }

    public void setNameRequired(boolean required) {
        this.nameRequired = required;
    }

    @Override
    public AlertDialog show() {
        // Dismissing first keeps repeated show() calls from stacking windows. The check below
        // skips showing while getActivity() is null or finishing.
        getDialog().dismiss();

        if(getActivity() != null && !getActivity().isFinishing()) {
            getDialog().show();
        }

        return getDialog();
    }

    private boolean isNameRequired() {
        return nameRequired;
    }

    private Context getDialogContext() {
        return context;
    }

    /**
     * Example: hasText(null) and hasText("") are false, while hasText(" ") is true.
     */
    public static boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }

    public interface PromptListener {
        void onNameEntered(String name);
        void onCancel();
    }
}
