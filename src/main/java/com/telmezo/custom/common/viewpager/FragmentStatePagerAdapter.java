/*
 * Keeps a ViewPager's pages as fragments in two maps keyed by page id: live fragments in
 * _fragments, and the saved state of pages that went out of range in _states. instantiateItem
 * either returns a live fragment or creates one, restores any saved state for its id and queues
 * its add. destroyItem saves the fragment's state under its id and queues its removal.
 * finishUpdate commits the queued adds and removes together. setPrimaryItem moves the menu and
 * visible hint to the current page, and saveState/restoreState carry both maps across a restart in
 * one Bundle.
 */
package com.telmezo.custom.common.viewpager;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Like the support FragmentStatePagerAdapter, but pages are keyed by getItemId() instead of their
 * position: after notifyDataSetChanged() a page whose id is still present keeps its fragment (and
 * gets reuseFragment()), and a removed page's saved state goes with its id.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    /**
     * Bundle keys: the array of ids that have a saved state, then one entry per id, "s" + id for a
     * SavedState and "f" + id for a fragment reference, so id 12 uses "s12" and "f12".
     */
    private static final String STATE_IDS = "ids";
    private static final String STATE_PREFIX_STATE = "s";
    private static final String STATE_PREFIX_FRAGMENT = "f";

    private final FragmentManager _fragmentManager;
    /**
     * instantiateItem moves an id from _states to _fragments, and destroyItem moves it back with a
     * fresh saved state.
     */
    private final Map<Long, Fragment> _fragments = new HashMap<>();
    private final Map<Long, Fragment.SavedState> _states = new HashMap<>();
    /**
     * Opened on demand by _transaction() during one update pass and collects every add and remove
     * of that pass; finishUpdate commits it and sets it back to null.
     */
    private FragmentTransaction _transaction;
    /**
     * The page that currently has its menu and user-visible hint on; set back to null when that
     * fragment is destroyed.
     */
    private Fragment _primaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        _fragmentManager = fm;
    }

    public abstract Fragment createFragment(int position);

    /**
     * Called when the fragment of an unchanged id serves the given position again.
     */
    public void reuseFragment(int position, Fragment fragment) {}

    /**
     * Stable id of the page at position; the position itself by default.
     */
    public long getItemId(int position) {
        // With this default, getItemPosition finds every live fragment still below getCount() at
        // its old index, so a page whose content moved keeps its old fragment; subclasses whose
        // pages move or disappear return a real id.
        return position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its view id, so an id-less container is rejected
        // at the start of each update instead of failing in the commit.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Example: ids were [10, 20, 30] and page 20 was removed; position 1 now maps to id 30,
        // and its live fragment is returned instead of a new one.
        long id = getItemId(position);
        Fragment fragment = _fragments.get(id);

        if (fragment != null) {
            // The subclass rebinds the kept fragment to its new position.
            reuseFragment(position, fragment);
            return fragment;
        }

        fragment = createFragment(position);

        // Removing the state consumes it: the new fragment restores it once, and it is not also
        // written by saveState while the fragment lives.
        Fragment.SavedState state = _states.remove(id);

        if (state != null) {
            fragment.setInitialSavedState(state);
        }

        // A new page starts without menu or visible hint; setPrimaryItem turns both on only for
        // the page being shown.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        _fragments.put(id, fragment);
        // Only queued; the fragment is attached when finishUpdate commits.
        _transaction().add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Identity lookup; null when the fragment is no longer tracked, in which case no state is
        // kept but the fragment is still removed.
        Long id = _idOf(fragment);

        if (id != null) {
            _fragments.remove(id);

            // FragmentManager can only save the state of a fragment it currently holds.
            if (fragment.isAdded()) {
                _states.put(id, _fragmentManager.saveFragmentInstanceState(fragment));
            }
        }

        _transaction().remove(fragment);

        // Clearing it means setPrimaryItem will not touch the removed fragment, and a page
        // recreated later gets its menu and hint switched on again.
        if (fragment == _primaryItem) {
            _primaryItem = null;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Called by the ViewPager for each live page after notifyDataSetChanged(); it looks up the
        // id of this fragment, then scans the current ids for it.
        Long id = _idOf((Fragment) object);

        if (id != null) {
            for (int position = 0; position < getCount(); position++) {
                // The boxed id unboxes to long here, so ids are compared by value.
                if (getItemId(position) == id) {
                    reuseFragment(position, (Fragment) object);
                    return position;
                }
            }
        }

        // The id is gone or the fragment is untracked: the ViewPager then destroys the page, and
        // destroyItem files its state under the old id.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        // The ViewPager calls this on every layout pass, so the flags change only when the current
        // page really changes; the object may be null when there is no current page.
        if (fragment != _primaryItem) {
            if (_primaryItem != null) {
                _primaryItem.setMenuVisibility(false);
                _primaryItem.setUserVisibleHint(false);
            }

            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }

            _primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (_transaction != null) {
            // Committing now makes the fragments' views exist before isViewFromObject matches
            // them, and allowing state loss keeps an update after the activity has saved its state
            // from throwing.
            _transaction.commitNowAllowingStateLoss();
            _transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Example: _states {3: A, 7: B} gives ids [3, 7] in HashMap order, with A under "s3" and B
        // under "s7".
        long[] ids = new long[_states.size()];
        int i = 0;

        for (Map.Entry<Long, Fragment.SavedState> entry : _states.entrySet()) {
            ids[i++] = entry.getKey();
            state.putParcelable(STATE_PREFIX_STATE + entry.getKey(), entry.getValue());
        }

        state.putLongArray(STATE_IDS, ids);

        // Live fragments are stored as FragmentManager references under "f" + id; fragments not
        // yet added are skipped because their add is still queued.
        for (Map.Entry<Long, Fragment> entry : _fragments.entrySet()) {
            if (entry.getValue().isAdded()) {
                _fragmentManager.putFragment(state, STATE_PREFIX_FRAGMENT + entry.getKey(), entry.getValue());
            }
        }

        return state;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
        if (parcelable == null) {
            return;
        }

        Bundle state = (Bundle) parcelable;
        // The SavedState parcelables need the caller's class loader to unparcel.
        state.setClassLoader(loader);
        // The restored bundle replaces everything tracked so far.
        _states.clear();
        _fragments.clear();

        long[] ids = state.getLongArray(STATE_IDS);

        if (ids != null) {
            for (long id : ids) {
                Fragment.SavedState saved = state.getParcelable(STATE_PREFIX_STATE + id);

                if (saved != null) {
                    _states.put(id, saved);
                }
            }
        }

        // Fragments are found by key prefix and their id is parsed from the rest of the key, so
        // "f12" gives 12; the "ids" and "s" keys never start with "f".
        for (String key : state.keySet()) {
            if (key.startsWith(STATE_PREFIX_FRAGMENT)) {
                Fragment fragment = _fragmentManager.getFragment(state, key);

                if (fragment != null) {
                    // Menus stay hidden until setPrimaryItem picks the current page again.
                    fragment.setMenuVisibility(false);
                    _fragments.put(Long.parseLong(key.substring(STATE_PREFIX_FRAGMENT.length())), fragment);
                }
            }
        }
    }

    /**
     * One transaction per update pass, created by the first add or remove.
     */
    private FragmentTransaction _transaction() {
        if (_transaction == null) {
            _transaction = _fragmentManager.beginTransaction();
        }

        return _transaction;
    }

    /**
     * Linear identity search over the live fragments; the maps are keyed by id, not by fragment.
     */
    private Long _idOf(Fragment fragment) {
        for (Map.Entry<Long, Fragment> entry : _fragments.entrySet()) {
            if (entry.getValue() == fragment) {
                return entry.getKey();
            }
        }

        return null;
    }
}
