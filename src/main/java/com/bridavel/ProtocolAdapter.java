/*
 * Supplies the connection types for a spinner, in the order SSH, Mosh, Local, Telnet. getItemId
 * gives an item's type and getPosition maps a type back to its index, so callers can select by
 * type. After removeItem the positions shift, so a position found before a removal may point to a
 * different type.
 */
package com.bridavel;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner of the connection types as (type, label) pairs; the item id is the type.
 */
public class ProtocolAdapter extends BaseAdapter implements SpinnerAdapter {
    public Context context;
    public List<Pair<Integer, String>> items = new ArrayList<Pair<Integer, String>>();

    public ProtocolAdapter(Context context) {
        this.context = context;
        items.add(new Pair<Integer, String>(Connection.TYPE_SSH, context.getString(R.string.protocol_ssh)));
        items.add(new Pair<Integer, String>(Connection.TYPE_MOSH, context.getString(R.string.protocol_mosh)));
        items.add(new Pair<Integer, String>(Connection.TYPE_LOCAL, context.getString(R.string.protocol_local)));
        items.add(new Pair<Integer, String>(Connection.TYPE_TELNET, context.getString(R.string.protocol_telnet)));
    }

    /**
     * Position of the given connection type, or -1.
     */
    public int getPosition(int type) {
        for (int i = 0; i < items.size(); i++) {
            // The Integer unboxes, so the type values are compared, not the references.
            if (items.get(i).first == type)
                return i;
        }
        // Example: after the Telnet pair is removed, getPosition(Connection.TYPE_TELNET) returns
        // -1.
        return -1;
    }

    public void removeItem(Pair<Integer, String> item) {
        // Removal uses Pair.equals, so any pair with the same type and label removes the entry.
        items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Pair<Integer, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the connection type, not the position.
        return items.get(position).first;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_item_text, parent, false);
        ((TextView) view.findViewById(R.id.item_text)).setText(getItem(position).second);
        return view;
    }
}
