package com.telmezo.custom.common;

import io.reactivex.Observable;

/**
 * Something the pull-to-refresh of BaseActivity can refresh.
 */
public interface Refreshable {

    @SuppressWarnings("rawtypes")
    Observable refresh();

    void onRefreshCompleted();
}
