/*
 * Stores team invitations and memberships through ORMLite and turns incoming invite and join
 * events into Android notifications. fetchInvites queries the unaccepted memberships for an
 * account and drops any whose team cannot be reloaded or has no name. handleInviteRequest imports
 * the membership, team and inviter from sync JSON, reads them back from the database, and posts a
 * notification with accept and reject actions that open TeamShareActivity. respondToInvite then
 * updates or deletes the record, cancels that notification by the same UUID-derived id, and starts
 * a cloud sync. Foreign objects are reloaded before their fields are read.
 */
package com.bridavel.juicessh.models;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Crypto;
import com.bridavel.CircleTransform;
import com.bridavel.CloudSyncContext;
import com.bridavel.Logger;
import com.bridavel.NotificationTracker;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.TeamShareActivity;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.services.CloudSync;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's membership of a team.
 * <p>
 * Each membership is its own database record for the purposes of syncing and is linked
 * to its team. A membership stays pending until the invite has been accepted.
 */
@DatabaseTable(daoClass = DAO.class, tableName = "teammembership")
public class TeamMembership extends BaseModel<TeamMembership> implements Comparable<TeamMembership>
{
	/**
	 * Foreign reference: only the id is filled in when a membership is loaded, so the code calls
	 * reload() before reading fields such as name.
	 */
	@DatabaseField(foreign = true)
	public Team team;

	/**
	 * Member's user record; respondToInvite sets it to the session user when an invite is
	 * accepted, and compareTo treats a null or unloadable user as equal to anything.
	 */
	@DatabaseField(foreign = true)
	public User user;

	/**
	 * Address the invite was sent to; handleInviteRequest posts a notification only when this
	 * equals the string returned by User.getAccount.
	 */
	@DatabaseField
	public String email;

	/**
	 * False while the invite is pending; fetchInvites and handleInviteRequest only act on
	 * unaccepted rows.
	 */
	@DatabaseField
	public boolean accepted = false;

	@DatabaseField
	public boolean notified = false;

	/**
	 * Returns the account's pending invites; on SQLException it logs and returns an empty list
	 * instead of null, so callers can iterate the result directly.
	 */
	public static List<TeamMembership> fetchInvites(User account, Context context)
	{
		DAO<TeamMembership, UUID> teamMembershipDAO = DB.createDao(TeamMembership.class, context);

		try
		{
			QueryBuilder<TeamMembership, UUID> teamsq = teamMembershipDAO.queryBuilder();
			// Both branches of the or() below require accepted=false and owner_id unequal to the
			// account; they differ only in matching by user_id or by email, so an invite addressed
			// just to the email is still found.
			Where<TeamMembership, UUID> w = teamsq.where();

			// Invites either linked to the user or addressed to their email,
			// excluding teams the user owns
			w.or(w.eq("accepted", false).and().eq("user_id", account).and().ne("owner_id", account),
					w.eq("accepted", false).and().eq("email", account.email).and().ne("owner_id", account)
			);

			// And perform the query for the teams we're invited to and
			// haven't accepted the invites for
			PreparedQuery<TeamMembership> query = teamsq.prepare();
			List<TeamMembership> invites = teamMembershipDAO.query(query);
			List<TeamMembership> filteredInvites = new ArrayList<>();

			for (TeamMembership invite : invites)
			{
				// A membership with no team link cannot be shown, so it is left out rather than
				// failing later.
				if (invite.team == null)
				{
					continue;
				}

				// A team whose row is missing or has no name is dropped, so callers can display
				// team.name without further null checks.
				Team team = invite.team.reload();

				if (team == null || team.name == null)
				{
					continue;
				}
				filteredInvites.add(invite);
			}

			return filteredInvites;
		}
		catch (SQLException e)
		{
			Logger.error(TeamMembership.class.getSimpleName(),
					"Failed to fetch team invites: " + e.getMessage());
		}

		return new ArrayList<>();
	}

