/*
 * Holds cards in a list and redraws the list view on every add or clear. The alias methods all
 * delegate to addItem, clearItems or getItem.
 */
package com.bridavel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bridavel.juicessh.views.CardListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over cards; each row is the card's own root view.
 */
public class CardListAdapter extends BaseAdapter {

    /**
     * Changes made directly to this list skip notifyDataSetChanged, so the view is not redrawn.
     */
    public final List<CardListItem> items = new ArrayList<CardListItem>();

    public CardListAdapter() {
    }

    public void addItem(CardListItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addCard(CardListItem item) {
        addItem(item);
    }

    public void add(CardListItem item) {
        addItem(item);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void clearCards() {
        clearItems();
    }

    public void clear() {
        clearItems();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CardListItem getItem(int position) {
        return items.get(position);
    }

    public CardListItem getCardItem(int position) {
        return getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across a clear.
        return position;
    }

    /**
     * Each card keeps its own view, so the list must not hand one card's view to another.
     */
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The passed view is ignored; each card always supplies the same root view.
        return items.get(position).getRootView();
    }
}
