/*
 * Renders one episode row: a title that turns bold while the episode plays, a details line with
 * date, length and like and message counts drawn with inline icons, a live badge, and a play,
 * pause or loading icon that reflects the injected playback manager. Child views are bound on
 * attach and unbound on detach, so _updateView works only while attached and with an episode set.
 * An episode given before attachment is drawn when onAttachedToWindow calls _updateView. Taps and
 * long presses pass the episode to the ActionListener set by the owner.
 */
package com.telmezo.custom.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telmezo.custom.Application;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.ObjectUtil;

public class EpisodeItemView extends FrameLayout {

    @BindView(R.id.episode_item_live_badge) public View _liveBadge;
    @BindView(R.id.episode_item_title) public TextView _title;
    @BindView(R.id.episode_item_details) public TextView _details;
    @BindView(R.id.episode_item_play_action_play) public ImageView _playIcon;
    @BindView(R.id.episode_item_play_action_pause) public ImageView _pauseIcon;
    @BindView(R.id.episode_item_play_action_loading) public ProgressBar _loadingIcon;
    @Inject DataManager _dataManager;
    @Inject ImageLoader _imageLoader;
    @Inject PlaybackManager _playbackManager;
    private Unbinder _unbinder;
    /**
     * True only between attach and detach, the span in which the bound child views are non-null;
     * _updateView checks it before touching them.
     */
    private boolean _attached;
    private Episode _episode;
    private String _currentTag;
    private Drawable _likesIcon;
    private Drawable _messagesIcon;
    private ActionListener _actionListener;

    public void setCurrentHashtag(String currentTag) {_currentTag=currentTag;}

    public void setActionListener(ActionListener listener) {
        _actionListener = listener;
    }

    public EpisodeItemView(Context context) {
        super(context);
        _init();
    }

