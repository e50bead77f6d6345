package com.bridavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;

public class ColourSchemeAdapter extends BaseAdapter implements ListAdapter {

    public final CharSequence[] names;
    public final CharSequence[] values;
    public final Context context;
    public final Typeface typeface;

    public ColourSchemeAdapter(Context context, CharSequence[] names, CharSequence[] values) {
        this.context = context;
        this.names = names;
        this.values = values;
        typeface = Typeface.createFromAsset(context.getAssets(), FontUtils.getFontAssetPath(context));
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return names.length;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return values[position];
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        return -1;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the layout file
     * If the View is already created, it is an opportunity only to change its content. This should
     * be done by the caller of this method.
     *
     * @param position    The position of the item within the adapter's data set of
     *                    the item whose view we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.activity_settings_list_colourscheme, parent, false);
        TextView title = (TextView)view.findViewById(R.id.textView);

        title.setTypeface(typeface);
        title.setText(names[position]);

        int[] colourScheme = ColorSchemes.getColors(
                Integer.parseInt(values[position].toString()));

        int background = colourScheme[257];
        int textColor = colourScheme[256];

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setForceDarkAllowed(false);
        }
        view.setBackgroundColor(background);
        title.setTextColor(textColor);

        ((FrameLayout) view.findViewById(R.id.swatch_0)).setBackgroundColor(colourScheme[0]);
        ((FrameLayout) view.findViewById(R.id.swatch_1)).setBackgroundColor(colourScheme[1]);
        ((FrameLayout) view.findViewById(R.id.swatch_2)).setBackgroundColor(colourScheme[2]);
        ((FrameLayout) view.findViewById(R.id.swatch_3)).setBackgroundColor(colourScheme[3]);
        ((FrameLayout) view.findViewById(R.id.swatch_4)).setBackgroundColor(colourScheme[4]);
        ((FrameLayout) view.findViewById(R.id.swatch_5)).setBackgroundColor(colourScheme[5]);
        ((FrameLayout) view.findViewById(R.id.swatch_6)).setBackgroundColor(colourScheme[6]);
        ((FrameLayout) view.findViewById(R.id.swatch_7)).setBackgroundColor(colourScheme[7]);
        
        return view;
    }
}
