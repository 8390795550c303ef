/*
 * Three buttons share one click handler. The Facebook button opens the Facebook fragment asking
 * for public profile and email. The other two open the form fragment, and AuthActivity shows the
 * chosen one.
 */
package com.telmezo.custom.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.User;

/**
 * The first login screen: email login, sign-up or Facebook, each shown next in auth_frame.
 */
public class AuthWallFragment extends BaseFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_auth_wall, container, false);

		view.findViewById(R.id.auth_wall_login).setOnClickListener(this);
		view.findViewById(R.id.auth_wall_signup).setOnClickListener(this);
		view.findViewById(R.id.auth_wall_facebook).setOnClickListener(this);

		return view;
	}


	@Override
	public void onClick(View view)
	{
		BaseFragment next;

		// Any id other than Facebook opens the form. The sign-up flag is true only for the sign-up
		// button, so login gets false.
		if (view.getId() == R.id.auth_wall_facebook) {
			next = AuthFacebookFragment.newInstance(new String[] {User.FB_PERMISSION_PUBLIC_PROFILE, User.FB_PERMISSION_EMAIL}, null);
		} else {
			next = AuthFormFragment.newInstance(view.getId() == R.id.auth_wall_signup);
		}

		((AuthActivity) getActivity()).showFragment(next);
	}


	@Override
	protected String _getAnalyticsScreenName()
	{
		return "/login";
	}
}
