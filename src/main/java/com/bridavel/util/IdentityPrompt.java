/*
 * Lets the user pick a stored identity for a connection from a spinner filled from the database,
 * sorted, and reports it through the listener. Choosing the spinner's last row instead asks for a
 * new identity and closes the dialog. OK reports the current selection, and Cancel or cancelling
 * the dialog reports onCancel. The OK handler is attached in create() when the dialog is shown, so
 * it can leave the dialog open.
 */
package com.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bridavel.Logger;
import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.PagedListAdapter;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class IdentityPrompt extends CompatAlertDialogBuilder {
	public AlertDialog dialog;
	public IdentityPromptListener listener;
	public LinearLayout layout;
	public Spinner spinner;

	public IdentityPrompt(Connection connection, Context context, IdentityPromptListener listener) {
		super(context);

		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = (LinearLayout) inflater.inflate(R.layout.identity_prompt, null, false);

		spinner = (Spinner) layout.findViewById(R.id.identity_spinner);

		List<Identity> identities;

		try {
			// If the identities cannot be read, the listener is told to cancel and the constructor
			// returns before any title, buttons or spinner adapter are set.
			identities = DB.createDao(Identity.class, context).queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			listener.onCancel();
			if (getDialog() != null && getDialog().isShowing())
				getDialog().dismiss();
			return;
		}

		// Sorted by Identity's natural ordering before the adapter is built, so the spinner shows
		// them in that order.
		Collections.sort(identities);

		PagedListAdapter<Identity> spinnerAdapter = new PagedListAdapter<>(context, identities);
		spinner.setAdapter(spinnerAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The last adapter row acts as the new-identity entry: selecting it calls
				// onNewIdentity and closes the dialog instead of counting as a choice.
				if (position == parent.getAdapter().getCount() - 1) {
					IdentityPrompt.this.listener.onNewIdentity();
					IdentityPrompt.this.dialog.dismiss();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		setCancelable(true);
		applyTitleResource(R.string.select_identity);
		applyMessageText(String.format(context.getString(R.string.connecting_to_x), connection.getDisplayName()));
		applyView(layout);

		// Left empty here; the working handler is set in create() once the dialog shows.
		setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (IdentityPrompt.this.listener != null)
					IdentityPrompt.this.listener.onCancel();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();

				if (IdentityPrompt.this.listener != null)
					IdentityPrompt.this.listener.onCancel();
			}
		});
	}

	@Override
	public AlertDialog create() {
		dialog = super.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Replacing the button's View listener drops the default close-on-click, so the
				// dialog stays open when nothing usable is selected.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						PagedListAdapter<Identity> adapter = (PagedListAdapter) spinner.getAdapter();
						Logger.debug("IdentityPrompt", String.valueOf(adapter.size()));
						// With no identities, or with the selection at index size(), just past the
						// identity list, OK does nothing.
						if (adapter.size() == 0)
							return;

						if (spinner.getSelectedItemPosition() == adapter.size())
							return;

						// Without a listener the click is ignored and the dialog stays open.
						if (IdentityPrompt.this.listener != null) {
							listener.onIdentitySelected((Identity) spinner.getSelectedItem());
							dialog.dismiss();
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
		// Dismiss first, then show only while the host activity exists and is not finishing; the
		// cached dialog is returned either way.
		getDialog().dismiss();

		if (getActivity() != null && !getActivity().isFinishing()) {
			getDialog().show();
		}

		return getDialog();
	}

	public interface IdentityPromptListener {

		void onIdentitySelected(Identity selectedItem);

		void onNewIdentity();

		void onCancel();

	}
}
