/*
 * Hosts the sign-in flow: it shows AuthWallFragment in auth_frame on first creation and lets
 * fragments push further steps onto a back stack. It closes as soon as a user is logged in, either
 * found on resume or announced by an AUTH_SUCCESS event on the bus. The result starts as 3 and
 * becomes 2 on login. A loading flag, saved across recreation, toggles the progress bar and blocks
 * back navigation while set.
 */
package com.telmezo.custom.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import javax.inject.Inject;

import io.reactivex.disposables.Disposable;

public class AuthActivity extends BaseActivity 
{
	/**
	 * Setup dependencies
	 */
	@Inject EventBus      _bus;
	@Inject UserManager	  _userManager;

	/**
	 * Views references
	 */
	@BindView(R.id.auth_toolbar) Toolbar		_toolbar;
	@BindView(R.id.auth_progress) ProgressBar	_progress;
	
	/**
	 * State
	 */
	private boolean		_loading;

	/**
	 * Subscriptions
	 */
	private Disposable  _subscription;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Application.injector().inject(this);
		setContentView(R.layout.activity_auth);
		
		// Bind views
		ButterKnife.bind(this);
		
		// Prepare the toolbar
		_prepareToolbar();
		
		// Prepare UI theme
		_updateTheme();
		
		// Show the auth wall if no fragment is shown yet
		if (_getCurrentFragment() == null) {
			// On recreation the fragment manager restores the previous fragment, so the wall is
			// added only when the frame is empty. It is not put on the back stack, so back from it
			// leaves the activity.
			AuthWallFragment fragment = new AuthWallFragment();
	
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().replace(R.id.auth_frame, fragment).commit();
			// Runs the transaction now so the fragment exists before the rest of onCreate.
			fm.executePendingTransactions();
		}
		
		// Subscribe to auth state changes
		_subscription = _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
			.observeOn(RxSchedulers.mainThread())
			.subscribe(new HandleAuthStateChange());

		// Only restored state carries the flag; a fresh start keeps _loading false and the
		// progress bar as laid out.
		if (savedInstanceState != null) {
			_loading = savedInstanceState.getBoolean("is_loading");
			
			_updateLoadingUIState();
		}
		
		// Default result: not logged
		setResult(3, getIntent());
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Checked on every resume, including the first, so an already logged user is sent back at
		// once.
		if (_userManager.isUserLogged()) {
			setResult(2, getIntent());
			finish();
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("is_loading", _loading);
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
	

	public void showFragment(BaseFragment fragment)
	{
		// commitAllowingStateLoss lets a step be shown even after state was saved, at the cost of
		// losing it on recreation. addToBackStack makes back return to the previous step with the
		// reverse slide animations.
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
			.replace(R.id.auth_frame, fragment)
			.addToBackStack(null)
			.commitAllowingStateLoss();
		
		getSupportFragmentManager().executePendingTransactions();
	}

	
	@Override
	public void onBackPressed()
	{
		// Prevent going back while loading
		if (_loading) {
			// Back is swallowed while loading, including the toolbar up button, which routes here.
			return;
		}

		hideKeyboard();
		super.onBackPressed();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle home/up navigation
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		// Forward the result to the current fragment
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.auth_frame);
		// The activity result is passed on by hand to whichever fragment currently fills the
		// frame.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	protected void startLoading()
	{
		_loading = true;
		_updateLoadingUIState();
	}


	protected void stopLoading()
	{
		_loading = false;
		_updateLoadingUIState();
	}


	private Fragment _getCurrentFragment()
	{
		return getSupportFragmentManager().findFragmentById(R.id.auth_frame);
	}


	private void _updateLoadingUIState()
	{
		// Single point that maps _loading to progress visibility; startLoading, stopLoading and
		// state restore all go through it.
		_progress.setVisibility(_loading ? View.VISIBLE : View.GONE);
	}


	private void _prepareToolbar()
	{
		setSupportActionBar(_toolbar);
		// The up arrow is shown on every step, including the wall, and is handled as back.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
	}
	
	
	private void _updateTheme()
	{
		// The toolbar and progress bar are tinted with the current application's colors.
		final UserApplication app = _dataManager.getApplication();
		
		ViewUtil.applyColor(this, app, _toolbar);
		ViewUtil.applyColor(this, app, _progress);
	}

	
	private class HandleAuthStateChange extends DefaultConsumer<AuthStateChangeEvent> 
	{
		@Override
		protected void _accept(AuthStateChangeEvent value)
		{
			// Other auth states are ignored here.
			if (value.getState() != AuthStateChangeEvent.State.AUTH_SUCCESS) {
				return;
			}
			
			// Report the successful login to the caller
			setResult(2, getIntent());
			
			finish();
		}
	}
}
