package com.bridavel.util;

import android.content.Context;
import android.content.DialogInterface;

import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.R;

/**
 * A yes/no dialog offering to retry (or confirm) something; cancelling counts as declining.
 */
public class RetryPrompt extends CompatAlertDialogBuilder {

	public RetryPromptListener listener;

	public RetryPrompt(Context context, final RetryPromptListener listener) {
		super(context);
		this.listener = listener;

		setCancelable(true);
		setPositiveButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onRetry();
			}
		});
		setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}

	public void setMessage(String message) {
		applyMessageText(message);
	}

	public void setTitle(String title) {
		applyTitleText(title);
	}

	public interface RetryPromptListener {
		void onRetry();

		void onCancel();
	}
}
