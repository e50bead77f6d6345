/*
 * Builds the three page views once, in the constructor, and hands the same View objects back from
 * instantiateItem, so the pager only attaches and detaches them as it scrolls. Each page is a list
 * wired to its own adapter and registered for the activity's context menus. The connection
 * adapter's refresh loads plain and EC2 connections plus group memberships from the database and
 * rebuilds the groups. Each change it reports re-expands every group. Tapping a connection builds
 * a URI from getScheme and the connection id for the terminal activity.
 */
package com.bridavel;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.AddressBookActivity;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The address book's three pages: port forwards (0), connections by group (1) and identities (2).
 * Each page is a list registered for the activity's context menus. Tapping a connection opens it
 * in the terminal; tapping a port forward starts or stops it.
 */
public class TabPagerAdapter extends PagerAdapter {

    public AddressBookActivity activity;
    public PortForwardAdapter portForwardAdapter;
    public ConnectionListAdapter connectionAdapter;
    public IdentityListAdapter identityAdapter;
    /**
     * Indexed by adapter position; getCount, instantiateItem and getPageIndex all rely on the
     * order port forwards, connections, identities.
     */
    public View[] pages;

    public TabPagerAdapter(final AddressBookActivity activity) {
        this.activity = activity;

        portForwardAdapter = new PortForwardAdapter(activity);
        ListView portForwardList = new ListView(activity);
        portForwardList.setAdapter(portForwardAdapter);
        portForwardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                portForwardAdapter.getItem(position).toggle(activity, null);
            }
        });
        activity.registerForContextMenu(portForwardList);

        connectionAdapter = new ConnectionListAdapter(activity);
        // Final so the data set observer below can expand its groups.
        final ExpandableListView connectionList = new ExpandableListView(activity);
        connectionList.setAdapter(connectionAdapter);
        connectionList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions index the adapter's group list directly; getValue is
                // that group's connection list, in the order refresh sorted it.
                Connection connection = connectionAdapter.getGroups().get(groupPosition).getValue().get(childPosition);
                Intent intent = new Intent(activity, TerminalEmulatorActivity.class);
                intent.setData(Uri.parse(getScheme(connection) + "://" + connection.id.toString()));
                activity.startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
        // Groups open with their connections shown
        connectionAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Expands every group after each notified change, so groups added by refresh show
                // their connections without a tap.
                for (int i = 0; i < connectionAdapter.getGroupCount(); i++)
                    connectionList.expandGroup(i);
            }
        });
        activity.registerForContextMenu(connectionList);

        identityAdapter = new IdentityListAdapter(activity, R.layout.list_view_identity);
        ListView identityList = new ListView(activity);
        identityList.setAdapter(identityAdapter);
        activity.registerForContextMenu(identityList);

        pages = new View[] { portForwardList, connectionList, identityList };
    }

    /**
     * Only mosh, local and telnet have their own schemes; every other type falls back to ssh.
     */
    public static String getScheme(Connection connection) {
        switch (connection.type) {
            case Connection.TYPE_MOSH:
                return "mosh";
            case Connection.TYPE_LOCAL:
                return "local";
            case Connection.TYPE_TELNET:
                return "telnet";
            default:
                return "ssh";
        }
    }

    /**
     * Adapter position of a page: 0 port forwards, 1 connections, 2 identities.
     */
    public int getPageIndex(int page) {
        // Pages sit at the positions matching their numbers, so the index is returned unchanged.
        return page;
    }

    public ConnectionListAdapter getConnectionAdapter() {
        return connectionAdapter;
    }

    public IdentityListAdapter getIdentityAdapter() {
        return identityAdapter;
    }

    public PortForwardAdapter getPortForwardAdapter() {
        return portForwardAdapter;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page views live as long as the adapter; destroyItem only detaches them, so the same
        // view is added again when the pager comes back to it.
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Connections under their groups (sorted), then a last group (null key) of the connections
     * that belong to no group. EC2 connections are listed alongside the others.
     */
    public static class ConnectionListAdapter extends GroupedListAdapter<ConnectionGroup, Connection> {

        public ConnectionListAdapter(Context context) {
            super(context, R.layout.list_item_text, R.layout.list_item_default, R.layout.list_item_text);
        }

        public void refresh() {
            // Groups are cleared first, so on a database error the groups added before the failure
            // stay and the rest are missing; notifyGroupsChanged runs either way.
            getGroups().clear();
            try {
                // Keyed by id, so an EC2 connection sharing an id with a plain one replaces it,
                // and memberships resolve to whichever was stored last.
                Map<UUID, Connection> connections = new HashMap<UUID, Connection>();
                for (Connection connection : DB.createDao(Connection.class, context).queryForAll())
                    connections.put(connection.id, connection);
                for (Ec2Connection connection : DB.createDao(Ec2Connection.class, context).queryForAll())
                    connections.put(connection.id, connection);

                List<ConnectionGroup> connectionGroups = DB.createDao(ConnectionGroup.class, context).queryForAll();
                Collections.sort(connectionGroups);

                Set<UUID> grouped = new HashSet<UUID>();
                for (ConnectionGroup group : connectionGroups) {
                    List<Connection> members = new ArrayList<Connection>();
                    for (ConnectionGroupMembership membership : DB.createDao(ConnectionGroupMembership.class, context).queryForEq("group_id", group)) {
                        // A membership whose connection is null or not in the map is skipped, and
                        // a connection listed twice in one group is added once.
                        Connection connection = membership.connection == null ? null : connections.get(membership.connection.id);
                        if (connection != null && !members.contains(connection)) {
                            members.add(connection);
                            // A connection may sit in several groups; grouped only records that it
                            // is in at least one, to keep it out of the ungrouped list.
                            grouped.add(connection.id);
                        }
                    }
                    Collections.sort(members);
                    addGroup(new AbstractMap.SimpleEntry<ConnectionGroup, List<Connection>>(group, members));
                }

                // Connections in no group form a final group with a null key, which getGroupView
                // labels with the no-group string.
                List<Connection> ungrouped = new ArrayList<Connection>();
                for (Connection connection : connections.values())
                    if (!grouped.contains(connection.id))
                        ungrouped.add(connection);
                Collections.sort(ungrouped);
                addGroup(new AbstractMap.SimpleEntry<ConnectionGroup, List<Connection>>(null, ungrouped));
            } catch (SQLException e) {
                Logger.error("TabPagerAdapter", "Could not load connections: " + e.getMessage());
            }
            notifyGroupsChanged();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            if (view == null) {
                // The padding is multiplied only when a view is inflated, so recycled views don't
                // get it twice; a left padding of 8 becomes 32.
                view = layoutInflater.inflate(getGroupLayoutRes(), parent, false);
                // room for the expand indicator
                view.setPadding(view.getPaddingLeft() * 4, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            }
            // A null group is the ungrouped bucket refresh adds last.
            ConnectionGroup group = (ConnectionGroup) getGroup(groupPosition);
            ((TextView) view.findViewById(R.id.item_text)).setText(group == null ? context.getString(R.string.no_group) : group.name);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            if (view == null)
                view = layoutInflater.inflate(getChildLayoutRes(), parent, false);
            Connection connection = (Connection) getChild(groupPosition, childPosition);
            ((TextView) view.findViewById(R.id.item_text)).setText(connection.getDisplayName());
            ((ImageView) view.findViewById(R.id.icon)).setVisibility(View.GONE);
            return view;
        }
    }
}
