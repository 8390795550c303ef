package com.telmezo.custom.common.pager;

import io.reactivex.Observable;

import java.util.List;

/**
 * Pages of a list, loaded one after the other (used by ListPresenter).
 */
public interface Pager<T> {

    /**
     * Resets the cursor and loads the first page again.
     */
    Observable<List<T>> refresh();

    /**
     * Loads the page after the last one loaded (the first page after reset()).
     */
    Observable<List<T>> nextPage();

    /**
     * True initially, after reset() and while the last page loaded said there are more.
     */
    boolean hasNextPage();

    void reset();
}
