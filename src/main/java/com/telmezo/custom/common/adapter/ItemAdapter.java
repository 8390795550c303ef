package com.telmezo.custom.common.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RxAdapter over a list of items; subclasses create and bind the rows.
 */
public abstract class ItemAdapter<T, VH extends RecyclerView.ViewHolder> extends RxAdapter<T, VH> {

    private final List<T> _items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return _items.size();
    }

    /**
     * The item at index, null when index is out of range (-1 included).
     */
    public T get(int index) {
        return index >= 0 && index < _items.size() ? _items.get(index) : null;
    }

    /**
     * Index of the item equal to the given one, -1 when absent or null.
     */
    public int getItemIndex(T item) {
        return item != null ? _items.indexOf(item) : -1;
    }

    /**
     * Rebinds the row of the item equal to the given one (it also replaces the stored instance).
     */
    public void update(T item) {
        int index = getItemIndex(item);

        if (index >= 0) {
            _items.set(index, item);
            notifyItemChanged(index);
        }
    }

    protected void _insert(int index, T item) {
        _items.add(index, item);
        notifyItemInserted(index);
    }

    @Override
    public void onNext(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        int start = _items.size();
        _items.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public void clear() {
        int count = _items.size();

        if (count > 0) {
            _items.clear();
            notifyItemRangeRemoved(0, count);
        }
    }
}
