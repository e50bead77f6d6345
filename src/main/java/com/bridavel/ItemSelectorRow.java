package com.bridavel;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of an ItemSelector: a spinner over "none", the selector's items and the add entry.
 */
public class ItemSelectorRow<T> extends LinearLayout {

    public ItemSelector<T> selector;
    public Spinner spinner;

    public ItemSelectorRow(final ItemSelector<T> selector) {
        super(selector.getContext());
        this.selector = selector;

        spinner = new Spinner(selector.getContext());
        spinner.setAdapter(selector.new RowAdapter());
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selector.onRowSelected(ItemSelectorRow.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The item chosen in this row, or null for "none" and the add entry.
     */
    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        return (T) spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
    }

    /**
     * Chooses the item in this row, adding it to the selector's items if they lack it.
     */
    public void selectItem(T item) {
        int index = selector.indexOf(item);
        if (index < 0) {
            List<T> items = new ArrayList<T>(selector.allItems);
            items.add(item);
            selector.setItems(items);
            index = selector.allItems.size() - 1;
        }
        spinner.setSelection(index + 1);
    }
}
