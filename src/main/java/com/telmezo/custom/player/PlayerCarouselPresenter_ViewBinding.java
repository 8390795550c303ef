/*
 * Same pattern for PlayerCarouselPresenter: the constructor assigns the required
 * R.id.player_carousel_pager view, cast to HorizontalViewPager, to _viewPager, and unbind sets it
 * back to null.
 */
package com.telmezo.custom.player;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.HorizontalViewPager;

public class PlayerCarouselPresenter_ViewBinding implements Unbinder {
    private PlayerCarouselPresenter target;

    @UiThread
    public PlayerCarouselPresenter_ViewBinding(PlayerCarouselPresenter target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if the view is missing or is not a HorizontalViewPager,
        // naming the field in its message.
        target._viewPager = Utils.findRequiredViewAsType(source, R.id.player_carousel_pager, "field '_viewPager'", HorizontalViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PlayerCarouselPresenter target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a repeated unbind throw at the check above.
        this.target = null;

        target._viewPager = null;
    }
}
