/*
 * Drives the Facebook login screen through three states set by _show: connecting, retry after a
 * failure, and sign-up with the terms box. onViewCreated starts the SDK login on first creation,
 * and the SDK answers through onActivityResult into HandleFacebookLogin. Its token goes to
 * UserManager without sign-up. A Facebook-channel failure on the auth-status bus with HTTP 404
 * keeps that token in _signupToken, and the button then signs up with it once the terms validate.
 * Any other failure shows its message, and the button restarts login.
 */
package com.telmezo.custom.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.http.HttpError;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import io.reactivex.disposables.Disposable;

/**
 * Facebook login through the SDK's LoginManager; its token signs in through UserManager. A
 * Facebook profile with no account yet may sign up once the terms are accepted.
 */
public class AuthFacebookPresenter extends Presenter
{
	@Inject EventBus	_bus;
	@Inject UserManager	_userManager;

	/**
	 * Login is rejected unless the granted token holds every one of these; the optional ones are
	 * only requested.
	 */
	private final List<String>	_requiredPermissions;
	private final List<String>	_optionalPermissions;
	private CallbackManager		_callbackManager;
	private Disposable			_subscription;
	private TextView			_message;
	private TermsCheckBox		_terms;
	private Button				_action;
	/**
	 * The token last sent, and the one that may sign up (no account uses it yet)
	 */
	private String				_token;
	private String				_signupToken;


	public AuthFacebookPresenter(List<String> requiredPermissions, List<String> optionalPermissions)
	{
		_requiredPermissions = requiredPermissions;
		_optionalPermissions = optionalPermissions;
	}


	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		// Injection must come before the subscription below, which reads _bus.
		Application.injector().inject(this);

		// The SDK's own init provider is not in this manifest
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(activity.getApplicationContext());
		}

		// Created before any view exists so onActivityResult can forward to it; onDestroy
		// unregisters it from the shared LoginManager.
		_callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(_callbackManager, new HandleFacebookLogin());

		_subscription = _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
			.observeOn(RxSchedulers.mainThread())
			.subscribe(new HandleAuthStateChange());
	}


	@Override
	public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState)
	{
		super.onViewCreated(activity, view, savedInstanceState);

		_message = (TextView) view.findViewById(R.id.auth_facebook_message);
		_terms = (TermsCheckBox) view.findViewById(R.id.auth_facebook_terms);
		_action = (Button) view.findViewById(R.id.auth_facebook_action);
		_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A null sign-up token means the last failure was not a missing account, so the
				// button restarts login. Otherwise it signs up with the kept token, but only after
				// the terms check passes.
				if (_signupToken == null) {
					_login();
				} else if (_terms.validate()) {
					_authenticate(_signupToken, true);
				}
			}
		});

		// Only on first creation; after a restore, login is not restarted automatically.
		if (savedInstanceState == null) {
			_login();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The SDK ignores request codes that are not its own
		_callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onDestroy()
	{
		LoginManager.getInstance().unregisterCallback(_callbackManager);
		_subscription.dispose();
		super.onDestroy();
	}


	private void _login()
	{
		// Cleared first so the button returns to the retry path until a new 404 arrives.
		_signupToken = null;
		_show(getResources().getString(R.string.auth_facebook_connecting), false);
		_action.setVisibility(View.GONE);

		// Required and optional permissions go in one request; copying keeps the constructor's
		// lists unchanged.
		List<String> permissions = new ArrayList<>(_requiredPermissions);
		permissions.addAll(_optionalPermissions);
		LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
	}


	private void _authenticate(String token, boolean allowSignup)
	{
		// Remembered so a later 404 failure knows which token may sign up.
		_token = token;
		((AuthActivity) getActivity()).startLoading();
		_userManager.authenticateWithFacebook(token, allowSignup);
	}


	/**
	 * Shows the message and the action: sign up (with the terms) or try again.
	 */
	private void _show(String message, boolean signup)
	{
		_message.setText(message);
		_terms.setVisibility(signup ? View.VISIBLE : View.GONE);
		_action.setText(signup ? R.string.auth_signup_submit : R.string.auth_facebook_retry);
		_action.setVisibility(View.VISIBLE);
	}


	private class HandleFacebookLogin implements FacebookCallback<LoginResult>
	{
		@Override
		public void onSuccess(LoginResult result)
		{
			// If any required permission is missing, a message and the retry button are shown and
			// no token is sent.
			if (!result.getAccessToken().getPermissions().containsAll(_requiredPermissions)) {
				_show(getResources().getString(R.string.auth_facebook_permissions), false);
				return;
			}

			_authenticate(result.getAccessToken().getToken(), false);
		}

		@Override
		public void onCancel()
		{
			_show(getResources().getString(R.string.auth_facebook_cancelled), false);
		}

		@Override
		public void onError(FacebookException error)
		{
			_show(error.getMessage(), false);
		}
	}


	private class HandleAuthStateChange extends DefaultConsumer<AuthStateChangeEvent>
	{
		@Override
		protected void _accept(AuthStateChangeEvent event)
		{
			// Only Facebook-channel failures are handled; successes and failures on other channels
			// are ignored here.
			if (event.getState() != AuthStateChangeEvent.State.AUTH_FAILURE || event.getChannel() != AuthStateChangeEvent.Channel.FACEBOOK) {
				return;
			}

			((AuthActivity) getActivity()).stopLoading();

			// 404: no account uses this Facebook profile yet
			boolean noAccount = event.getError() instanceof HttpError && ((HttpError) event.getError()).getCode() == 404;
			// For example, an HttpError with code 404 keeps _token for sign-up and shows the
			// terms. A non-HTTP error clears the sign-up token and shows the connection message.
			_signupToken = noAccount ? _token : null;
			_show(noAccount ? getResources().getString(R.string.auth_facebook_no_account) : AuthFormPresenter.errorMessage(getResources(), event.getError()), noAccount);
		}
	}
}
