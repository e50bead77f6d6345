package com.bridavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks several items out of allItems: a label, then one spinner row per chosen item and a last,
 * empty row. Picking an item in the last row adds a new empty row; setting a row back to "none"
 * removes it. The last spinner entry of every row is the add entry: it hands the row
 * (an ItemSelectorRow) to the listener, which may then create an item and select it in that row,
 * or reset the row with spinner.setSelection(0).
 */
public class ItemSelector<T> extends LinearLayout {

    public TextView labelView;
    public LinearLayout rowContainer;
    public List<T> allItems = new ArrayList<T>();
    public String addButtonText;
    public Listener listener;

    public ItemSelector(Context context) {
        super(context);
        setOrientation(VERTICAL);

        labelView = new TextView(context);
        labelView.setVisibility(GONE);
        addView(labelView);

        rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(VERTICAL);
        addView(rowContainer);

        addButtonText = context.getString(R.string.add_new);
        init();
    }

    /**
     * Drops every choice, leaving the single empty row.
     */
    public void init() {
        setItems(allItems, new ArrayList<T>());
    }

    public void setLabel(String label) {
        labelView.setText(label);
        labelView.setVisibility(VISIBLE);
    }

    public void setAddButtonText(String text) {
        addButtonText = text;
        notifyRows();
    }

    public void setOnAddClickListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the items and the choices: one row per selected item (matched against items).
     */
    public void setItems(List<T> items, List<T> selected) {
        allItems = new ArrayList<T>(items);
        rowContainer.removeAllViews();
        for (T item : selected) {
            int index = indexOf(item);
            if (index > -1)
                addRow(index + 1);
        }
        addRow(0);
    }

    /**
     * Replaces the items and keeps the rows: each row keeps its item if the new list still has
     * it, else it goes back to "none". A row on the add entry also goes back to "none".
     */
    public void setItems(List<T> items) {
        List<T> rowItems = new ArrayList<T>();
        for (int i = 0; i < rowContainer.getChildCount(); i++)
            rowItems.add(getRow(i).getSelectedItem());

        allItems = new ArrayList<T>(items);

        // A fresh adapter per row, so the spinner does not put back its old position
        for (int i = 0; i < rowItems.size(); i++) {
            T item = rowItems.get(i);
            getRow(i).spinner.setAdapter(new RowAdapter());
            getRow(i).spinner.setSelection(item == null ? 0 : indexOf(item) + 1);
        }
    }

    /**
     * The chosen items, each once, in row order.
     */
    public ArrayList<T> getSelectedItems() {
        ArrayList<T> selected = new ArrayList<T>();
        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            T item = getRow(i).getSelectedItem();
            if (item != null && !selected.contains(item))
                selected.add(item);
        }
        return selected;
    }

    /**
     * Index in allItems of the same item (same object, equal, or a model with the same id), or -1.
     */
    public int indexOf(T item) {
        for (int i = 0; i < allItems.size(); i++) {
            T candidate = allItems.get(i);
            if (candidate == item || (candidate != null && candidate.equals(item)))
                return i;
            if (candidate instanceof BaseModel && item instanceof BaseModel
                    && ((BaseModel<?>) candidate).id != null
                    && ((BaseModel<?>) candidate).id.equals(((BaseModel<?>) item).id))
                return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public ItemSelectorRow<T> getRow(int index) {
        return (ItemSelectorRow<T>) rowContainer.getChildAt(index);
    }

    public ItemSelectorRow<T> addRow(int position) {
        ItemSelectorRow<T> row = new ItemSelectorRow<T>(this);
        rowContainer.addView(row);
        row.spinner.setSelection(position);
        return row;
    }

    public void notifyRows() {
        for (int i = 0; i < rowContainer.getChildCount(); i++)
            ((BaseAdapter) getRow(i).spinner.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Called by a row when its spinner selection changes.
     */
    public void onRowSelected(final ItemSelectorRow<T> row, int position) {
        final int index = rowContainer.indexOfChild(row);
        if (index < 0)
            return;
        boolean last = index == rowContainer.getChildCount() - 1;

        if (position == 0) {
            if (!last)
                rowContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        int i = rowContainer.indexOfChild(row);
                        if (i > -1 && i < rowContainer.getChildCount() - 1 && row.spinner.getSelectedItemPosition() == 0)
                            rowContainer.removeView(row);
                    }
                });
        } else if (position <= allItems.size()) {
            if (last)
                rowContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rowContainer.indexOfChild(row) == rowContainer.getChildCount() - 1 && row.getSelectedItem() != null)
                            addRow(0);
                    }
                });
        } else if (listener != null) {
            listener.onAddRequested(row);
        } else {
            row.spinner.setSelection(0);
        }
    }

    /**
     * Spinner entries of a row: "none", the items, then the add entry.
     */
    public class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return allItems.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            if (position <= 0 || position > allItems.size())
                return null;
            return allItems.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_text, parent, false);
            String text;
            if (position == 0)
                text = getContext().getString(R.string.none);
            else if (position > allItems.size())
                text = addButtonText;
            else
                text = String.valueOf(allItems.get(position - 1));
            ((TextView) view.findViewById(R.id.item_text)).setText(text);
            return view;
        }
    }

    /**
     * Hears the add entry; gets the row that asked.
     */
    public interface Listener {
        void onAddRequested(View view);
    }

    /**
     * Listener whose subclasses override either onAddClick or onAddClicked.
     */
    public static abstract class ItemSelectorListener implements Listener {
        @Override
        public void onAddRequested(View view) {
            onAddClick(view);
        }

        public void onAddClick(View view) {
            onAddClicked(view);
        }

        public void onAddClicked(View view) {
        }
    }
}
