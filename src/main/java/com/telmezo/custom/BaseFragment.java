/*
 * Base fragment that forwards Android lifecycle, menu, activity-result and visibility callbacks to
 * an optional Presenter and an optional analytics screen tracker. It also wires a swipe-to-refresh
 * layout to the host BaseActivity. Subclasses opt in by overriding onCreatePresenter and
 * _getAnalyticsScreenName. Both return null here, so every forwarding call is guarded by a null
 * check. The presenter and tracker are created in onCreate, the refresh layout is bound in
 * onViewCreated and unbound in onDestroyView, and the presenter is released in onDestroy.
 */
package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.telmezo.custom.analytics.AnalyticsScreenTracker;
import com.telmezo.custom.analytics.GoogleAnalyticsManager;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.common.Refreshable;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.models.User;

import javax.inject.Inject;

import io.reactivex.Observable;

public class BaseFragment extends Fragment implements Presenter.PresenterListener, Refreshable
{
	/**
	 * Presenter
	 */
	private Presenter            	_presenter;
	
	/**
	 * Event bus
	 */
	@Inject protected EventBus   	_bus;
	
	/**
	 * Google analytics
	 */
	@Inject GoogleAnalyticsManager	_analyticsManager;
	
	/**
	 * Refresh layout
	 */
	private SwipeRefreshLayout		_swipeToRefesh;
	
	/**
	 * Analytics screen tracker
	 */
	private AnalyticsScreenTracker	_tracker;
	
	/**
	 * Casts the host activity, so the fragment must be attached to a BaseActivity or a
	 * ClassCastException is thrown; while detached, getActivity() is null and so is the result.
	 */
	public BaseActivity getBaseActivity()
	{
		return (BaseActivity) getActivity();
	}

	/**
	 * Create the fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Inject the dependencies
		Application.injector().inject(this);
		
		// Prepare the screen analytics tracker, if any
		if (_getAnalyticsScreenName() != null) {
			// The tracker exists only when a subclass supplies a screen name. It is seeded with
			// the current visible hint, which setUserVisibleHint keeps updated afterwards.
			_tracker = new AnalyticsScreenTracker(_analyticsManager, _getAnalyticsScreenName(), getUserVisibleHint());
		}

		// Setup a presenter (if any)
		_presenter = onCreatePresenter();
		if (_presenter != null)
		{
			// Hint, listener and onCreate run in this order, so calls the presenter makes during
			// its own onCreate already reach this fragment as listener.
			_presenter.setUserVisibleHint(getUserVisibleHint());
			_presenter.setListener(this);
			_presenter.onCreate(getBaseActivity(), savedInstanceState);
		}
		
		// Menu callbacks are always requested so the presenter can add items, even though this
		// class inflates none itself.
		setHasOptionsMenu(true);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Prepare refresh support, if any
		_swipeToRefesh = view.findViewById(com.telmezo.custom.prod.app_52443.R.id.refresh);
		// Refresh support is optional: only layouts containing the refresh id get the activity's
		// shared refresh listener and register this fragment as its Refreshable target.
		if (_swipeToRefesh != null) {
			_swipeToRefesh.setOnRefreshListener(getBaseActivity().getRefreshlistener());
			getBaseActivity().bindRefresh(this);
		}
		
		if (_presenter != null) {
			_presenter.onViewCreated(getBaseActivity(), view, savedInstanceState);
		}
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (_presenter != null) {
			_presenter.onStart();
		}
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (_presenter != null) {
			_presenter.onResume();
		}
		
		if (_tracker != null) {
			_tracker.onResume();
		}
	}
	
	
	@Override
	public void onPause()
	{
		// Tracker and presenter are paused before super.onPause, the reverse of the onResume
		// order.
		if (_tracker != null) {
			_tracker.onPause();
		}
		
		if (_presenter != null) {
			_presenter.onPause();
		}
		
		super.onPause();
	}
	
	
	@Override
	public void onStop()
	{
		if (_presenter != null) {
			_presenter.onStop();
		}
		
		super.onStop();
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// This can be called before onCreate, while _presenter and _tracker are still null;
		// onCreate then picks up the hint through getUserVisibleHint.
		super.setUserVisibleHint(isVisibleToUser);
		
		if (_presenter != null) {
			_presenter.setUserVisibleHint(isVisibleToUser);
		}
		
		if (_tracker != null) {
			_tracker.setUserVisibleHint(isVisibleToUser);
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (_presenter != null) {
			_presenter.onSaveInstanceState(getBaseActivity(), outState);
		}
	}

	
	@Override
	public void onDestroyView()
	{
		// Unbind the refresh layout
		if (_swipeToRefesh != null) {
			// Undoes the onViewCreated binding: the activity drops this fragment and the layout
			// stops calling the activity's listener once the view is gone.
			getBaseActivity().unbindRefresh(this);
			_swipeToRefesh.setOnRefreshListener(null);
		}
		
		if (_presenter != null) {
			_presenter.onDestroyView(getBaseActivity());
		}

		super.onDestroyView();
	}
	
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy(); 

		_tracker = null;
		
		if (_presenter != null) {
			// After onDestroy the presenter no longer holds this fragment as its listener, and the
			// fragment drops its reference.
			_presenter.onDestroy();
			_presenter.setListener(null);
			_presenter = null;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (_presenter != null) {
			_presenter.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	@Override
	public void onPresenterFinish()
	{
		// Ends the whole host activity, not just this fragment.
		getActivity().finish();
	}
	
	
	public void updateUI()
	{
		if (_presenter != null) {
			_presenter.updateUI();
		}
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		if (_presenter != null) {
			_presenter.onCreateOptionsMenu(menu);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (_presenter != null) {
			// A presenter that handles the item returns true, which skips the default handling.
			if (_presenter.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Refreshable implementation: override if the class is refreshable
	 */
	@Override
	public Observable refresh()
	{
		// Completes at once with no items, so a fragment that does not override this has nothing
		// to refresh.
		return Observable.empty();
	}
	
	
	@Override
	public void onRefreshCompleted()
	{
		if (_swipeToRefesh != null) {
			// Stops the spinner; does nothing when the layout had no refresh view.
			_swipeToRefesh.setRefreshing(false);
		}
	}
	
	
	protected void onEnsureLoginResult(int requestCode, Bundle extras, boolean succeed, User user)
	{
		if (_presenter != null) {
			_presenter.onEnsureLoginResult(requestCode, extras, succeed, user);
		}
	}
	
	
	/**
	 * Returning non-null enables screen tracking in onCreate; null here disables it.
	 */
	protected String _getAnalyticsScreenName()
	{
		return null;
	}
	
	
	/**
	 * Called once from onCreate; the default null means no presenter, so all forwarding is
	 * skipped.
	 */
	protected Presenter onCreatePresenter()
	{
		return null;
	}
}
