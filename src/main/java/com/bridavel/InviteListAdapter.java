/*
 * Feeds a list of team invites into rows that show the inviting owner's name, the team name and
 * the owner's picture. The constructor sorts the list in place and drops invites whose owner can't
 * be loaded. Each getView reconfigures one shared dialog builder for its row, and the row's
 * details button shows the dialog it builds. Accepting or declining sends the answer through
 * TeamMembership.respondToInvite and removes the row from the shared list. It then calls
 * listener.notifyDataSetChanged at once and again when the cloud call completes.
 */
package com.bridavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.services.CloudSync;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Collections;
import java.util.List;

public class InviteListAdapter extends BaseAdapter implements ListAdapter {
    public Context context;
    public List<TeamMembership> memberships;
    public InviteListener listener;
    public CompatAlertDialogBuilder dialogBuilder;
    public LayoutInflater inflater;

    public InviteListAdapter(List<TeamMembership> objects, InviteListener inviteListener, Context context) {
        // Sorts the caller's own list, so the caller sees the new order too; TeamMembership must
        // be Comparable.
        Collections.sort(objects);
        // Dropped before the list counts its rows: it learns of no later change.
        for (int i = objects.size() - 1; i >= 0; i--) {
            if (objects.get(i).owner == null || objects.get(i).owner.reload() == null) {
                Logger.warn("Adapters/InviteListAdapter", "Got an invite - but not the associated user that invited us");
                objects.remove(i);
            }
        }
        this.context = context;
        memberships = objects;
        listener = inviteListener;
        this.dialogBuilder = new CompatAlertDialogBuilder(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.memberships.size();
    }

    @Override
    public Object getItem(int i) {
        return this.memberships.get(i);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, which matches hasStableIds returning false.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused; otherwise the invite layout is inflated with no parent.
        view = (view == null) ? inflater.inflate(R.layout.dialog_team_invite, null, false) : view;
        final TeamMembership m = memberships.get(i);

        // A missing membership, team or reloaded team hides the row but still returns a view, so
        // the list keeps one view per position.
        if (m == null) {
            view.setVisibility(View.GONE);
            return view;
        }

        BaseModel team = m.team;

        if (team == null) {
            view.setVisibility(View.GONE);
            return view;
        }

        Team t = (Team) team.reload();

        if (t == null) {
            view.setVisibility((View.GONE));
            return view;
        }
        // Set again because a recycled view may have been hidden for an earlier row.
        view.setVisibility(View.VISIBLE);

        final TextView mainText = (TextView) view.findViewById(R.id.textMainText);
        final TextView subText = (TextView) view.findViewById(R.id.textSubText);
        final ImageView icon = (ImageView) view.findViewById(R.id.imageIcon);
        final Button detailsButton = (Button) view.findViewById(R.id.buttonDetails);

        // The builder is a single field shared by all rows, so each call overwrites its title,
        // message and buttons before create captures them for this row.
        dialogBuilder.applyTitleText(this.context.getString(R.string.team_invite_title));
        dialogBuilder.applyMessageText(String.format(this.context.getString(R.string.team_accept_invite), memberships.get(i).team.reload().name));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(this.context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TeamMembership) getMemberships(InviteListAdapter.this).get(i)).respondToInvite(true, context, new CloudSync.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        listener.notifyDataSetChanged();
                    }
                });

                // The row leaves the list and the listener is told right away, without waiting for
                // the cloud response.
                getMemberships(InviteListAdapter.this).remove(i);
                listener.notifyDataSetChanged();
            }
        });
        dialogBuilder.setNegativeButton(this.context.getString(R.string.token_labels_reject_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TeamMembership) getMemberships(InviteListAdapter.this).get(i)).respondToInvite(false, context, new CloudSync.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        listener.notifyDataSetChanged();
                    }
                });

                getMemberships(InviteListAdapter.this).remove(i);
                listener.notifyDataSetChanged();
            }
        });

        // Each bound row gets its own dialog, built from the builder's current settings.
        final AlertDialog dialog = dialogBuilder.create();

        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the context to be an Activity; the dialog is not shown once
                // that activity is finishing.
                if (!((Activity)context).isFinishing())
                    dialog.show();
            }
        });

        mainText.setText(memberships.get(i).owner.reload().name);
        subText.setText(context.getResources().getString(R.string.invited_by) + " " + memberships.get(i).team.reload().name);

        String url = memberships.get(i).owner.reload().picture;
        // Picasso loads the owner's picture URL, crops it to a circle and fills the icon view,
        // replacing any image left from a recycled row.
        RequestCreator request = Picasso.with(this.context).load(url);
        request.transform(new CircleTransform());
        request.into(icon);

        return view;
    }

    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return this.memberships.size() < 1;
    }

    /**
     * Returns the live list, so removals through it change what getCount reports.
     */
    public static List getMemberships(InviteListAdapter adapter) {
        return adapter.memberships;
    }
}
