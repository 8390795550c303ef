package com.telmezo.custom.common.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

/**
 * Wraps the real adapter and appends one status row after its items: the loading row while a
 * page loads, the error row (with R.id.list_status_retry) after a failed load. The status rows'
 * view type is their layout id.
 */
public class StatusAdapter<T> extends RxAdapter<T, RecyclerView.ViewHolder> implements RxAdapter.AdapterListener {

    private final DataManager _dataManager;
    private final RxAdapter<T, ? extends RecyclerView.ViewHolder> _original;
    private final int _loadingLayout;
    private final int _errorLayout;
    private final PublishSubject<Object> _retrySubject = PublishSubject.create();
    private final RecyclerView.AdapterDataObserver _originalObserver = new OriginalObserver();

    // The layout of the status row shown, 0 for none
    private int _statusLayout;
    private boolean _loading;
    private boolean _refreshing;
    // Counts the loads started, so that a load's late end leaves a newer one running
    private int _loads;

    public StatusAdapter(DataManager dataManager, RxAdapter<T, ? extends RecyclerView.ViewHolder> original, int loadingLayout, int errorLayout) {
        _dataManager = dataManager;
        _original = original;
        _loadingLayout = loadingLayout;
        _errorLayout = errorLayout;

        setHasStableIds(original.hasStableIds());
        _original.setListener(this);
        _original.registerAdapterDataObserver(_originalObserver);
    }

    public RxAdapter<T, ?> getOriginalAdapter() {
        return _original;
    }

    /**
     * Emits when the user taps retry on the error row.
     */
    public Observable<Object> observeRetry() {
        return _retrySubject;
    }

    // Lifecycle, forwarded to the wrapped adapter

    @Override
    public void onCreate(BaseActivity activity) {
        super.onCreate(activity);
        _original.onCreate(activity);
    }

    @Override
    public void onViewCreated(BaseActivity activity, Bundle savedInstanceState) {
        super.onViewCreated(activity, savedInstanceState);
        _original.onViewCreated(activity, savedInstanceState);
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        _original.onDestroyView(activity);
        super.onDestroyView(activity);
    }

    @Override
    public void onDestroy() {
        _original.onDestroy();
        _original.setListener(null);
        _original.unregisterAdapterDataObserver(_originalObserver);
        super.onDestroy();
    }

    @Override
    public void onAdapterFinish() {
        finish();
    }

    // Loading state

    /**
     * True from startLoading() or startRefreshing() until onComplete() or onError().
     */
    public boolean isLoading() {
        return _loading;
    }

    /**
     * A page load starts: the loading row replaces any error row.
     */
    public void startLoading() {
        _loads++;
        _loading = true;
        _setStatus(_loadingLayout);
    }

    /**
     * A refresh starts: the next page received replaces the items (the host shows its own spinner).
     */
    public void startRefreshing() {
        _loads++;
        _loading = true;
        _refreshing = true;
        _setStatus(0);
    }

    /**
     * True when there are no items and no status row.
     */
    public boolean isEmpty() {
        return _original.getItemCount() == 0 && _statusLayout == 0;
    }

    @Override
    public void onNext(List<T> items) {
        if (_refreshing) {
            _refreshing = false;
            _original.clear();
        }

        // The page would go in above the status row, and the list keeps the first row it shows in
        // view: while the row is alone, the list would open scrolled to the page's end. The row
        // leaves first and comes back after the page.
        int status = _statusLayout;
        _setStatus(0);
        _original.onNext(items);
        _setStatus(status);
    }

    public void onComplete() {
        if (_refreshing) {
            // A refresh without any page still empties the list
            _refreshing = false;
            _original.clear();
        }

        _setStatus(0);
        _endLoading();
    }

    public void onError(Throwable error) {
        _refreshing = false;
        _setStatus(_errorLayout);
        _endLoading();
    }

    /**
     * The load ends once the main thread has run what was queued meanwhile: the list's requests for
     * a next page made while it loaded (laying out the lone loading row makes one) reach
     * ListPresenter only then, and it skips them while loading, as it should.
     */
    private void _endLoading() {
        final int load = _loads;
        RxSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (load == _loads) {
                    _loading = false;
                }
            }
        });
    }

    @Override
    public void clear() {
        _loading = false;
        _refreshing = false;
        _setStatus(0);
        _original.clear();
    }

    private void _setStatus(int layout) {
        if (layout == _statusLayout) {
            return;
        }

        int position = _original.getItemCount();

        if (_statusLayout != 0) {
            _statusLayout = 0;
            notifyItemRemoved(position);
        }

        if (layout != 0) {
            _statusLayout = layout;
            notifyItemInserted(position);
        }
    }

    // Adapter

    @Override
    public int getItemCount() {
        return _original.getItemCount() + (_statusLayout != 0 ? 1 : 0);
    }

    private boolean _isStatusRow(int position) {
        return position >= _original.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return _isStatusRow(position) ? _statusLayout : _original.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return _isStatusRow(position) ? Long.MIN_VALUE + _statusLayout : _original.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != _loadingLayout && viewType != _errorLayout) {
            return _original.onCreateViewHolder(parent, viewType);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        View retry = view.findViewById(R.id.list_status_retry);
        View progress = view.findViewById(R.id.list_status_progress);

        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _retrySubject.onNext(v);
                }
            });
        }

        if (progress instanceof ProgressBar) {
            ViewUtil.applyColor(parent.getContext(), _dataManager.getApplication(), (ProgressBar) progress);
        }

        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!_isStatusRow(position)) {
            ((RecyclerView.Adapter) _original).onBindViewHolder(holder, position);
        }
    }

    /**
     * Re-dispatches the wrapped adapter's notifications (its rows keep their positions here).
     */
    private class OriginalObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    }
}
