/*
 * Connects MainHeaderPresenter's view fields to views under a source view by id, and later clears
 * them. The constructor looks up each id with Utils.findRequiredView or findRequiredViewAsType,
 * which fail when a view is missing or has the wrong type. unbind nulls every field so the
 * presenter stops holding the views.
 */
package com.telmezo.custom.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.TouchInterceptionFrameLayout;

public class MainHeaderPresenter_ViewBinding implements Unbinder {
  /**
   * Null after unbind; used to reject a second unbind.
   */
  private MainHeaderPresenter target;

  @UiThread
  public MainHeaderPresenter_ViewBinding(MainHeaderPresenter target, View source) {
    this.target = target;

    target._backgroundImage = Utils.findRequiredViewAsType(source, R.id.main_header_background_image, "field '_backgroundImage'", ImageView.class);
    target._header = Utils.findRequiredView(source, R.id.main_header, "field '_header'");
    target._headerData = Utils.findRequiredView(source, R.id.main_data, "field '_headerData'");
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field '_toolbar'", Toolbar.class);
    target._tabbar = Utils.findRequiredViewAsType(source, R.id.main_tabbar, "field '_tabbar'", TabLayout.class);
    target._viewPager = Utils.findRequiredViewAsType(source, R.id.main_pager, "field '_viewPager'", ViewPager.class);
    target._container = Utils.findRequiredViewAsType(source, R.id.main_container, "field '_container'", TouchInterceptionFrameLayout.class);
    target._title = Utils.findRequiredViewAsType(source, R.id.main_data_title, "field '_title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainHeaderPresenter target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._backgroundImage = null;
    target._header = null;
    target._headerData = null;
    target._toolbar = null;
    target._tabbar = null;
    target._viewPager = null;
    target._container = null;
    target._title = null;
  }
}
