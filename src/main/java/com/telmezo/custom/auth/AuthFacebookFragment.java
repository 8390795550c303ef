/*
 * Facebook sign-in step. newInstance stores the required and optional permission arrays in the
 * arguments, and onCreatePresenter turns them into lists for an AuthFacebookPresenter, which
 * receives all fragment callbacks through BaseFragment. The screen is tracked as /login/facebook,
 * and its view is a single inflated layout.
 */
package com.telmezo.custom.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.prod.app_52443.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthFacebookFragment extends BaseFragment
{
	public static BaseFragment newInstance(String[] requiredPermissions, String[] optionalPermissions)
	{
		BaseFragment f = new AuthFacebookFragment();

		Bundle bundle = new Bundle();
		// Null arrays are allowed; onCreatePresenter substitutes empty lists.
		bundle.putStringArray("required_permissions", requiredPermissions);
		bundle.putStringArray("optional_permissions", optionalPermissions);
		f.setArguments(bundle);

		return f;
	}
	
	
	@Override
	protected Presenter onCreatePresenter()
	{
		List<String> defaultRequired = new ArrayList<>();
		List<String> defaultOptional = new ArrayList<>();
		// Missing arguments, a missing key or a null array each fall back to a new empty list.
		// Arrays.asList gives a fixed-size list backed by the array.
		List<String> requiredPermissions = getArguments() != null && getArguments().containsKey("required_permissions") && getArguments().getStringArray("required_permissions") != null ? Arrays.asList(getArguments().getStringArray("required_permissions")) : defaultRequired;
		List<String> optionalPermissions = getArguments() != null && getArguments().containsKey("optional_permissions") && getArguments().getStringArray("optional_permissions") != null ? Arrays.asList(getArguments().getStringArray("optional_permissions")) : defaultOptional;
		
		return new AuthFacebookPresenter(requiredPermissions, optionalPermissions);
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_auth_facebook, container, false);
	}
	
	@Override
	protected String _getAnalyticsScreenName()
	{
		return "/login/facebook";
	}
}
