/*
 * Splash screen that waits for the DataManager to become usable. It reads the current state on
 * creation and again on every state change event from the bus. It then either routes to the main
 * or expired screen and closes, or toggles between a progress view and a tappable error view that
 * retries initialization.
 */
package com.telmezo.custom;

import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.DataManagerStateChangeEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import javax.inject.Inject;

import io.reactivex.disposables.Disposable;

public class LoadingActivity extends BaseActivity 
{
	/**
	 * View references
	 */
	@BindView(com.telmezo.custom.prod.app_52443.R.id.loading_progress)	View	_loading;
	@BindView(com.telmezo.custom.prod.app_52443.R.id.loading_error)	View	_errorView;
	
	/**
	 * Dependencies
	 */
	@Inject EventBus	_bus;
	@Inject DataManager _dataManager;

	/**
	 * Subscriptions
	 */
	private Disposable  _subscription;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(com.telmezo.custom.prod.app_52443.R.layout.activity_loading);
		
		Application.injector().inject(this);
		
		// Views must be bound before _updateState touches _loading and _errorView.
		ButterKnife.bind(this);
		
		// Catch up also the latest state
		_updateState();

		// Subscribe to events
		_subscription = _bus.queue(AppEventQueues.DATAMANAGER_STATE_CHANGE)
			.observeOn(RxSchedulers.mainThread())
			.subscribe(new HandleDataManagerStateChange());
	}
	
	@Override
	protected void onDestroy()
	{
		if (_subscription != null) {
			_subscription.dispose();
			_subscription = null;
		}
		
		super.onDestroy();
	}
	
	
	@OnClick(com.telmezo.custom.prod.app_52443.R.id.loading_error)
	void onRetryClick(View view)
	{
		// Restarts initialization; this screen then updates only through state change events from
		// the bus.
		_dataManager.init();
	}
	
	
	private void _updateState()
	{
		// UNINITIALIZED and INITIALIZING share the loading view; any state not listed leaves the
		// views unchanged.
		switch (_dataManager.getState()) {
			case READY:
				NavigationHelper.openMain(this);
				finish();
				break;
			
			case EXPIRED:
				NavigationHelper.openExpired(this);
				finish();
				break;
			
			case UNINITIALIZED:
			case INITIALIZING:
				_loading.setVisibility(View.VISIBLE);
				_errorView.setVisibility(View.GONE);
				break;
			
			case ERROR:
				_loading.setVisibility(View.GONE);
				_errorView.setVisibility(View.VISIBLE);
				break;
		}
	}

	
	private class HandleDataManagerStateChange extends DefaultConsumer<DataManagerStateChangeEvent> 
	{
		@Override
		protected void _accept(DataManagerStateChangeEvent event)
		{
			// Runs on the main thread because of observeOn, so touching views here is allowed.
			_updateState();
		}
	}
}
