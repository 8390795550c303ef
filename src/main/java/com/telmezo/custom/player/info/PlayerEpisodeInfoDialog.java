/*
 * Fills each detail view of player_episode_info_dialog once, in the constructor, through _set.
 * Later changes to the episode are therefore not reflected while the dialog is open.
 */
package com.telmezo.custom.player.info;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telmezo.custom.common.dialog.BaseDialog;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.Episode;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.StringUtil;

/**
 * An episode's details: title, show, date, length (not for live ones) and description. A detail
 * without a value is hidden.
 */
public class PlayerEpisodeInfoDialog extends BaseDialog {

  public PlayerEpisodeInfoDialog(Context context, Episode episode) {
    super(context);

    setContentView(R.layout.player_episode_info_dialog);

    _set(R.id.player_episode_info_title, episode.getTitle());
    _set(R.id.player_episode_info_show, episode.getShow() != null ? episode.getShow().getTitle() : null);
    _set(R.id.player_episode_info_date, FormatUtil.formatHumanLongDate(context, episode.getPublishedAtDate()));
    // Live episodes and episodes without a duration pass null, which _set then hides.
    _set(R.id.player_episode_info_length, episode.isLive() || !episode.existDuration() ? null
        : FormatUtil.formatRoundedHumanLength(context, episode.getDuration()));
    _set(R.id.player_episode_info_description, episode.getDescription());
  }

  private void _set(int id, CharSequence value) {
    TextView view = findViewById(id);

    view.setText(value);
    // GONE rather than INVISIBLE, so a hidden detail takes no space in the layout.
    view.setVisibility(StringUtil.isEmpty(value) ? View.GONE : View.VISIBLE);
  }
}
