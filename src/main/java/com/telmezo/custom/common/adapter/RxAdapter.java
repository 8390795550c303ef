package com.telmezo.custom.common.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.telmezo.custom.BaseActivity;

import java.util.List;

/**
 * RecyclerView adapter fed with pages of items (onNext appends a page) and driven by its
 * presenter's lifecycle. Overrides of the lifecycle hooks call super.
 */
public abstract class RxAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface AdapterListener {
        void onAdapterFinish();
    }

    private BaseActivity _activity;
    private AdapterListener _listener;

    public void setListener(AdapterListener listener) {
        _listener = listener;
    }

    public BaseActivity getActivity() {
        return _activity;
    }

    /**
     * Asks the hosting presenter to finish its screen.
     */
    public void finish() {
        if (_listener != null) {
            _listener.onAdapterFinish();
        }
    }

    public void onCreate(BaseActivity activity) {
        _activity = activity;
    }

    public void onViewCreated(BaseActivity activity, Bundle savedInstanceState) {}

    public void onSaveInstanceState(BaseActivity activity, Bundle outState) {}

    public void onDestroyView(BaseActivity activity) {}

    public void onDestroy() {}

    /**
     * Appends a page of items.
     */
    public abstract void onNext(List<T> items);

    /**
     * Removes every item.
     */
    public abstract void clear();
}
