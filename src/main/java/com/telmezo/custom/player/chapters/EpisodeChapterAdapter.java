/*
 * Adapter for an episode's chapter list. Each row shows an optional thumbnail, a title that is
 * bold for the playing chapter, a start time that is hidden for the playing chapter, and a link
 * button only when the chapter has an external URL. Tapping a row seeks to the chapter start,
 * plays and calls finish; tapping the link goes through ChapterLinkOnClickListener.
 * setPlayingChapter tracks the single highlighted chapter and passes only the rows whose state
 * changed to update. The injected managers are set in onCreate, so binding rows depends on
 * onCreate having run first.
 */
package com.telmezo.custom.player.chapters;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.adapter.ItemAdapter;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.util.FormatUtil;

import javax.inject.Inject;

public class EpisodeChapterAdapter extends ItemAdapter<EpisodeChapter, ChapterViewHolder> {

    @Inject DataManager _dataManager;
    @Inject PlaybackManager _playbackManager;
    @Inject EpisodeChaptersManager _chaptersManager;
    @Inject ImageLoader _imageLoader;

    /**
     * Chapter currently highlighted, compared with equals when binding; null means no row is
     * highlighted.
     */
    private EpisodeChapter _playingChapter;

    @Override
    public void onCreate(BaseActivity activity) {
        super.onCreate(activity);

        // The @Inject fields stay null until this runs, and onBindViewHolder uses them directly.
        Application.injector().inject(this);
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.chapter_list_item, parent, false);

        return new ChapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChapterViewHolder vh, int position) {
        EpisodeChapter chapter = get(position);
        UserApplication app = _dataManager.getApplication();
        // This one flag drives both the bold title and the hidden start time for the row.
        boolean active = chapter.equals(_playingChapter);

        ViewUtil.applyColor(getActivity(), app, vh.image);

        // Render image
        if (chapter.getImageOriginalUrl() != null) {
            _imageLoader.loadThumbnail(getActivity(), chapter.getImageOriginalUrl(), vh.image);
            vh.image.setVisibility(View.VISIBLE);
        } else {
            vh.image.setVisibility(View.GONE);
        }

        // Render title
        vh.title.setText(_getFormattedTitle(chapter.getTitle(), active));

        // Render time
        vh.time.setText(FormatUtil.formatMinutesMillis(chapter.getStartsAt()));
        // The playing row hides its start time and is marked by its bold title instead.
        vh.time.setVisibility(active ? View.GONE : View.VISIBLE);

        // Render link
        vh.link.setVisibility(chapter.getExternalUrl() != null ? View.VISIBLE : View.GONE);

        // Set click listeners
        vh.itemView.setOnClickListener(new ChapterClickListener(chapter));
        // New listeners are created on every bind, so a recycled holder always acts on the chapter
        // it now shows.
        vh.link.setOnClickListener(new ChapterLinkOnClickListener(getActivity(), _dataManager, chapter));
    }

    public void setPlayingChapter(EpisodeChapter chapter) {
        // Setting the same chapter again returns early. Null skips this check and clears the
        // highlight from the previous chapter.
        if (chapter != null && _playingChapter != null && chapter.equals(_playingChapter)) {
            return;
        }

        // The old value is kept so that both the row losing the highlight and the row gaining it
        // are passed to update. For example, moving from chapter 2 to chapter 3 calls update once
        // for each.
        EpisodeChapter prev = _playingChapter;
        _playingChapter = chapter;

        if (prev != null) {
            update(prev);
        }

        if (chapter != null) {
            update(chapter);
        }
    }

    private Spanned _getFormattedTitle(String title, boolean active) {
        String template = "%s";

        if (active) {
            template = "<b>" + template + "</b>";
        }

        // The title is an argument, not part of the template, HTML-escaped so that "<" or "&" in
        // it show as typed. Example: active "Intro" becomes "<b>Intro</b>", inactive stays "Intro".
        return Html.fromHtml(String.format(template, TextUtils.htmlEncode(title != null ? title : "")));
    }

    private class ChapterClickListener implements View.OnClickListener {

        private final EpisodeChapter _chapter;

        public ChapterClickListener(EpisodeChapter chapter) {
            _chapter = chapter;
        }

        @Override
        public void onClick(View view) {
            // Seeking comes before play, so playback resumes at the chapter start rather than at
            // the old position.
            _playbackManager.seek(_chapter.getStartsAt());
            _playbackManager.play();

            finish();
        }
    }
}