    public EpisodeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public EpisodeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding happens here rather than in a constructor, so the child fields are null until
        // the first attach and again after each detach.
        _unbinder = ButterKnife.bind(this);
        _attached = true;
        // In the layout editor nothing is injected, so the update that reads the playback manager
        // is skipped.
        if(isInEditMode()) return;
        _updateView();
    }

    @Override protected void onDetachedFromWindow() {
        _attached = false;
        // The null check keeps a detach without a prior attach from failing; unbind clears the
        // child fields and throws if called twice, so the reference is dropped.
        if(_unbinder != null) {
            _unbinder.unbind();
            _unbinder = null;
        }
        super.onDetachedFromWindow();
    }

    public void setEpisode(Episode episode) {
        _episode = episode;
        // Redraws at once when attached; otherwise the episode is only stored until the next
        // attach.
        _updateView();
    }


    private void _init() {
        _attached = false;
        _episode = null;
        // Each icon gets bounds equal to its intrinsic size because ImageSpan draws the drawable
        // at its bounds, and it is tinted with MULTIPLY.
        _likesIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.badge_likes, null);
        _likesIcon.setBounds(0, 0, _likesIcon.getIntrinsicWidth(), _likesIcon.getIntrinsicHeight());
        _likesIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_disabled_on_light), PorterDuff.Mode.MULTIPLY);
        _messagesIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.badge_comments, null);
        _messagesIcon.setBounds(0, 0, _messagesIcon.getIntrinsicWidth(), _messagesIcon.getIntrinsicHeight());
        _messagesIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_disabled_on_light), PorterDuff.Mode.MULTIPLY);
        // Injection is skipped in edit mode, leaving the managers null there.
        if(isInEditMode()) return;
        Application.injector().inject(this);
    }

    private void _updateView() {
        if(!_attached || _episode == null) return;

        // The state checks ignore which episode is current, so they only take effect combined with
        // isCurrentEpisode; loading also covers buffering.
        boolean isCurrentEpisode = ObjectUtil.safeEquals(_episode, _playbackManager.getCurrentEpisode());
        boolean isEpisodePlaying = _playbackManager.getState() == PlaybackManager.State.PLAYING;
        boolean isEpisodeLoading = _playbackManager.getState() == PlaybackManager.State.LOADING ||
                _playbackManager.getState() == PlaybackManager.State.BUFFERING;

        // The title is bold while this episode is loading as well as while it plays.
        _title.setText(_buildTitleText(isCurrentEpisode && (isEpisodePlaying || isEpisodeLoading)));
        _details.setText(_buildDetailsText());
        _liveBadge.setVisibility(_episode.isLive() ? VISIBLE : GONE);

        // New listeners are set on every update; they read _episode when fired, so they act on the
        // episode shown at that moment.
        setOnClickListener(new ItemClickListener());
        setOnLongClickListener(new ItemLongClickListener());
        setContentDescription(_episode.getTitle());

        // Static types pick the overloads: the two ImageViews get the primary color multiplied in,
        // the ProgressBar the accent color.
        ViewUtil.applyColor(getContext(), _dataManager.getApplication(), _playIcon);
        ViewUtil.applyColor(getContext(), _dataManager.getApplication(), _pauseIcon);
        ViewUtil.applyColor(getContext(), _dataManager.getApplication(), _loadingIcon);

        // Loading wins over playing; a paused or stopped current episode, and every other episode,
        // shows the play icon.
        if(isCurrentEpisode && isEpisodeLoading) {
            _playIcon.setVisibility(GONE);
            _pauseIcon.setVisibility(GONE);
            _loadingIcon.setVisibility(VISIBLE);
        } else if(isCurrentEpisode && isEpisodePlaying) {
            _playIcon.setVisibility(GONE);
            _pauseIcon.setVisibility(VISIBLE);
            _loadingIcon.setVisibility(GONE);
        } else {
            _playIcon.setVisibility(VISIBLE);
            _pauseIcon.setVisibility(GONE);
            _loadingIcon.setVisibility(GONE);
        }
    }

    private CharSequence _buildTitleText(boolean isPlaying) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        SpannableString title = new SpannableString(_episode.getTitle());
        if(isPlaying) title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(title);

        return builder;
    }

    private CharSequence _buildDetailsText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Live episodes omit date and duration, so their details start with the counts.
        if (!_episode.isLive()) {
            // Published date - duration
            builder.append(FormatUtil.formatHumanLongDate(getContext(), _episode.getPublishedAtDate()));
            builder.append(" - ");
            builder.append(FormatUtil.formatRoundedHumanLength(getContext(), _episode.getDuration()));
            builder.append("    ");
        }

        // Likes count
        if (_episode.getLikesCount() > 0) {
            // The icon span covers only the placeholder's first character, and the two spaces
            // after it separate icon from count; 12 likes give icon, two spaces, 12, then four
            // spaces. Zero counts are left out entirely.
            SpannableString likes = new SpannableString("X  ");
            likes.setSpan(new ImageSpan(_likesIcon, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(likes);
            builder.append(_episode.getLikesCount() + "");
            builder.append("    ");
        }

        // Messages count
        if (_episode.getMessagesCount() > 0) {
            SpannableString messages = new SpannableString("X  ");
            messages.setSpan(new ImageSpan(_messagesIcon, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(messages);
            builder.append(_episode.getMessagesCount() + "");
        }

        return builder;
    }

    private class ItemClickListener implements OnClickListener {
        @Override public void onClick(View v) {
            if(_actionListener != null) _actionListener.onEpisodeActionPlay(_episode);
        }
    }

    private class ItemLongClickListener implements OnLongClickListener {
        @Override public boolean onLongClick(View view) {
            // The long press is consumed only when a listener exists; returning false lets the
            // event fall through to normal handling.
            if(_actionListener != null) {
                _actionListener.onEpisodeActionInfo(_episode);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Tap requests play and long press requests info, each given the episode currently shown.
     */
    public interface ActionListener {
        void onEpisodeActionPlay(Episode episode);
        void onEpisodeActionInfo(Episode episode);
    }

}
