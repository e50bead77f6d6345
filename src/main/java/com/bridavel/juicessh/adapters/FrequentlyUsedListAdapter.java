/*
 * Shows one page of connection usage counters in a list, one row per counter with a title, an icon
 * and a subtitle built from the use count. The page's counters come from a
 * FrequentlyUsedCounterProvider, fetched once in the constructor and again on each reload. getView
 * reuses row views and caches their child views in a ViewHolder stored as the row's tag, so the
 * lookups and the icon font load run once per inflated row.
 */
package com.bridavel.juicessh.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;

import java.util.List;

public class FrequentlyUsedListAdapter extends ArrayAdapter<ConnectionCounter> {

    /**
     * Source of the counters for this adapter's page; reload asks it again, so its list should be
     * current when reload is called.
     */
    public FrequentlyUsedCounterProvider counterProvider;
    public int page;
    public List<ConnectionCounter> counters;
    public Context context;

    public LayoutInflater inflater;

    public class ViewHolder {
        public TextView titleView;
        public TextView countView;
        public TextView iconView;
    }

    public interface FrequentlyUsedCounterProvider {
        public List<ConnectionCounter> getCounters(int page);
    }

    public FrequentlyUsedListAdapter(Context context, FrequentlyUsedCounterProvider counterProvider, int page) {
        super(context, R.layout.row_frequently_used);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.counterProvider = counterProvider;
        this.page = page;

        // Add the new connections to the set
        counters = counterProvider.getCounters(page);
        // addCounters only appends, so a counter returned twice by the provider shows as two rows.
        addCounters(counters);
    }

    public void addCounters(List<ConnectionCounter> counters) {
        for (ConnectionCounter counter : counters) {
            this.add(counter);
        }
    }

    /**
     * Clearing first stops the reloaded page being appended to the old rows; notifyDataSetChanged
     * then redraws the list from the new items.
     */
    public void reload() {
        clear();
        counters=counterProvider.getCounters(this.page);
        addCounters(counters);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its layout, so inflation happens only when the list has no spare
        // view to hand back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_frequently_used, parent, false);
            convertView.setPadding(0, 0, 0, 0);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.frequently_used_row_title);
            holder.countView = (TextView)convertView.findViewById(R.id.frequently_used_row_use_count);
            holder.iconView = (TextView)convertView.findViewById(R.id.frequently_used_row_icon);
            // The non-short-circuit | checks all three lookups; if any child view is missing, the
            // row is inflated again by recursing with a null convertView.
            if(holder.titleView==null | holder.countView==null | holder.iconView==null){
                Logger.warn("FrequentlyUsedListAdapter", "Failed to inflate page " + page + " position " + position);
                return getView(position, null, parent);
            }

            // The font is loaded only when a holder is first built, because the holder is then
            // stored as the tag and reused with this row.
            Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
            holder.iconView.setTypeface(iconFont);
            convertView.setTag(holder);
        }

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.iconView.getLayoutParams();
        // Forces the icon's left margin to 0 while keeping its top, right and bottom margins as
        // the layout set them.
        layoutParams.setMargins(0,layoutParams.topMargin,layoutParams.rightMargin,layoutParams.bottomMargin);
        holder.iconView.setLayoutParams(layoutParams);
        try {
            // Set the model/connection text
            final Connection model = getItem(position).connection;
            holder.titleView.setText(model.toString());

            // Set the subtitle text
            switch (getItem(position).count) {
                case 1: {
                    holder.countView.setText(context.getString(R.string.frequently_used_subtitle_singular));
                    break;
                }
                case 2: {
                    holder.countView.setText(context.getString(R.string.frequently_used_subtitle_dual));
                    break;
                }
                default: {
                    holder.countView.setText(String.format(context.getString(R.string.frequently_used_subtitle_plural),
                            getItem(position).count));
                    break;
                }
            }
            return convertView;
        }catch (NullPointerException e){
            Logger.warn("FrequentlyUsedListAdapter", "Found invalid ConnectionCounter at page " + page + " position " + position);
            return new View(context);
        }

    }

}
