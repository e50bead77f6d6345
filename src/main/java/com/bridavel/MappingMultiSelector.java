/*
 * Compound view that edits a list of filter rows for one Ec2Mapping. It inflates mapping_layout
 * for a title, an add button and a row container. Each Ec2FilterLayout row is held both in
 * rowContainer and in the rows list, and every add and remove path updates the two together. The
 * add button appends an empty row, and each row's button triggers removeRowListener. setFilters
 * rebuilds the rows from existing filters, and getFilters reads them back with the mapping
 * attached.
 */
package com.bridavel;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridavel.juicessh.R;

import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;

import java.util.ArrayList;
import java.util.List;

public class MappingMultiSelector extends LinearLayout {

    public static String LOG_TAG = "MappingMultiSelector";

    public Context context;
    public TextView titleView;
    public Button addButton;
    public LinearLayout rowContainer;
    public List<String> options;
    public Ec2Mapping mapping;

    /**
     * A value of -1 lets rows always be removed; any other value lets a row be removed only while
     * more than that many rows exist.
     */
    public int maxSelections = -1;
    /**
     * Mirrors the rows in rowContainer, in insertion order.
     */
    public ArrayList<Ec2FilterLayout> rows = new ArrayList<Ec2FilterLayout>();

    public View.OnClickListener addRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // add row
            Ec2FilterLayout row = new Ec2FilterLayout(context);
            // A new row copies the current mapping and options. Later setMapping calls do not
            // reach it, while setOptions does.
            row.setMapping(mapping);
            row.setKeys(options);
            row.setAddButtonListener(removeRowListener);
            // Inserts one position before the container's last child, so that child stays at the
            // end. In an empty container the index is -1, which ViewGroup treats as append.
            rowContainer.addView(row, rowContainer.getChildCount() - 1);
            rows.add(row);

            // auto scroll to the last row
            View parent = (View) rowContainer.getParent();
            // Walks up the ancestors to the first one whose class is exactly ScrollView.
            // Subclasses are not matched, and with no match no scroll happens.
            while (parent != null) {
                if (parent.getClass().equals(ScrollView.class)) {
                    final ScrollView scrollView = (ScrollView) parent;
                    // Posting defers the scroll until this click has been handled, giving layout a
                    // chance to include the new row before addButton.getBottom() is read.
                    new Handler().post(new Runnable() {
                        public void run() {
                            scrollView.smoothScrollTo(0, addButton.getBottom());
                        }
                    });
                    break;
                }
                parent = (View) parent.getParent();
            }
        }
    };

    public View.OnClickListener removeRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: with maxSelections 2, a click among three rows removes one, while with two
            // rows nothing happens.
            if (maxSelections == -1 ? true : rows.size() > maxSelections) {
                // The row is taken as the clicked view's grandparent, so the button must sit
                // exactly two levels inside the row.
                Ec2FilterLayout rem = (Ec2FilterLayout) v.getParent().getParent();
                rowContainer.removeView(rem);
                rows.remove(rem);
            }
        }
    };


    public MappingMultiSelector(Context context) {
        super(context);
        this.context = context;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.mapping_layout, this, true);
        titleView = (TextView) findViewById(R.id.mapping_title);
        addButton = (Button) findViewById(R.id.mapping_add_button);
        addButton.setOnClickListener(this.addRowListener);
        rowContainer = (LinearLayout) findViewById(R.id.mapping_row_container);
    }

    public ArrayList<Ec2Filter> getFilters() {
        ArrayList<Ec2Filter> filters = new ArrayList<Ec2Filter>();
        // Rows whose getFilter throws NullPointerException are logged and skipped, so the result
        // can be shorter than rows. Each kept filter is given this selector's mapping.
        for (Ec2FilterLayout filterLayout : this.rows) {
            try {
                Ec2Filter f = filterLayout.getFilter();
                f.mapping = this.mapping;
                filters.add(f);
            } catch (NullPointerException e) {
                Logger.log(LOG_TAG, "Nothing selected");
            }
        }
        return filters;
    }

    public void clearRows() {
        // Removes only tracked rows, leaving any other child of rowContainer in place.
        for (Ec2FilterLayout filterLayout : this.rows) {
            rowContainer.removeView(filterLayout);
        }
        this.rows.clear();
    }

    public void setAddButtonText(String text) {
        this.addButton.setText(text);
    }

    public void setMapping(Ec2Mapping mapping) {
        this.mapping = mapping;
    }

    public void setTitle(String name) {
        titleView.setText(name);
    }

    public void setFilters(List<String> opts, List<Ec2Filter> filters) {
        // Rebuilds from scratch: old rows go, the options are stored, then one row per filter is
        // created in list order.
        clearRows();

        setOptions(opts);

        for (Ec2Filter f : filters) {
            Ec2FilterLayout row = new Ec2FilterLayout(context);
            row.setMapping(mapping);
            row.setKeys(opts);
            row.setAddButtonListener(removeRowListener);
            rowContainer.addView(row, rowContainer.getChildCount() - 1);
            rows.add(row);
            // setFilter runs last, once the row already has its mapping, keys and listener.
            row.setFilter(f);
        }
    }

    /**
     * Existing rows get the new keys at once; rows added later read this.options when they are
     * created.
     */
    public void setOptions(List<String> options) {
        this.options = options;
        for (Ec2FilterLayout row : this.rows) {
            row.setKeys(options);
        }
    }

}