	/**
	 * @param teamMembershipJson The new/updated pending team membership record (json obj)
	 * @param teamJson           The team the invite is for (json obj)
	 * @param userJson           The user who sent the invite (json obj)
	 * @param from               The user to import the records as
	 * @param context            parent context
	 */
	public static void handleInviteRequest(JSONObject teamMembershipJson, JSONObject teamJson,
	                                       JSONObject userJson, User from, Context context)
	{
		// Each JSON object is wrapped in a one-element array because importFromJson takes arrays;
		// all three are imported as the given user.
		CloudSyncContext cloudContext = new CloudSyncContext(from, context);

		JSONArray teamMemberships = new JSONArray();
		teamMemberships.put(teamMembershipJson);

		JSONArray teams = new JSONArray();
		teams.put(teamJson);

		JSONArray users = new JSONArray();
		users.put(userJson);

		try
		{
			// A CryptoException from any of these imports ends the request before any lookup or
			// notification happens.
			DB.importFromJson(teamMemberships, TeamMembership.class, cloudContext, from, false, context);
			DB.importFromJson(teams, Team.class, cloudContext, from, false, context);
			DB.importFromJson(users, User.class, cloudContext, from, false, context);

			// Let listeners know that a team membership has been synced
			Intent intent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 7);
			// Sent before the checks below, so listeners hear about the synced membership even
			// when no notification is posted.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		catch (Crypto.CryptoException e)
		{
			Logger.error(TeamMembership.class.getSimpleName(),
					"Recieved encrypted TeamMembership request - which should never happen");
			return;
		}

		Team team;
		TeamMembership teamMembership;
		User userThatSentRequest;

		try
		{
			// Make sure we can find a valid team and user reference
			// for the TeamMembership record
			UUID teamId = UUID.fromString(teamJson.getString("_id"));
			UUID membershipId = UUID.fromString(teamMembershipJson.getString("_id"));
			UUID userId = UUID.fromString(userJson.getString("_id"));

			team = (Team) DB.createDao(Team.class, context).queryForId(teamId);
			teamMembership = (TeamMembership) DB.createDao(TeamMembership.class, context).queryForId(membershipId);
			userThatSentRequest = (User) DB.createDao(User.class, context).queryForId(userId);
		}
		catch (JSONException e)
		{
			Logger.error(TeamMembership.class.getSimpleName(),
					"Team membership request with invalid team/requestor");
			return;
		}
		catch (NullPointerException npe)
		{
			Logger.error(TeamMembership.class.getSimpleName(),
					"Team membership request with invalid team/requestor");
			return;
		}
		catch (SQLException e)
		{
			Logger.error(TeamMembership.class.getSimpleName(),
					"Team membership request with invalid team/requestor");
			return;
		}

		// If the membership has already been accepted or isn't for this account then don't bother
		if (teamMembership.accepted || !teamMembership.email.equals(User.getAccount(context)))
		{
			Logger.info(TeamMembership.class.getSimpleName(),
					"Got an invite notification but for another user on this device");
			return;
		}

		// Has the user disabled notifications?
		if (!Boolean.parseBoolean(Config.getValue("notifications:enabled", context))) {
			Logger.info("TeamMembership", "Not showing TeamShare invite as notifications are disabled");
			return;
		}

		String title = context.getResources().getString(R.string.user_request_title);

		// Builds "<inviter name> <team_has_invited_you text> <team name>", joined by single
		// spaces.
		String shortDescription = userThatSentRequest.name +
				' ' + context.getResources().getString(R.string.team_has_invited_you) + ' ' +
				team.name;

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "juicessh")
						.setSmallIcon(R.drawable.ic_stat_juicessh)
						.setContentTitle(title)
						.setContentText(shortDescription)
						.setWhen(System.currentTimeMillis())
						.setOngoing(false)
						.setAutoCancel(true)
						.setColor(ContextCompat.getColor(context, R.color.juiceDarkBlue));

		try
		{
			// Picasso's get() loads the avatar synchronously and throws IllegalStateException on
			// the main thread; that or an IOException falls back to the app icon, and the
			// notification is still posted.
			if (userThatSentRequest.picture == null)
			{
				mBuilder.setSmallIcon(R.drawable.ic_stat_juicessh);
			}
			else
			{
				RequestCreator creator = Picasso.with(context).load(userThatSentRequest.picture);
				creator.transform(new CircleTransform());
				mBuilder.setLargeIcon(creator.get());
			}
		}
		catch (java.io.IOException | IllegalStateException ioe)
		{
			mBuilder.setSmallIcon(R.drawable.ic_stat_juicessh);
		}

