/*
 * Builds a dialog asking whether to keep a process running in the background. Confirm goes to the
 * listener's onConfirm and Disconnect to onDecline, while Cancel only closes the dialog. create()
 * caches the built dialog, so getDialog() and show() reuse one instance.
 */
package com.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.R;

public class BackgroundPrompt extends CompatAlertDialogBuilder {

	public AlertDialog dialog;
	public BackgroundPromptListener listener;

	public BackgroundPrompt(Context context, BackgroundPromptListener listener) {
		super(context);
		this.listener = listener;

		String message = context.getString(R.string.background_prompt_description1) + "\n\n" + context.getString(R.string.background_prompt_description2);

		setCancelable(false);
		applyTitleText(context.getString(R.string.background_process));
		applyMessageText(message);
		setCancelable(true);

		setPositiveButton(context.getString(R.string.background_prompt_action_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (BackgroundPrompt.this.listener != null)
					BackgroundPrompt.this.listener.onConfirm();
			}
		});

		// Cancel neither confirms nor declines: it cancels the dialog and tells the listener
		// nothing.
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		DialogInterface.OnClickListener disconnectListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (BackgroundPrompt.this.listener != null)
					BackgroundPrompt.this.listener.onDecline();
			}
		};

		// From Lollipop on, Cancel takes the neutral slot and Disconnect the negative slot; on
		// older releases the two swap slots, and each keeps its own listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setNeutralButton(context.getString(R.string.cancel), cancelListener);
			setNegativeButton(context.getString(R.string.disconnect), disconnectListener);
		} else {
			setNeutralButton(context.getString(R.string.disconnect), disconnectListener);
			setNegativeButton(context.getString(R.string.cancel), cancelListener);
		}
	}

	@Override
	public AlertDialog create() {
		dialog = super.create();
		return dialog;
	}

	/**
	 * Builds the dialog on first use; later calls return the same cached instance.
	 */
	public AlertDialog getDialog() {
		if (dialog == null)
			create();

		return dialog;
	}

	@Override
	public AlertDialog show() {
		// Dismissing first keeps repeated show() calls from stacking. The dialog is shown only
		// while the host activity exists and is not finishing, a BadTokenException is swallowed,
		// and the cached dialog is returned either way.
		try {
			getDialog().dismiss();

			if (getActivity() != null && !getActivity().isFinishing()) {
				getDialog().show();
			}
		} catch (WindowManager.BadTokenException ex) {

		}
		return getDialog();
	}

	public interface BackgroundPromptListener {

		void onConfirm();

		void onDecline();

	}
}
