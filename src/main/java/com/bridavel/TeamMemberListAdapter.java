/*
 * Shows the memberships of one team in a list, loaded from the database by team id and sorted.
 * Each row shows either an invite email with a pending time, or an accepted user's name, picture
 * and added time. Each row's button opens a confirmation dialog. Its remove action deletes that
 * membership from the database and from the in-memory list, then calls the invite listener's
 * notifyDataSetChanged. This adapter's own notifyDataSetChanged re-runs the query and sort before
 * passing the change on, so the list is rebuilt from the database.
 */
package com.bridavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeamMemberListAdapter extends BaseAdapter implements ListAdapter
{

	public InviteListener listener;
	public Context        context;
	public Team           team;
	public LayoutInflater inflater;

	/**
	 * Starts as an empty list so that, if the constructor's query throws, there is still a list to
	 * sort and count.
	 */
	public List<TeamMembership> memberships = new ArrayList<TeamMembership>();

	public AlertDialog.Builder dialogBuilder;

	public TeamMemberListAdapter(User user, Team team, InviteListener listener, Context context)
	{
		super();

		this.listener = listener;
		this.context = context;
		this.team = team;

		try
		{
			// On SQLException the assignment never happens, so the empty default list is kept and
			// the error is only logged.
			this.memberships = DB.createDao(TeamMembership.class, context).queryForEq("team_id", team);
		}
		catch (SQLException e)
		{
			Logger.error("Adapters/InviteListAdapter", "Failed to fetch team members: " + e.getMessage());
		}

		// Orders rows by TeamMembership's natural ordering; the same sort is repeated on every
		// refresh.
		Collections.sort(this.memberships);

		// One builder is shared by all rows and reconfigured in every getView call.
		this.dialogBuilder = new AlertDialog.Builder(context);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Lets the anonymous click listeners in getView reach the current list field, which
	 * notifyDataSetChanged may replace.
	 */
	public static List getMemberships(TeamMemberListAdapter adapter)
	{
		return adapter.memberships;
	}

	@Override
	public int getCount()
	{
		return this.memberships.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.memberships.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		View v = convertView;
		if (v == null)
		{
			v = inflater.inflate(R.layout.list_invite, null, false);
		}

		TextView userName           = (TextView) v.findViewById(R.id.invite_user_name);
		TextView statusText         = (TextView) v.findViewById(R.id.invite_status_text);
		ImageView userImage         = (ImageView) v.findViewById(R.id.invite_user_image);
		Button    bottomRightButton = (Button) v.findViewById(R.id.inviteBtnRightOption);
		// Every row offers the remove button, which opens the remove dialog below.
		bottomRightButton.setVisibility(View.VISIBLE);

		String uName = null, uImage = null;
		// The email and pending text are used when there is no linked user, when the user's
		// reload() returns null, or when the invite is not accepted.
		if (memberships.get(position).user == null || memberships.get(position).user.reload() == null || !memberships.get(position).accepted)
		{
			uName = memberships.get(position).email;
			statusText.setText(context.getResources().getString(R.string.team_invite_status_pending) + ' ' + DateUtils.getRelativeTimeSpanString(memberships.get(position).modified));
		}
		else
		{
			// Here the row has a user, so the name and picture come from that user and the added
			// time comes from the user's modified value.
			uName = memberships.get(position).user.name;
			uImage = memberships.get(position).user.picture;
			if (memberships.get(position).accepted)
			{
				statusText.setText(context.getResources().getString(R.string.team_invite_status_added) + ' ' + DateUtils.getRelativeTimeSpanString(memberships.get(position).user.modified));
			}
			else
			{
				statusText.setText(context.getResources().getString(R.string.team_invite_status_pending) + ' ' + DateUtils.getRelativeTimeSpanString(memberships.get(position).modified));
			}
		}

		userName.setText(uName);

		// Rebuild our dialog
		this.dialogBuilder.setTitle(context.getString(R.string.shared_hosts_invite_pending_dialog_title));
		this.dialogBuilder.setMessage(String.format(context.getString(R.string.shared_hosts_invite_pending_dialog_message), uName));
		this.dialogBuilder.setCancelable(true);
		// The position is captured when the row is bound. For example, confirming on row 2 deletes
		// the membership at index 2 from the database and then removes index 2 from the list.
		this.dialogBuilder.setPositiveButton(context.getString(R.string.shared_hosts_invite_pending_dialog_remove), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					DB.createDao(TeamMembership.class, context).delete((TeamMembership) getMemberships(TeamMemberListAdapter.this).get(position));
					getMemberships(TeamMemberListAdapter.this).remove(position);
					listener.notifyDataSetChanged();
				}
				catch (SQLException e)
				{
					Logger.error("Adapters/InviteListAdapter", "Could not remove user from team: " + e.getMessage());
				}

			}
		});
		this.dialogBuilder.setNegativeButton(context.getString(R.string.shared_hosts_invite_pending_dialog_cancel), null);

		// create() builds the dialog from the builder's current settings, so each row's button
		// keeps a dialog with that row's name and position despite the shared builder.
		final AlertDialog dialog = this.dialogBuilder.create();

		bottomRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Assumes the context is an Activity; the dialog is not shown while that activity
				// is finishing.
				if (!((Activity) context).isFinishing())
					dialog.show();
			}
		});

		// Load our picture (if we have one)
		if (uImage != null)
		{
			RequestCreator imgRequest = Picasso.with(context).load(uImage);
			imgRequest.transform(new CircleTransform());
			imgRequest.into(userImage);
		}
		else
		{
			// A recycled row view may still have a load pending from an earlier row. Cancelling it
			// stops that picture from replacing the placeholder.
			Picasso.with(context).cancelRequest(userImage);
			userImage.setImageResource(R.drawable.profile_picture);
		}

		return v;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean isEmpty()
	{
		return memberships.size() < 1;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public void notifyDataSetChanged()
	{

		try
		{
			// If the query fails, the previous list stays in place and is re-sorted before
			// observers are notified.
			this.memberships = DB.createDao(TeamMembership.class, context).queryForEq("team_id", this.team);
		}
		catch (SQLException e)
		{
			Logger.error("Adapters/InviteListAdapter", "Failed to fetch team members: " + e.getMessage());
		}

		Collections.sort(this.memberships);

		super.notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

}
