/*
 * Shows a dialog with an email field and hands the entered text to the listener, optionally
 * checking it against a simple address pattern first. The OK behaviour is attached in create()
 * once the dialog is shown, so the dialog can stay open while the address is invalid. Cancel and
 * cancelling the dialog both end in the listener's onCancel.
 */
package com.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bridavel.Logger;
import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.R;

import java.util.regex.Pattern;

public class EmailPrompt extends CompatAlertDialogBuilder {

	public AlertDialog dialog;
	public EmailPromptListener listener;
	public boolean validate = false;
	public LinearLayout layout;
	public Context promptContext;

	public EmailPrompt(Context context, EmailPromptListener listener) {
		super(context);

		promptContext = context;
		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = (LinearLayout) inflater.inflate(R.layout.email_prompt, null, false);

		setCancelable(true);
		applyTitleResource(R.string.keys_prompt_email);
		applyMessageResource(R.string.email_description);
		applyView(layout);

		setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Replaced in create() so the entered address can be validated before closing
			}
		});

		setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (EmailPrompt.this.listener != null)
					EmailPrompt.this.listener.onCancel();
			}
		});

		// Cancelling the dialog, for example by back-press, reaches this listener rather than the
		// negative button, so onCancel is reported for that path too.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();

				if (EmailPrompt.this.listener != null)
					EmailPrompt.this.listener.onCancel();
			}
		});
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public static boolean isValidEmail(String email) {
		Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
		return emailPattern.matcher(email).matches();
	}

	@Override
	public AlertDialog create() {
		dialog = super.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialogInterface) {
				// Looked up in onShow because the dialog's content view is installed only when it
				// is first shown.
				final EditText emailField = (EditText) dialog.findViewById(R.id.email_address);

				emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(v, 0);
						}
					}
				});
				// Clearing and then requesting focus forces a focus change, so the listener above
				// opens the soft keyboard for the field.
				emailField.clearFocus();
				emailField.requestFocus();

				// Setting a View click listener on the button replaces the default handler that
				// closes the dialog after any click. The dialog then closes only on the explicit
				// dismiss calls below.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (EmailPrompt.this.listener != null) {
							if (validate) {
								String email = emailField.getText().toString();
								if (isValidEmail(email)) {
									dialog.dismiss();
									listener.onEmailEntered(emailField.getText().toString());
								} else {
									// An invalid address keeps the dialog open and shows a short
									// toast.
									Toast.makeText(promptContext, promptContext.getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
								}
							} else {
								dialog.dismiss();
								listener.onEmailEntered(emailField.getText().toString());
							}
						} else {
							// Without a listener the click is only logged and the dialog stays
							// open.
							Logger.error("CustomAlertBuilder", "Dialog without listener");
						}
					}
				});
			}
		});

		return dialog;
	}

	public AlertDialog getDialog() {
		if (dialog == null)
			create();

		return dialog;
	}

	@Override
	public AlertDialog show() {
		// Dismissed first so repeated calls don't stack, and shown only while the host activity
		// exists and is not finishing.
		getDialog().dismiss();

		if (getActivity() != null && !getActivity().isFinishing()) {
			getDialog().show();
		}

		return getDialog();
	}

	public interface EmailPromptListener {

		void onEmailEntered(String email);

		void onCancel();

	}
}
