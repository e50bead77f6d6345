/*
 * Builds a password dialog with a show/hide toggle and an optional check row, then passes the
 * typed password and the check state to a PasswordPromptListener. The constructor inflates the
 * layout and keeps references to its rows and fields. create() installs show-time handlers that
 * send both the positive button and the Enter key through an optional minimum-length check. The
 * class also serves as a PinManager.PinPromptDialog: showPrompt, isShowing and dismiss all go
 * through getDialog(), which builds the AlertDialog on first use.
 */
package com.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.controllers.PinManager;

public class PasswordPrompt extends CompatAlertDialogBuilder implements PinManager.PinPromptDialog {

    public AlertDialog dialog;
    public LinearLayout optionRow, showPasswordRow, layout;
    public boolean checkRowEnabled = true;
    public CheckBox optionCheckBox;
    public final CheckBox showPasswordCheckBox;
    public EditText passwordField;
    /**
     * When true, the positive button runs validatePassword and keeps the dialog open on a
     * too-short entry.
     */
    public boolean validateLength = false;
    public PasswordPromptListener listener;

    public PasswordPrompt(Context context, PasswordPromptListener listener) {
        super(context);

        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout)inflater.inflate(2131493010, null, false);

        passwordField = layout.findViewById(2131296637);

        optionRow = layout.findViewById(2131296666);
        optionCheckBox = optionRow.findViewById(2131296665);

        showPasswordRow = layout.findViewById(2131296716);
        showPasswordCheckBox = showPasswordRow.findViewById(2131296715);

        // Tapping anywhere on the row toggles the check box, so the whole row works as its touch
        // target.
        optionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( getOptionCheckBox().isChecked() ) {
                    getOptionCheckBox().setChecked(false);
                } else {
                    getOptionCheckBox().setChecked(true);
                }
            }
        });

        // The input type changes together with the box. TYPE_TEXT_VARIATION_PASSWORD masks the
        // characters and VISIBLE_PASSWORD shows them, and both keep TYPE_CLASS_TEXT.
        showPasswordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( getShowPasswordCheckBox().isChecked() ) {
                    getShowPasswordCheckBox().setChecked(false);
                    getPasswordField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    getShowPasswordCheckBox().setChecked(true);
                    getPasswordField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        if( !checkRowEnabled ) {
            optionRow.setVisibility(View.GONE);
        }

        applyView(layout);
        setCancelable(true);

        applyTitleText(context.getString(2131820613));
        applyMessageText(context.getString(2131820777));
        setCancelable(false);

        // Left empty so the button exists; the handler set in create() replaces it so that
        // AlertDialog does not dismiss on every press.
        setPositiveButton(context.getString(2131821339), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        setNegativeButton(context.getString(2131820633), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if( PasswordPrompt.this.listener != null ) {
                    PasswordPrompt.this.listener.onCancel();
                }
            }
        });
        // Because setCancelable(false) is called last, back presses and outside touches do not
        // cancel; this runs when cancel() is called on the dialog.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                if( PasswordPrompt.this.listener != null ) {
                    PasswordPrompt.this.listener.onCancel();
                }
            }
        });
    }

    private CheckBox getOptionCheckBox() {
        return optionCheckBox;
    }

    private CheckBox getShowPasswordCheckBox() {
        return showPasswordCheckBox;
    }

    private EditText getPasswordField() {
        return passwordField;
    }

    @Override
    public AlertDialog create() {

        dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg) {
                // Replacing the button's View listener skips AlertDialog's built-in dismiss, so a
                // failed validation leaves the dialog open.
                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String password = getPasswordField().getText().toString();

                        // Example: with validation on, "abc" shows a toast and the dialog stays
                        // open. "abcdef" dismisses it and reports the password with the option box
                        // state.
                        if( isLengthValidated() ) {
                            String validation = validatePassword(password, v.getContext());

                            if( validation == null ) {
                                dialog.dismiss();

                                if( listener != null ) {
                                    listener.onPasswordEntered(getPasswordField().getText().toString(), getOptionCheckBox().isChecked());
                                }
                            } else {
                                Toast.makeText(v.getContext(), validation, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            dialog.dismiss();

                            if( listener != null ) {
                                listener.onPasswordEntered(getPasswordField().getText().toString(), getOptionCheckBox().isChecked());
                            }
                        }
                    }
                });

                // Uses the same id as the constructor's passwordField lookup.
                EditText passwordField = (EditText)dialog.findViewById(2131296637);
                passwordField.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the ACTION_DOWN of Enter submits, so the matching ACTION_UP does
                        // not submit a second time. Other keys return false and reach the field
                        // normally.
                        if( event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN ) {
                            return false;
                        }

                        // performClick runs the listener installed above, so Enter gets the same
                        // validation and dismissal as a tap.
                        positiveButton.performClick();
                        return true;
                    }
                });

                passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((InputMethodManager)dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                        }
                    }
                });
                // Forcing a focus change makes the focus listener fire and open the soft keyboard
                // even if the field already had focus.
                passwordField.clearFocus();
                passwordField.requestFocus();
            }
        });

        return dialog;
    }

    @Override
    public void setPinPromptListener(PinManager.PinPromptListener pinPromptListener) {

    }

    @Override
    public void setSimpleListener(PinManager.PinPromptSimpleListener pinPromptSimpleListener) {

    }

    @Override
    public PinManager.PinPromptDialog showPrompt(FragmentActivity fragmentActivity) {
        show();

        return this;
    }

    @Override
    public void dismiss()
    {
        // isShowing() goes through getDialog(), so calling dismiss before anything was shown still
        // builds the dialog, then does nothing.
        if( isShowing() )   getDialog().dismiss();
    }

    @Override
    public boolean isShowing()
    {
        return getDialog() != null && getDialog().isShowing();
    }

    public AlertDialog getDialog() {
        if( dialog == null ) {
            create();
        }

        return dialog;
    }

    /**
     * Works before or after showing: the row is hidden at once, but the option box keeps its check
     * state, and that state is still reported to the listener.
     */
    public void hideOptionRow() {
        checkRowEnabled = false;

        if( optionRow != null ) {
            optionRow.setVisibility(View.GONE);
        }
    }

    public void setListener(PasswordPromptListener listener) {
        this.listener = listener;
    }

    public void setValidateLength(boolean validateLength) {
        this.validateLength = validateLength;
    }

    private boolean isLengthValidated() {
        return validateLength;
    }

    @Override
    public AlertDialog show() {
        // Dismissing first keeps repeated calls from stacking windows.
        getDialog().dismiss();

        if(getActivity() != null && !getActivity().isFinishing()) {

            // A BadTokenException from a host window that is no longer valid is swallowed, so the
            // prompt simply does not appear and the unshown dialog is still returned.
            try {
                getDialog().show();
            } catch (WindowManager.BadTokenException e) {
            }

        }

        return getDialog();
    }

    /**
     * Returns null when the password is long enough, which the caller treats as success. Example:
     * a 5-character password returns the formatted message with 6 filled in, while 6 or more
     * characters returns null.
     */
    public static String validatePassword(String password, Context c) {
        int minLength = 6;

        if( password.length() < minLength ) {
            return String.format(c.getString(2131821353), minLength);
        }

        return null;
    }

    public interface PasswordPromptListener {
        void onPasswordEntered(String password, boolean remember);
        void onCancel();
    }
}
