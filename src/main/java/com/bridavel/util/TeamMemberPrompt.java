/*
 * Builds a dialog for picking a team member from a spinner. Once SessionManager.ensureSession
 * yields the current user, all users are read from the database, the current user is removed, and
 * the rest go into the spinner through a PagedListAdapter. Picking the spinner's last position
 * reports onAddUserSelected, OK reports the selected user, and the cancel button or back reports
 * onCancel. The dialog field that the spinner and error paths use is only set in create(), which
 * getOrCreateDialog and show call when needed.
 */
package com.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.j256.ormlite.dao.Dao;
import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.PagedListAdapter;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TeamMemberPrompt extends CompatAlertDialogBuilder {
    /**
     * Set by create() and null until then.
     */
    public AlertDialog dialog;
    public LinearLayout layout;
    public Spinner spinner;
    public TeamMemberPromptListener listener;
    public Context context;

    public interface TeamMemberPromptListener {
        // Called when a team member is selected.
        void onUserSelected(User u);
        void onAddUserSelected();
        void onCancel();
    }

    public TeamMemberPrompt(Context c, TeamMemberPromptListener l) {
        super(c);
        context = c;
        listener = l;

        LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = (LinearLayout)inflater.inflate(R.layout.prompt_select_team_member, null, false);
        spinner = (Spinner)layout.findViewById(R.id.user);
        // The spinner gets its users only when this callback runs, so it has no adapter before
        // that.
        SessionManager.ensureSession(c, new SessionManager.SessionCallback() {
            @Override
            public void onSuccess(User u) {
                super.onSuccess(u);

                try {
                    Dao<User, UUID> userDao = DB.createDao(User.class, context);
                    List<User> users = userDao.queryForAll();

                    // Ids are compared as strings; a null id throws NullPointerException, which is
                    // swallowed, so an entry with a null id stays in the list, and a null
                    // current-user id removes no one.
                    Iterator<User> i = users.iterator();
                    while(i.hasNext()) {
                        try {
                            if (i.next().id.toString().equals(u.id.toString())) {
                                i.remove();
                            }
                        } catch(NullPointerException e) {
                        }
                    }

                    loadUsers(TeamMemberPrompt.this, users);
                } catch (SQLException e) {
                    // A database error is reported to the caller as a cancel.
                    listener.onCancel();
                    dialog.dismiss();
                }
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with 5 adapter entries, selecting position 4 is taken as the add-user
                // choice.
                if (position == (parent.getAdapter().getCount() - 1)) {
                    listener.onAddUserSelected();
                    dialog.dismiss();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.setCancelable(true);
        this.applyTitleResource(R.string.choose_our_prompt_title);
        this.applyMessageResource(R.string.choose_our_prompt_message);
        this.applyView(layout);
        // This empty handler only makes the builder create the OK button; create() replaces its
        // click handling so a click does not close the dialog by itself.
        this.setPositiveButton(c.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        this.setNegativeButton(c.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // Back or an outside touch also reaches the listener's onCancel.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public static void loadUsers(TeamMemberPrompt p, List<User> users) {
        p.setUsers(users);
    }

    public static Spinner getSpinner(TeamMemberPrompt p) {
        return p.spinner;
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {

                // Buttons exist only once the dialog is shown, so the real OK handler is attached
                // here.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PagedListAdapter<User> a = (PagedListAdapter<User>)getSpinner(TeamMemberPrompt.this).getAdapter();

                        // A click with no users, or with position a.size() selected, leaves the
                        // dialog open and reports nothing.
                        if (a == null || a.size() == 0) {
                            return;
                        }
                        else if (getSpinner(TeamMemberPrompt.this).getSelectedItemPosition() == a.size()) {
                            return;
                        }

                        // With no listener the dialog stays open.
                        if (listener != null) {
                            listener.onUserSelected((User)getSpinner(TeamMemberPrompt.this).getSelectedItem());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Builds the dialog lazily on the first call; later calls return the same instance.
     */
    public AlertDialog getOrCreateDialog() {
        if(dialog == null) {
            create(); }
        return dialog;
    }

    public final void setUsers(List<User> users) {
        PagedListAdapter<User> a = new PagedListAdapter<User>(this.context, users);

        spinner.setAdapter(a);
    }

    @Override
    public AlertDialog show() {
        // Any current showing is dismissed first; the dialog is shown again only when the
        // builder's activity exists and is not finishing, and it is returned either way.
        this.getOrCreateDialog().dismiss();

        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            this.getOrCreateDialog().show();
        }

        return this.getOrCreateDialog();
    }
}
