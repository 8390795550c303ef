/*
 * Fills EpisodeItemView's six child fields from the inflated hierarchy and clears them again,
 * serving as the Unbinder that ButterKnife.bind returns to it. Each lookup names its field for the
 * error raised when the view with that id is absent or of the wrong type.
 */
package com.telmezo.custom.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmezo.custom.prod.app_52443.R;

public class EpisodeItemView_ViewBinding implements Unbinder {
    private EpisodeItemView target;

    public EpisodeItemView_ViewBinding(EpisodeItemView target, View source) {
        this.target = target;

        target._title = Utils.findRequiredViewAsType(source, R.id.episode_item_title, "field '_title'", TextView.class);
        target._details = Utils.findRequiredViewAsType(source, R.id.episode_item_details, "field '_details'", TextView.class);
        // The live badge is kept as a plain View, so no type check applies to it.
        target._liveBadge = Utils.findRequiredView(source, R.id.episode_item_live_badge, "field '_liveBadge'");
        target._playIcon = Utils.findRequiredViewAsType(source, R.id.episode_item_play_action_play, "field '_playIcon'", ImageView.class);
        target._pauseIcon = Utils.findRequiredViewAsType(source, R.id.episode_item_play_action_pause, "field '_pauseIcon'", ImageView.class);
        target._loadingIcon = Utils.findRequiredViewAsType(source, R.id.episode_item_play_action_loading, "field '_loadingIcon'", ProgressBar.class);
    }

    @Override public void unbind() {
        EpisodeItemView target = this.target;
        // A second unbind throws instead of passing silently, because target is nulled on the
        // first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._title = null;
        target._details = null;
        target._liveBadge = null;
        target._playIcon = null;
        target._pauseIcon = null;
        target._loadingIcon = null;
    }
}
