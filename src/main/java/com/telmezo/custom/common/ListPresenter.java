/*
 * Presents a paged list in a RecyclerView: a StatusAdapter wraps the subclass's RxAdapter to add
 * loading and error rows, and a Pager supplies pages of items. Loads are triggered by one merged
 * stream made of an initial event, near-end scroll events from InfiniteScrollListener and retry
 * taps from the adapter. LoadNextPageAction ignores these while a load is running or no next page
 * exists, and refresh() restarts the pager. Both load paths feed results into the adapter through
 * AdapterObserverWrapper. onCreate must run before onViewCreated, whose view wiring onDestroyView
 * takes down in reverse.
 */
package com.telmezo.custom.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.adapter.RxAdapter;
import com.telmezo.custom.common.adapter.StatusAdapter;
import com.telmezo.custom.common.itemanimator.NoUpdateItemAnimator;
import com.telmezo.custom.common.pager.Pager;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public abstract class ListPresenter<T> extends Presenter implements Refreshable, RxAdapter.AdapterListener {

    /**
     * Used only to build the StatusAdapter in onCreate.
     */
    private final DataManager               _dataManager;

    // View data
    private RecyclerView                    _listView;
    /**
     * Created once in onCreate and kept across view recreation; onDestroyView clears its items
     * instead of discarding it.
     */
    private StatusAdapter<T>                _adapter;
    private Pager<T>                        _pager;

    // Infinite scroll data
    private ListPresenter<T>.InfiniteScrollListener         _infiniteScrollListener;
    /**
     * Holds the most recent page or refresh load so onDestroyView can dispose it. Both load paths
     * check _adapter.isLoading() before replacing it.
     */
    private Disposable                      _loadingSubscription;
    /**
     * The subscription to the merged trigger stream built in onViewCreated.
     */
    private Disposable                      _loadRequestSubscription;

    // Empty state
    private View                            _emptyView;
    private ListPresenter<T>.EmptyViewHandler _emptyViewHandler;

    public ListPresenter(final DataManager dataManager) {
        _dataManager = dataManager;
    }

    public RecyclerView getListView() {
        return _listView;
    }

    public Pager getPager() {
        return _pager;
    }

    /**
     * Returns the subclass adapter from _createAdapter, not the StatusAdapter wrapper that is set
     * on the RecyclerView.
     */
    public RxAdapter<T, ?> getAdapter() {
        return _adapter.getOriginalAdapter();
    }

    /**
     * Overridable lookups. The list view is required, but the empty view is optional, and a null
     * one turns off empty-state handling.
     */
    protected RecyclerView _findListView(final View view) {
        return view.findViewById(R.id.list);
    }

    protected View _findEmptyView(final View view) {
        return view.findViewById(R.id.empty);
    }

    // ************************ Lifecycle start ************************

    @Override
    public void onCreate(final BaseActivity activity, final Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // The two status layout ids are also compared against as view types in the span lookup set
        // up in onListCreated.
        _adapter = new StatusAdapter<>(_dataManager, _createAdapter(), R.layout.list_status_loading, R.layout.list_status_error);
        _adapter.setListener(this);
        _adapter.onCreate(activity);

        _pager = _createPager();
    }

    @Override
    public void onViewCreated(final BaseActivity activity, final View view, final Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);

        // Setup the empty view (if expected)
        _emptyView = _findEmptyView(view);

        // The observer is registered only when an empty view exists, and onDestroyView unregisters
        // it on the same condition.
        if (_emptyView != null) {
            _emptyViewHandler = new EmptyViewHandler();
            _adapter.registerAdapterDataObserver(_emptyViewHandler);
        }

        // Ensure the adapter to be notified that the view has been
        // created, in order
        // to correctly setup its internal state
        _adapter.onViewCreated(activity, savedInstanceState);

        // Setup the list view
        _listView = _findListView(view);

        // Must run before the subscription below. It sets the layout manager and creates
        // _infiniteScrollListener, whose observeScroll() is merged in; without it that call would
        // throw a NullPointerException.
        onListCreated(_listView);

        _listView.setAdapter(_adapter);

        // Observable.just emits once at subscription, so the first page is requested as soon as
        // the view exists. Later triggers come from scrolling and retry. Everything runs on the
        // main thread, where the adapter state is read.
        _loadRequestSubscription = Observable.just(new Object())
                .mergeWith(_infiniteScrollListener.observeScroll())
                .mergeWith(_adapter.observeRetry())
                .subscribeOn(RxSchedulers.mainThread())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new LoadNextPageAction());

        activity.bindRefresh(this);
    }

    @Override
    public void onSaveInstanceState(final BaseActivity activity, final Bundle outState) {
        super.onSaveInstanceState(activity, outState);

        // _adapter is null only if onCreate has not run.
        if (_adapter != null) {
            _adapter.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onDestroyView(final BaseActivity activity) {
        // Triggers and in-flight loads are stopped first, so no page result reaches the adapter
        // after its items are cleared below.
        activity.unbindRefresh(this);

        if (_loadRequestSubscription != null) {
            _loadRequestSubscription.dispose();
            _loadRequestSubscription = null;
        }

        if (_loadingSubscription != null) {
            _loadingSubscription.dispose();
            _loadingSubscription = null;
        }

        // onListDestroyed reads _listView, so it must run before the field is set to null.
        onListDestroyed(_listView);
        _listView.setAdapter(null);
        _listView = null;

        _adapter.onDestroyView(activity);
        _adapter.clear();
        // Together with clearing the adapter, this leaves the next onViewCreated to load again
        // from its initial trigger event.
        _pager.reset();

        if (_emptyView != null) {
            _adapter.unregisterAdapterDataObserver(_emptyViewHandler);
            _emptyView = null;
        }

        super.onDestroyView(activity);
    }

    @Override
    public void onDestroy() {
        _adapter.setListener(null);
        _adapter.onDestroy();

        super.onDestroy();
    }

    // ************************ Lifecycle end ************************

    public void onListCreated(final RecyclerView list) {
        final RecyclerView.LayoutManager layoutManager = _createLayoutManager(getActivity());

        // For grid layouts the loading and error rows span the full width, while other view types
        // take _getItemViewTypeSpanCount columns. E.g. with a span count of 3 and the default of
        // 1, items sit three to a row and the loading row fills all three.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int itemPosition) {
                    final int viewType = _adapter.getItemViewType(itemPosition);

                    if (viewType == R.layout.list_status_loading || viewType == R.layout.list_status_error) {
                        return ((GridLayoutManager)layoutManager).getSpanCount();
                    }

                    return _getItemViewTypeSpanCount(viewType);
                }
            });
        }

        _listView.setLayoutManager(layoutManager);

        // The layout manager must be a LinearLayoutManager (GridLayoutManager is one) or a
        // StaggeredGridLayoutManager, or the listener's constructor throws.
        _infiniteScrollListener = new InfiniteScrollListener(layoutManager);
        _listView.addOnScrollListener(_infiniteScrollListener);

        // Ensure no flickering on data set update
        _listView.setItemAnimator(new NoUpdateItemAnimator());
    }

    public void onListDestroyed(final RecyclerView list) {
        final RecyclerView.LayoutManager layoutManager = _listView.getLayoutManager();

        // Restores the default span lookup so the grid layout manager no longer holds the
        // anonymous lookup that refers to this presenter's adapter.
        if (layoutManager != null && layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
        }

        _listView.removeOnScrollListener(_infiniteScrollListener);
    }

    @Override
    public Observable refresh() {
        // A refresh is refused while a page or refresh load is running; the caller gets an
        // observable that completes at once without items.
        if (_adapter.isLoading()) {
            return Observable.empty();
        }

        _adapter.startRefreshing();

        // cache() lets both the adapter subscription below and whoever subscribes to the returned
        // observable share one pager request, rather than each starting its own.
        final Observable<List<T>> observable = _pager
                .refresh()
                .subscribeOn(RxSchedulers.io())
                .cache();

        _loadingSubscription = observable
                .observeOn(RxSchedulers.mainThread())
                .subscribeWith(new AdapterObserverWrapper(_adapter));

        // Returned so the side that triggered the refresh can follow its outcome;
        // onRefreshCompleted itself does nothing.
        return observable;
    }

    @Override
    public void onAdapterFinish() {
        finish();
    }

    @Override
    public void onRefreshCompleted() {
        // Nothing to do here
    }

    protected int _getItemViewTypeSpanCount(int viewType) {
        // Override this method to change the number of columns used
        // by a particular view type.
        return 1;
    }

    protected abstract RxAdapter<T, ? extends RecyclerView.ViewHolder> _createAdapter();
    protected abstract Pager<T> _createPager();
    protected abstract RecyclerView.LayoutManager _createLayoutManager(final Context context);

    /**
     * Re-checks emptiness on full changes, inserts and removals. Range-changed and moved events
     * are not overridden, since they leave the item count unchanged.
     */
    private class EmptyViewHandler extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            _update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            _update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            _update();
        }

        private void _update() {
            _emptyView.setVisibility(_adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Emits on every scroll callback while the viewport is within three items of the end, so one
     * approach can emit many times. LoadNextPageAction drops the repeats while a load is running.
     */
    class InfiniteScrollListener extends RecyclerView.OnScrollListener {

        private final LayoutManagerHelper _layoutManagerHelper;
        private final PublishSubject<Object> _scrollSubject = PublishSubject.create();

        public InfiniteScrollListener(final RecyclerView.LayoutManager layoutManager) {
            if (layoutManager instanceof LinearLayoutManager) {
                _layoutManagerHelper = new LinearLayoutManagerHelper((LinearLayoutManager) layoutManager);
            } else if (layoutManager instanceof StaggeredGridLayoutManager){
                _layoutManagerHelper = new StaggeredGridLayoutManagerHelper((StaggeredGridLayoutManager) layoutManager);
            } else {
                throw new IllegalArgumentException("Unsupported LayoutManager subclass");
            }
        }

        public Observable<Object> observeScroll() {
            return _scrollSubject;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            final int visibleItemCount = _layoutManagerHelper.getVisibleItemCount();
            final int totalItemCount = _layoutManagerHelper.getTotalItemCount();
            final int pastVisibleItems = _layoutManagerHelper.getPastVisibleItems();

            // With no items there is nothing to scroll through; the initial event in onViewCreated
            // starts the first load instead.
            if (totalItemCount == 0) {
                return;
            }

            // E.g. with 20 items in total and 5 on screen starting at position 12: 5 + 12 = 17 >=
            // 20 - 3, so an event fires. Starting at position 11 it would not.
            if ( (visibleItemCount + pastVisibleItems) >= (totalItemCount - 3)) {
                _scrollSubject.onNext(new Object());
            }
        }

        abstract class LayoutManagerHelper {
            private final RecyclerView.LayoutManager _layoutManager;

            public LayoutManagerHelper(final RecyclerView.LayoutManager layoutManager) {
                _layoutManager = layoutManager;
            }

            public int getVisibleItemCount() {
                return _layoutManager.getChildCount();
            }

            public int getTotalItemCount() {
                return _layoutManager.getItemCount();
            }

            public abstract int getPastVisibleItems();
        }

        class LinearLayoutManagerHelper extends LayoutManagerHelper {

            private final LinearLayoutManager _layoutManager;

            public LinearLayoutManagerHelper(final LinearLayoutManager layoutManager) {
                super(layoutManager);

                _layoutManager = layoutManager;
            }

            @Override
            public int getPastVisibleItems() {
                return _layoutManager.findFirstVisibleItemPosition();
            }
        }

        class StaggeredGridLayoutManagerHelper extends LayoutManagerHelper {

            private final StaggeredGridLayoutManager _layoutManager;

            public StaggeredGridLayoutManagerHelper(final StaggeredGridLayoutManager layoutManager) {
                super(layoutManager);

                _layoutManager = layoutManager;
            }

            @Override
            public int getPastVisibleItems() {
                // Passing null lets the layout manager allocate an array with one entry per span.
                // Only the first span's position is used, so uneven columns can shift the moment
                // the threshold is reached.
                final int[] firstVisibleItems = _layoutManager.findFirstVisibleItemPositions(null);

                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    return firstVisibleItems[0];
                }

                return 0;
            }
        }
    }

    /**
     * Subscribe to the list scroll/retry events in order to automatically load next pages when
     * we are approaching the end of the list.
     */
    private class LoadNextPageAction extends DefaultConsumer<Object> {

        @Override
        protected void _accept(final Object value) {
            if (_adapter.isLoading() || !_pager.hasNextPage()) {
                return;
            }

            // Marked as loading before subscribing, so a second trigger that arrives before this
            // page returns sees isLoading and is dropped.
            _adapter.startLoading();

            // Unlike refresh(), this load is neither cached nor returned; only the adapter
            // consumes its result.
            _loadingSubscription = _pager
                    .nextPage()
                    .subscribeOn(RxSchedulers.io())
                    .observeOn(RxSchedulers.mainThread())
                    .subscribeWith(new AdapterObserverWrapper(_adapter));
        }
    }

    /**
     * Passes DefaultObserver's callbacks on to the StatusAdapter's onNext, onComplete and onError,
     * so the adapter receives each page list and the end or failure of the load.
     */
    private class AdapterObserverWrapper extends DefaultObserver<List<T>> {

        private final StatusAdapter<T> _wrappedAdapter;

        AdapterObserverWrapper(final StatusAdapter<T> wrappedAdapter) {
            this._wrappedAdapter = wrappedAdapter;
        }

        @Override
        protected void _onNext(final List<T> value) {
            _wrappedAdapter.onNext(value);
        }

        @Override
        protected void _onCompleted() {
            _wrappedAdapter.onComplete();
        }

        @Override
        protected void _onError(final Throwable e) {
            _wrappedAdapter.onError(e);
        }
    }



}
