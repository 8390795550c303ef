/*
 * One fragment serves both forms. The sign-up flag, stored in the arguments, picks the layout, the
 * analytics screen name and the mode of the AuthFormPresenter it creates.
 */
package com.telmezo.custom.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.prod.app_52443.R;

/**
 * The email login form or, with signup, the sign-up form.
 */
public class AuthFormFragment extends BaseFragment
{
	/**
	 * The flag lives in the arguments bundle rather than a field, so it survives when the system
	 * recreates the fragment.
	 */
	public static BaseFragment newInstance(boolean signup)
	{
		BaseFragment f = new AuthFormFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("signup", signup);
		f.setArguments(bundle);

		return f;
	}


	private boolean _isSignup()
	{
		return getArguments().getBoolean("signup");
	}


	@Override
	protected Presenter onCreatePresenter()
	{
		return new AuthFormPresenter(_isSignup());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(_isSignup() ? R.layout.fragment_auth_signup : R.layout.fragment_auth_login, container, false);
	}


	@Override
	protected String _getAnalyticsScreenName()
	{
		return _isSignup() ? "/signup" : "/login/email";
	}
}
