/*
 * Shows the info tab by inflating fragment_main_info and supplying a MainInfoPresenter.
 */
package com.telmezo.custom.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.prod.app_52443.R;

public class MainInfoFragment extends BaseFragment {

  /**
   * Public no-argument constructor, which the platform needs to recreate the fragment.
   */
  public MainInfoFragment() {

  }

  @Override
  protected Presenter onCreatePresenter() {
    return new MainInfoPresenter();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_main_info, container, false);
  }
}
