/*
 * Feeds a spinner with the snippets that Snippet.getAll loads, after a leading null row that is
 * shown with the "none" string. Each row's position is also its item id.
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
import com.bridavel.juicessh.models.Snippet;

import java.util.List;

/**
 * Spinner of the stored snippets, sorted, after a first "none" row whose item is null.
 */
public class SnippetAdapter extends BaseAdapter implements SpinnerAdapter {
    public Context context;
    public List<Snippet> snippets;

    public SnippetAdapter(Context context) {
        this.context = context;
        snippets = Snippet.getAll(context);
        // Position 0 becomes the null "none" row, so each loaded snippet sits one position later
        // than in the list getAll returned. That list must allow insertion.
        snippets.add(0, null);
    }

    /**
     * Position of the snippet with the same id, or -1.
     */
    public int getPosition(Snippet snippet) {
        // Starts at 1 to skip the null row. A null argument never matches, so it gives -1, not the
        // "none" position 0. With duplicate ids, the first match wins.
        for (int i = 1; i < snippets.size(); i++) {
            if (snippet != null && snippets.get(i).id.equals(snippet.id))
                return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return snippets.size();
    }

    @Override
    public Snippet getItem(int position) {
        return snippets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when the spinner passes no recycled view; otherwise it relabels the one
        // passed in.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_item_text, parent, false);
        Snippet snippet = getItem(position);
        ((TextView) view.findViewById(R.id.item_text)).setText(snippet == null ? context.getString(R.string.none) : snippet.getDisplayName());
        return view;
    }
}
