/*
 * Handles taps on a chapter's link button. The constructor reads the chapter's external URL once.
 * A click then shows a yes/no confirmation dialog, and only its yes callback passes that URL to
 * NavigationHelper.openUrl. When there is no chapter or no URL, clicks do nothing.
 */
package com.telmezo.custom.player.chapters;

import android.content.Context;
import android.view.View;

import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.common.dialog.DialogBuilder;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.EpisodeChapter;

public class ChapterLinkOnClickListener implements View.OnClickListener {

    private final Context _context;
    private final DataManager _manager;
    private final String _url;

    public ChapterLinkOnClickListener(
            Context context,
            DataManager manager,
            EpisodeChapter chapter)
    {
        _context = context;
        _manager = manager;

        // A null chapter is accepted and leaves the URL null, which turns onClick into a no-op
        // instead of failing later.
        _url = chapter != null ? chapter.getExternalUrl() : null;
    }

    @Override
    public void onClick(View view) {
        if (_url == null) {
            return;
        }

        // Show a popup asking the user to confirm
        String message = _context.getString(R.string.chapter_open_url_confirmation);
        String yesText = _context.getString(R.string.chapter_open_url_yes);

        DialogBuilder.confirmation(
                _context,
                _manager.getApplication(),
                message,
                yesText,
                new DialogBuilder.ConfirmationDialogListener() {
                    @Override
                    public void onYes() {
                        openLink();
                    }
                }
        );
    }

    /**
     * Reached only from the dialog's yes callback in this class, so the URL opens after the user
     * confirms.
     */
    void openLink() {
        NavigationHelper.openUrl(_context, _url);
    }
}