		// Accept, reject and tap intents share request code 0, but their data URIs differ
		// (/accept, /reject, none), so Android keeps three separate PendingIntents.
		Intent acceptIntent = new Intent(context, TeamShareActivity.class);
		acceptIntent.putExtra("membership", teamMembership.id);
		acceptIntent.putExtra("accepted", true);
		acceptIntent.putExtra("email", teamMembership.email);
		acceptIntent.setData(Uri.parse("juicessh://membership/request/" + teamMembership.id.toString() + "/accept"));
		// CLEAR_TOP with SINGLE_TOP reuses a running TeamShareActivity and delivers the intent to
		// it instead of stacking a new copy.
		acceptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, 0, acceptIntent, 0);

		Intent rejectIntent = new Intent(context, TeamShareActivity.class);
		rejectIntent.putExtra("membership", teamMembership.id);
		rejectIntent.putExtra("accepted", false);
		rejectIntent.putExtra("email", teamMembership.email);
		rejectIntent.setData(Uri.parse("juicessh://membership/request/" + teamMembership.id.toString() + "/reject"));
		rejectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent rejectPendingIntent = PendingIntent.getActivity(context, 0, rejectIntent, 0);

		mBuilder.addAction(android.R.drawable.ic_input_add, context.getResources().getString(R.string.accept), acceptPendingIntent);
		mBuilder.addAction(android.R.drawable.ic_delete, context.getResources().getString(R.string.reject), rejectPendingIntent);

		// Opens the invite when the notification itself is tapped
		Intent contentIntent = new Intent(context, TeamShareActivity.class);
		contentIntent.setData(Uri.parse("juicessh://membership/request/" + teamMembership.id.toString()));
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(mBuilder);
		bigStyle.setBigContentTitle(title);
		bigStyle.bigText(shortDescription);

		// Pass the Notification to the NotificationManager:
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id comes from the membership UUID and the TEAM_INVITE type; respondToInvite cancels
		// with the same pair, so both must stay in step.
		mNotificationManager.notify(NotificationTracker.getNotificationIdForUuid(
				teamMembership.id, NotificationTracker.NotificationType.NOTIFICATION_TEAM_INVITE),
				bigStyle.build());
	}

	@Override
	public int compareTo(TeamMembership other)
	{
		// Orders by the linked users' names; if either user is missing or cannot be reloaded the
		// result is 0, so such memberships sort as equal.
		if (user != null && user.reload() != null && other.user != null && other.user.reload() != null)
		{
			return user.name.compareTo(other.user.name);
		}

		return 0;
	}

	/**
	 * Shows a system notification saying that a new user has joined a team
	 */
	public void notifyNewMember(User user, Context context)
	{
		// Reloads both the team and the membership's own user; the user argument is not checked
		// here.
		if (team == null || team.reload() == null || this.user == null || this.user.reload() == null)
		{
			Logger.error("TeamMembership", "Tried to notify of new team member for null team/user");
			return;
		}
		
		// Has the user disabled notifications?
		if (!Boolean.parseBoolean(Config.getValue("notifications:enabled", context))) {
			Logger.info("TeamMembership", "Not showing team join notification as notifications are disabled");
			return;
		}

		// user_joined_desc is formatted with the member's name first and the team name second, so
		// the string resource must take two arguments in that order.
		String title = context.getResources().getString(R.string.team) + ": " + team.name;
		String description = String.format(context.getResources().getString(R.string.user_joined_desc),
				this.user.name, this.team.name);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "juicessh")
						.setSmallIcon(R.drawable.ic_stat_juicessh)
						.setContentTitle(title)
						.setContentText(description)
						.setWhen(System.currentTimeMillis())
						.setOngoing(false)
						.setAutoCancel(true);

		try
		{
			// Here user is the method argument, which shadows the field, so the avatar comes from
			// the argument while the text above names this.user.
			if (user.picture == null)
			{
				mBuilder.setSmallIcon(R.drawable.ic_stat_juicessh);
			}
			else
			{
				RequestCreator creator = Picasso.with(context).load(user.picture);
				creator.transform(new CircleTransform());
				mBuilder.setLargeIcon(creator.get());
			}
		}
		catch (java.io.IOException | IllegalStateException ioe)
		{
			mBuilder.setSmallIcon(R.drawable.ic_stat_juicessh);
		}

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(mBuilder);
		bigStyle.setBigContentTitle(title);
		bigStyle.bigText(description);

		// Show the notification
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification id per membership and type, so a repeated call for the same membership
		// replaces the earlier notification.
		mNotificationManager.notify(NotificationTracker.getNotificationIdForUuid(
				id, NotificationTracker.NotificationType.NOTIFICATION_NEW_TEAM_MEMBER),
				bigStyle.build());
	}

	/**
	 * Accepting sets the flag, waits for a session, links the session user, saves the row and
	 * syncs in the callback; declining deletes the row at once. A failed save or delete is only
	 * logged, and the sync still runs.
	 */
	public void respondToInvite(final boolean accepted, final Context context, final CloudSync.CompletionCallback callback)
	{

		if (accepted)
		{
			// Update the database from within the current session
			this.accepted = accepted;

			// The update runs only once a session exists, and the sync starts after it.
			SessionManager.ensureSession(context, new SessionManager.SessionCallback()
			{
				@Override
				public void onSuccess(User user)
				{
					super.onSuccess(user);
					TeamMembership.this.user = user;

					try
					{
						DB.createDao(TeamMembership.class, context).update(TeamMembership.this);
					}
					catch (SQLException e)
					{
						Logger.error("TeamMembership", "Failed to accept team membership: " + e.getMessage());
					}
					CloudSync.startSyncWithCallback(context, callback);
				}
			});
		}
		else
		{
			try
			{
				DB.createDao(TeamMembership.class, context).delete(this);
			}
			catch (SQLException e)
			{
				Logger.error("TeamMembership", "Failed to decline team membership: " + e.getMessage());
			}
		}

		// And remove the notification
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs straight away on both paths, before the session callback for an accept has fired.
		mNotificationManager.cancel(NotificationTracker.getNotificationIdForUuid(
				id, NotificationTracker.NotificationType.NOTIFICATION_TEAM_INVITE));

		// An accept already starts its sync inside onSuccess, so each path triggers exactly one
		// sync.
		if (!accepted)
			CloudSync.startSyncWithCallback(context, callback);
	}
}
