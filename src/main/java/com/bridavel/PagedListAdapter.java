/*
 * Backs a list or spinner with a growing list of items plus a trailing load-more row, unless
 * fixedCount is set. While the list is null or empty, a loading row comes first. Every row reuses
 * the profile_tag layout, and only items whose class is exactly User show a picture, loaded with
 * Picasso. The list passed in is held by reference, so addItems and clearItems change the caller's
 * list too.
 */
package com.bridavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.User;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PagedListAdapter<ITEM> extends BaseAdapter implements SpinnerAdapter {

    public Context context;
    public List<ITEM> items;
    public LayoutInflater inflater;
    /**
     * When true, no load-more row is added; the constructor starts it as false.
     */
    public boolean fixedCount;

    public PagedListAdapter(Context ctx, List<ITEM> items) {
        this.context = ctx;
        this.items = items;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fixedCount = false;
    }

    public void addItems(List<ITEM> items) {
        this.items.addAll(items);
    }

    public int size() {
        return this.items.size();
    }

    public void clearItems() {
        this.items.clear();
    }

    /**
     * Example: three items give 4 rows (items at 0 to 2, load-more at 3), or 3 rows when
     * fixedCount is set. An empty or null list gives 2 rows (loading, then load-more), or 1 row
     * when fixedCount is set.
     */
    public int getCount() {
        if (this.items == null || this.items.size() == 0) {
            return fixedCount ? 1 : 2;
        }

        if (fixedCount) {
            return this.items.size();
        } else {
            return this.items.size() + 1;
        }
    }

    public Object getItem(int i) {
        // Positions past the list, such as the load-more row, yield null.
        return i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.profile_tag, null, false);
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView icon = (ImageView) view.findViewById(R.id.picture);
        // A recycled view may still have an image load pending, so that load is cancelled and the
        // icon is reset and hidden before reuse.
        Picasso.with(context).cancelRequest(icon);
        icon.setImageResource(R.drawable.profile_picture);
        icon.setVisibility(View.GONE);

        if (this.items == null || (i == 0 && this.items.size() == 0)) {
            title.setText(context.getResources().getString(R.string.loading) + "...");
            return view;
        }

        // Matches the load-more position counted by getCount: index 1 on an empty list, index size
        // otherwise.
        if (!fixedCount && ((this.items.size() == 0 && i == this.items.size() + 1) || (this.items.size() > 0 && i == this.items.size()))) {
            title.setText(context.getResources().getString(R.string.load_more) + "...");
            return view;
        }

        Object item;
        if (this.items.size() > 0) {
            item = this.items.get(i);
        } else {
            item = this.items.get(i - 1);
        }
        title.setText(item.toString());

        // The exact class name is compared, so User subclasses get no picture. A User with a null
        // picture shows the default image, now made visible.
        if (item.getClass().getName().equals("com.bridavel.juicessh.models.User")) {
            User user = (User) item;

            icon.setVisibility(View.VISIBLE);
            if (user.picture != null) {
                Picasso.with(context)
                        .load(user.picture)

                        .into(icon);
            }
        }

        return view;
    }

}
