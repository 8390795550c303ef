package com.telmezo.data.models;

import java.util.List;

/**
 * One page of a list answered by the API.
 */
public class ApiPager<T> {

    private List<T> _items;
    private boolean _hasMore;

    public List<T> getItems() {
        return _items;
    }

    public ApiPager<T> setItems(List<T> items) {
        _items = items;
        return this;
    }

    public boolean hasMore() {
        return _hasMore;
    }

    public ApiPager<T> setHasMore(boolean hasMore) {
        _hasMore = hasMore;
        return this;
    }
}
