/*
 * Shows the episodes tab by inflating its layout and supplying a MainEpisodesPresenter built with
 * the injected DataManager.
 */
package com.telmezo.custom.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;

import javax.inject.Inject;

public class MainEpisodesFragment extends BaseFragment {

  /**
   * Injected dependencies.
   */
  @Inject DataManager _dataManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Injection comes before super.onCreate so _dataManager is already set should the base
    // onCreate call onCreatePresenter.
    Application.injector().inject(this);

    super.onCreate(savedInstanceState);
  }

  @Override
  protected Presenter onCreatePresenter() {
    return new MainEpisodesPresenter(_dataManager);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_main_episodes, container, false);
  }
}
