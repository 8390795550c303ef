/*
 * Hosts the mini-player: the base fragment takes its presenter from onCreatePresenter and its view
 * from the fragment_mini_player layout.
 */
package com.telmezo.custom.miniplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.prod.app_52443.R;

public class MiniPlayerFragment extends BaseFragment {

	@Override
	protected Presenter onCreatePresenter() {
		return new MiniPlayerPresenter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_mini_player, container, false);
	}

}
