/*
 * Supplies the rows of a home-screen app widget that lists either connections or port forwards.
 * Each factory is tied to one widget id and reads that widget's saved group setting to pick a
 * mode. It fills the connections or portForwards list from the database and builds one RemoteViews
 * row per entry, each with a click fill-in intent carrying a scheme URI. A refresh runs
 * showLoading, waits for the session callback, loads data and then calls updateViewVisibility,
 * which swaps the spinner for the list, an add button or a lock message. The static
 * updatingWidgets map is shared by every factory and marks widget ids with a refresh in progress;
 * showLoading must set it before updateViewVisibility will act.
 */
package com.bridavel;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.j256.ormlite.dao.Dao;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responsible for populating the ConnectionWidget
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConnectionWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    public Context context;
    public List<Connection> connections;
    public List<PortForward> portForwards;
    public int widgetId;
    /**
     * -3 means port forwards, -2 all connections, -1 frequently used connections and 0 a specific
     * group. getCount and getViewAt use the port forward list only when this is -3.
     */
    public int widgetMode;
    /**
     * Keys are widget ids with a refresh under way. A present key makes onDataSetChanged return
     * early and lets updateViewVisibility run, which then removes the key.
     */
    public static ConcurrentHashMap<Integer, Boolean> updatingWidgets = new ConcurrentHashMap<Integer, Boolean>();
    public AppWidgetManager widgetManager;
    public RemoteViews remoteViews;

    /**
     * Reads the widget id, defaulting to INVALID_APPWIDGET_ID, and starts a refresh at once. The
     * lists, widgetManager and remoteViews must therefore be assigned before the last line.
     */
    public ConnectionWidgetFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        connections = new ArrayList<Connection>();
        portForwards = new ArrayList<PortForward>();
        widgetManager = AppWidgetManager.getInstance(context);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        onDataSetChanged();
    }

    @Override
    public void onCreate() {
        // Nothing to do
    }

    @Override
    public void onDestroy() {
        // Nothing to do
    }

    /**
     * Appends rather than replaces, so callers clear connections first, as loadConnections does.
     * Ec2Connection rows go into the same list as Connection rows. Only NullPointerException is
     * caught, and the list is sorted even after a failure.
     */
    public void loadAllConnections() {
        try {
            Dao<Connection, UUID> dao = DB.createDao(Connection.class, context);
            for (Connection connection : dao) {
                connections.add(connection);
            }

            Dao<Ec2Connection, UUID> ec2Dao = DB.createDao(Ec2Connection.class, context);
            for (Connection connection : ec2Dao) {
                connections.add(connection);
            }
        } catch (NullPointerException e) {
            Logger.error("ConnectionWidgetFactory", "Failed to get all connections");
            e.printStackTrace();
        }
        Collections.sort(connections);
    }

    /**
     * Keeps the order returned by getTopConnections, with no sort. Each counter's connection is
     * reloaded. If that yields null but an id is known, the same id is looked up among
     * Ec2Connection rows, and entries that are still null are dropped.
     */
    public void loadFrequentConnections() {
        List<ConnectionCounter> counters = ConnectionCounter.getTopConnections(context, 30L);

        Connection connection;
        for (ConnectionCounter counter : counters) {
            connection = counter.connection.reload();
            if(connection == null && counter.connection.id != null) {
                try {
                    connection = (Connection) DB.createDao(Ec2Connection.class, context).queryForId(counter.connection.id);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(connection != null) connections.add(connection);
        }
    }

    /**
     * Reads the membership rows whose group_id column equals id and resolves each one to a
     * Connection, using the same Ec2Connection fallback as loadFrequentConnections, then sorts the
     * result. A SQLException from creating the DAO or from the membership query adds nothing.
     */
    public void loadGroupConnections(UUID id) {
        try {
            Dao<ConnectionGroupMembership, UUID> dao = DB.createDao(
                    ConnectionGroupMembership.class, context);

            List<ConnectionGroupMembership> members = dao.queryForEq("group_id", id);

            Connection connection;
            for (ConnectionGroupMembership membership : members) {
                connection = membership.connection.reload();
                if(connection == null && membership.connection.id != null) {
                    try {
                        connection = (Connection) DB.createDao(Ec2Connection.class, context).queryForId(membership.connection.id);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if(connection != null) {
                    connections.add(connection);
                }
            }
        } catch (NullPointerException e) {
            Logger.error("ConnectionWidgetFactory", "Failed to get connections for group: " + id.toString());
            e.printStackTrace();
        } catch (SQLException e) {
            Logger.error("ConnectionWidgetFactory", "Failed to get connections for group: " + id.toString());
            e.printStackTrace();
        }
        Collections.sort(connections);
    }

    /**
     * Replaces portForwards with the query result. On SQLException the previous list stays, and
     * after loadConnections that list is empty.
     */
    public void loadPortForwards() {
        try {
            Dao<PortForward, UUID> dao = DB.createDao(PortForward.class, context);
            portForwards = dao.queryForAll();
            Collections.sort(portForwards);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showLoading() {
        try {
            if (!updatingWidgets.containsKey(widgetId)) {
                updatingWidgets.put(widgetId, true);
                remoteViews.setViewVisibility(R.id.button_new, View.GONE);
                remoteViews.setViewVisibility(R.id.message, View.GONE);
                remoteViews.setViewVisibility(R.id.listView, View.GONE);
                remoteViews.setViewVisibility(R.id.pb_loading, View.VISIBLE);
                widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
            }
        } catch (NullPointerException e) {
            // Updating the widget failed; show the final state instead
            updateViewVisibility(AppSettings.getInstance().isLocked());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void updateViewVisibility(boolean locked) {
        if (updatingWidgets.containsKey(widgetId)) {

            if (locked) {
                remoteViews.setViewVisibility(R.id.button_new, View.GONE);
                remoteViews.setViewVisibility(R.id.pb_loading, View.GONE);
                remoteViews.setViewVisibility(R.id.listView, View.GONE);
                remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.pb_loading, View.GONE);
                remoteViews.setViewVisibility(R.id.message, View.GONE);
                if ((widgetMode == -3 && portForwards.size() == 0) || (widgetMode != -3 && connections.size() == 0)) {
                    remoteViews.setViewVisibility(R.id.button_new, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.listView, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.button_new, View.GONE);
                    remoteViews.setViewVisibility(R.id.listView, View.VISIBLE);
                }
            }

            try {
                widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
            } catch (NullPointerException e) {
                // Ignored
            }

            // Removing the id ends the refresh so the next onDataSetChanged can start one. It runs
            // even when the partial update failed.
            updatingWidgets.remove(widgetId);
        }
    }

    public void loadConnections() {
        connections.clear();
        portForwards.clear();

        // Settings live in a preferences file for each widget; for example, widget id 7 reads the
        // package name followed by _widget-7. A missing group setting defaults to -1, the frequent
        // list.
        String settingsFileName = context.getPackageName() + "_widget-" + widgetId;
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName,
                Context.MODE_PRIVATE);
        String mode = prefs.getString("widget:group", "-1");

        try {
            // A stored UUID selects a group. Any other value makes UUID.fromString throw
            // IllegalArgumentException and is parsed as a mode number below. A value that is
            // neither a UUID nor an integer makes parseInt throw out of this method, because that
            // exception is raised inside the catch block.
            loadGroupConnections(UUID.fromString(mode));
            widgetMode = 0;
            Logger.debug("ConnectionWidgetFactory", "Populating widget with specific connection group");
        } catch (IllegalArgumentException e1) {
            widgetMode = Integer.parseInt(mode);

            // Modes other than -3, -2 and -1 load nothing, which leaves both lists empty.
            switch (widgetMode) {
                case -3:
                    Logger.debug("ConnectionWidgetFactory", "Populating widget with port forwards");
                    loadPortForwards();
                    break;

                case -2:
                    Logger.debug("ConnectionWidgetFactory", "Populating widget with all connections");
                    loadAllConnections();
                    break;


                case -1:
                    Logger.debug("ConnectionWidgetFactory", "Populating widget with frequently used connections");
                    loadFrequentConnections();
                    break;
            }
        } catch (NullPointerException e2) {
            // Falls back to the frequent list, and widgetMode keeps whatever value it held when
            // the exception was thrown.
            loadFrequentConnections();
        }
    }

    @Override
    public int getCount() {
        return widgetMode == -3 ? portForwards.size() : connections.size();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public RemoteViews getViewAt(int position) {
        if (widgetMode != -3) {
            if (connections == null)
                return null;

            Connection connection = connections.get(position);

            if (connection != null) {
                RemoteViews newView = new RemoteViews(context.getPackageName(),
                        R.layout.widget_connections_connection);

                Identity identity = connection.getIdentity(context);

                if (identity == null) {
                    newView.setTextViewText(R.id.connection_title, connection.getDisplayName());
                } else {
                    newView.setTextViewText(R.id.connection_title, identity.username + "@" + connection.getDisplayName());
                }

                Intent fillInIntent = new Intent();
                fillInIntent.setAction("do-not-cache" + System.currentTimeMillis());

                switch (connection.type) {
                    case Connection.TYPE_MOSH:
                        fillInIntent.setData(Uri.parse("mosh://" + connection.id.toString()));
                        break;

                    case Connection.TYPE_LOCAL:
                        fillInIntent.setData(Uri.parse("local://" + connection.id.toString()));
                        break;

                    case Connection.TYPE_TELNET:
                        fillInIntent.setData(Uri.parse("telnet://" + connection.id.toString()));
                        break;

                    default:
                        fillInIntent.setData(Uri.parse("ssh://" + connection.id.toString()));
                }

                fillInIntent.putExtra("background", false);
                newView.setOnClickFillInIntent(R.id.connection_title, fillInIntent);
                return newView;
            }

        } else {
            PortForward portForward = portForwards.get(position);

            if (portForward != null) {
                RemoteViews newView = new RemoteViews(context.getPackageName(),
                        R.layout.widget_connections_connection);
                newView.setTextViewText(R.id.connection_title, portForward.name);
                Intent fillInIntent = new Intent();
                // Port forward rows use the ssh-forward scheme and add CLEAR_TOP and SINGLE_TOP,
                // which connection rows do not set.
                fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fillInIntent.setData(Uri.parse("ssh-forward://" + portForward.id.toString()));
                newView.setOnClickFillInIntent(R.id.connection_title, fillInIntent);
                return newView;
            }
        }

        // Reached when the entry at position is null, or when connections is null in connection
        // mode.
        return null;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids are list positions, and hasStableIds reports them as stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Skips the refresh while one is already in progress for this widget id.
        if (updatingWidgets.containsKey(widgetId))
            return;

        showLoading();

        // Data is loaded only after the session check. When the app is locked and the user has no
        // active purchase, the locked view is shown instead and nothing is read.
        SessionManager.ensureSession(context, new SessionManager.SessionCallback() {
            @Override
            public void onSuccess(User user) {
                super.onSuccess(user);

                if (AppSettings.getInstance().isLocked() && !PurchaseVerifier.hasActivePurchase(user)) {
                    updateViewVisibility(true);
                } else {
                    loadConnections();
                    updateViewVisibility(false);
                }
            }

            @Override
            public void onError(String error) {
                // On error no data is loaded, and the views follow only the lock setting, using
                // the lists as they currently stand.
                updateViewVisibility(AppSettings.getInstance().isLocked());
            }
        });
    }

}
