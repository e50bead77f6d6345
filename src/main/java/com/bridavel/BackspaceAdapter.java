/*
 * Spinner adapter with one row per label. The item and the id are both the position, so the
 * selected position is the backspace mode itself.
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

/**
 * Spinner of the backspace modes; the position is the mode (Connection.BACKSPACE_MODE_DEFAULT 0
 * sends ^?, BACKSPACE_MODE_LEGACY 1 sends ^H).
 */
public class BackspaceAdapter extends BaseAdapter implements SpinnerAdapter {
    public Context context;
    /**
     * The order is the mode mapping: index 0 must be the default label and index 1 the legacy
     * label.
     */
    public int[] labels = new int[] { R.string.backspace_mode_default, R.string.backspace_mode_legacy };

    public BackspaceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Integer getItem(int position) {
        // Returns the position, which is the mode number, not the label resource.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused; a new one is inflated only when none is given.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_item_text, parent, false);
        ((TextView) view.findViewById(R.id.item_text)).setText(labels[position]);
        return view;
    }
}
