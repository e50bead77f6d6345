/*
 * Lists the stored port forwards by name, each with a presence icon shown only when its id is in
 * active. Rows are loaded only by notifyDataSetInvalidated, which queries every PortForward, sorts
 * them by their natural order and redraws; until it is called the list is empty. setActive changes
 * the active set and redraws without reloading.
 */
package com.bridavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.PortForward;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The stored port forwards, sorted; the ones marked active (setActive, from connection-state
 * broadcasts) show an "on" mark.
 */
public class PortForwardAdapter extends BaseAdapter {
    public Context context;
    public List<PortForward> portForwards = new ArrayList<PortForward>();
    /**
     * A set, so repeated setActive(id, true) calls keep a single entry and one remove clears it.
     */
    public Set<UUID> active = new HashSet<UUID>();

    public PortForwardAdapter(Context context) {
        this.context = context;
    }

    public void setActive(UUID portForwardId, boolean isActive) {
        if (isActive)
            active.add(portForwardId);
        else
            active.remove(portForwardId);
        notifyDataSetChanged();
    }

    /**
     * Reloads the port forwards from the database.
     */
    @Override
    public void notifyDataSetInvalidated() {
        try {
            portForwards = DB.createDao(PortForward.class, context).queryForAll();
            Collections.sort(portForwards);
        } catch (SQLException e) {
            // On a query failure the previous list is kept and the views are still refreshed.
            Logger.error("PortForwardAdapter", "Could not load port forwards: " + e.getMessage());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return portForwards.size();
    }

    @Override
    public PortForward getItem(int position) {
        return portForwards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when a reload reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused and only its text and icon are reset.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_item_default, parent, false);
        PortForward portForward = getItem(position);
        ((TextView) view.findViewById(R.id.item_text)).setText(portForward.name);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(android.R.drawable.presence_online);
        // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether a
        // forward is active or not.
        icon.setVisibility(active.contains(portForward.id) ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
