/*
 * Builds an alert dialog with a message, an OK button and a "don't show again" checkbox, and
 * remembers the checkbox state for each message in the default shared preferences. The constructor
 * hashes the title plus the message into a key, and the checkbox listener writes under that key at
 * once. show() reads the key back through shouldShowMessage() and only displays the dialog while
 * the stored flag is false. The dialog itself is created lazily and reused through getDialog().
 */
package com.bridavel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridavel.juicessh.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class DontShowAgainDialog extends CompatAlertDialogBuilder
{
	public AlertDialog dialog;
	public TextView messageView;
	public CheckBox dontShowCheckBox;
	public String messageHash;
	public SharedPreferences prefs;

	public DontShowAgainDialog(Context context, String title, String message)
	{
		super(context);
		applyTitleText(title);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog_dont_show_again, null, false);

		applyView(layout);

		messageView = (TextView) layout.findViewById(com.google.android.material.R.id.message);
		messageView.setText(message);

		setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.dismiss();
			}
		});

		dontShowCheckBox = (CheckBox) layout.findViewById(R.id.checkboxDontShowAgain);

		try
		{
			// The title and message are joined before hashing, so the key "seen_message:" plus the
			// hex digest changes whenever either text changes; if hashing fails, messageHash stays
			// null, which makes shouldShowMessage() return false and setDontShowAgain() do
			// nothing.
			messageHash = HashUtils.sha256Hex(title + message);
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.error("DontShowAgainDialog", "Could not derive hash of dialog title/message: " + e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("DontShowAgainDialog", "Could not derive hash of dialog title/message: " + e.getMessage());
		}

		dontShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setDontShowAgain(isChecked);
			}
		});

	}

	/**
	 * Creates the dialog on first use only, so show() and any later callers all work with the same
	 * instance.
	 */
	public AlertDialog getDialog()
	{
		if (dialog == null)
			dialog = create();
		return dialog;
	}

	public void setCheckBoxText(int checkBoxResource)
	{
        dontShowCheckBox.setText(checkBoxResource);
	}

	public void setDontShowAgain(boolean dontShow)
	{

		if (messageHash != null)
		{
			// Store the "dont show again" result
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("seen_message:" + messageHash, dontShow);
			// commit() writes synchronously and returns only after the value is stored.
			editor.commit();
		}
	}

	public boolean shouldShowMessage()
	{
		return (messageHash != null && !prefs.getBoolean("seen_message:" + messageHash, false));
	}

	@Override
	public AlertDialog show()
	{
		// Only show the dialog if the user hasn't asked not to see this message again
		if (shouldShowMessage())
		{
			try
			{
				// Dismissing first keeps a repeated show() from stacking the same dialog, and the
				// activity check skips showing into a window that is going away.
				getDialog().dismiss();

                if (getActivity() != null && !getActivity().isFinishing())
					getDialog().show();
			}
			catch (WindowManager.BadTokenException e)
			{
				// Parent window shutdown
			}
		}

		// The dialog is returned even when it was suppressed or not shown.
		return getDialog();
	}
}
