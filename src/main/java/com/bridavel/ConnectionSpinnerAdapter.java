/*
 * Builds its list once, in the constructor, from a query of every stored connection sorted in
 * Connection's natural order. A failed query is logged and leaves the list empty, or holding only
 * the none row. Rows are matched by id rather than by object identity, so getPosition finds a copy
 * of a connection loaded elsewhere.
 */
package com.bridavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Spinner of the SSH connections that can carry another connection or a port forward (a "connect
 * via" hop). The excluded connection (the one being edited) is left out; with showNone the first
 * row is "none", whose item is null.
 */
public class ConnectionSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    public Context context;
    public List<Connection> connections = new ArrayList<Connection>();

    public ConnectionSpinnerAdapter(Context context, Connection exclude, boolean showNone) {
        this.context = context;
        try {
            List<Connection> all = DB.createDao(Connection.class, context).queryForAll();
            Collections.sort(all);
            for (Connection connection : all) {
                if (connection.type != Connection.TYPE_SSH)
                    continue;
                // Compares ids, so a separately loaded copy of the edited connection is still left
                // out.
                if (exclude != null && connection.id.equals(exclude.id))
                    continue;
                connections.add(connection);
            }
        } catch (SQLException e) {
            Logger.error("ConnectionSpinnerAdapter", "Could not load connections: " + e.getMessage());
        }
        // The none row is added after filtering, so it sits at position 0 even when the query
        // failed.
        if (showNone)
            connections.add(0, null);
    }

    /**
     * Position of the connection with the same id, or -1.
     */
    public int getPosition(Connection connection) {
        for (int i = 0; i < connections.size(); i++) {
            Connection item = connections.get(i);
            // A null row never matches and a null argument never matches, so getPosition(null)
            // returns -1 even when the none row exists.
            if (item != null && connection != null && item.id.equals(connection.id))
                return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return connections.size();
    }

    @Override
    public Connection getItem(int position) {
        return connections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused and only its text is reset.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_item_text, parent, false);
        Connection connection = getItem(position);
        ((TextView) view.findViewById(R.id.item_text)).setText(connection == null ? context.getString(R.string.none) : connection.getDisplayName());
        return view;
    }
}
