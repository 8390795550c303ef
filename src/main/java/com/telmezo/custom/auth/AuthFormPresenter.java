/*
 * Finds each FormField in the inflated layout by walking the view tree, tints any terms check box,
 * and wires the submit button. A submit validates all fields, starts AuthActivity's loading state
 * and hands the entered texts to UserManager, for credentials or sign-up. The outcome comes back
 * on the auth-status bus. Only a failure on this form's own channel is handled here: it stops the
 * loading and shows the error text.
 */
package com.telmezo.custom.auth;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.form.EditText;
import com.telmezo.custom.form.FormField;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.ViewUtil;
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
 * Email login, or sign-up: every form field of the layout must validate, then UserManager signs
 * in. A success closes AuthActivity; a failure of this channel stops the progress and shows why.
 */
public class AuthFormPresenter extends Presenter
{
	@Inject EventBus	_bus;
	@Inject UserManager	_userManager;

	private final boolean			_signup;
	private final List<FormField>	_fields = new ArrayList<>();
	private View					_view;
	private TextView				_error;
	private Disposable				_subscription;


	public AuthFormPresenter(boolean signup)
	{
		_signup = signup;
	}


	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		Application.injector().inject(this);

		_subscription = _bus.queue(EventQueues.AUTH_STATUS_CHANGE)
			.observeOn(RxSchedulers.mainThread())
			.subscribe(new HandleAuthStateChange());
	}


	@Override
	public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState)
	{
		super.onViewCreated(activity, view, savedInstanceState);

		_view = view;
		_error = (TextView) view.findViewById(R.id.auth_form_error);
		// Cleared before collecting so a recreated view does not keep the old view's fields.
		_fields.clear();
		_collectFields(view);

		view.findViewById(R.id.auth_form_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_submit();
			}
		});
	}


	@Override
	public void onDestroy()
	{
		// Disposed here so the presenter stops receiving auth events once it is destroyed.
		_subscription.dispose();
		super.onDestroy();
	}


	/**
	 * The stand-in's (or API's) own text for an answer ("Wrong email or password"), else a
	 * connection problem.
	 */
	static String errorMessage(Resources resources, Throwable error)
	{
		return error instanceof HttpError ? error.getMessage() : resources.getString(R.string.auth_error_network);
	}


	private void _collectFields(View view)
	{
		// A FormField is not searched further even if it is a ViewGroup. Other groups are walked
		// depth-first, so fields keep their layout order.
		if (view instanceof FormField) {
			_fields.add((FormField) view);

			if (view instanceof TermsCheckBox) {
				ViewUtil.applyColor(getActivity(), getActivity()._dataManager.getApplication(), (TermsCheckBox) view);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				_collectFields(((ViewGroup) view).getChildAt(i));
			}
		}
	}


	private void _submit()
	{
		// Every field validates (no short cut), so each shows its own error
		boolean valid = true;
		for (FormField field : _fields) {
			valid &= field.validate();
		}

		if (!valid) {
			return;
		}

		// The keyboard is hidden and the old error cleared before loading starts, so a failure
		// shows only the new message.
		getActivity().hideKeyboard();
		_error.setText(null);
		((AuthActivity) getActivity()).startLoading();

		if (_signup) {
			// Sign-up also sends the username field, while login sends email and password only.
			// Each _text call reads an EditText by its id in this layout.
			_userManager.authenticateWithSignup(_text(R.id.auth_email), _text(R.id.auth_username), _text(R.id.auth_password));
		} else {
			_userManager.authenticateWithCredentials(_text(R.id.auth_email), _text(R.id.auth_password));
		}
	}


	private String _text(int id)
	{
		return ((EditText) _view.findViewById(id)).getText().toString();
	}


	private class HandleAuthStateChange extends DefaultConsumer<AuthStateChangeEvent>
	{
		@Override
		protected void _accept(AuthStateChangeEvent event)
		{
			// The channel follows the mode, so the login form ignores sign-up failures and the
			// reverse, although both listen on the same queue.
			AuthStateChangeEvent.Channel channel = _signup ? AuthStateChangeEvent.Channel.SIGNUP : AuthStateChangeEvent.Channel.CREDENTIALS;

			if (event.getState() == AuthStateChangeEvent.State.AUTH_FAILURE && event.getChannel() == channel) {
				((AuthActivity) getActivity()).stopLoading();
				_error.setText(errorMessage(getResources(), event.getError()));
			}
		}
	}
}
