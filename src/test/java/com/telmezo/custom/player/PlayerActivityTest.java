/*
 * Robolectric tests of the player screen and the chapters screen against the shared playback
 * manager. Each test starts an episode with play, opens the screen, acts on its views, and polls
 * the manager with _awaitPlaying, because seeking, queue moves and resuming finish asynchronously.
 * Chapter tests first wait for the chapters manager, taken from the test base's dependency lookup,
 * to hold the episode's chapters; otherwise marks and titles would be empty.
 */
package com.telmezo.custom.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmezo.TestApp;
import com.telmezo.custom.player.chapters.PlayerChaptersActivity;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.models.Episode;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The player screen and the chapters screen. */
public class PlayerActivityTest extends TestApp {

    /** Waits until the episode (any when null) plays at or past the position. */
    private void _awaitPlaying(final Episode episode, final long position) throws Exception {
        // Requires playing, a position at or past the given one, and, when an episode is given,
        // the same current episode. A null episode accepts whatever is playing.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.isPlaying() && playback.getPosition() >= position
                        && (episode == null || episode.equals(playback.getCurrentEpisode()));
            }
        });
    }

    /** Play/pause, prev/next dimmed at the ends (a queue of one), seek bar release, share, info. */
    @Test
    public void controls() throws Exception {
        Episode episode = play(124, false);
        PlayerActivity a = open(PlayerActivity.class, null);
        assertEquals(episode.getTitle(), ((TextView) a.findViewById(R.id.player_episode_title)).getText().toString());
        // With a queue of one, prev is disabled and next is dimmed to 40% opacity.
        assertFalse(a.findViewById(R.id.player_controls_prev).isEnabled());
        assertEquals(0.4f, a.findViewById(R.id.player_controls_next).getAlpha(), 0.01f);

        // The play button toggles, so tapping it here stops playback. The seek bar test then
        // starts from a paused state.
        click(a.findViewById(R.id.player_controls_play));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !playback.isPlaying();
            }
        });
        SeekBar bar = a.findViewById(R.id.player_controls_seekbar);
        // Drives the seek bar's own listener: start tracking, move to 7000, stop tracking. Only
        // the release seeks, and playback must then resume at 7000 or later.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(7000);
        drag.onStopTrackingTouch(bar);
        _awaitPlaying(episode, 7000);

        click(a.findViewById(R.id.player_controls_share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps a text intent carrying the episode's site URL in a chooser.
        assertEquals(episode.getSiteUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The info button lives on the carousel page, reached through the test base's page helper.
        click(page(a).findViewById(R.id.player_episode_info));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The carousel follows the current episode (next button); a swipe moves playback. */
    @Test
    public void carousel() throws Exception {
        // Episode 110 is picked so the queue has episodes on both sides. The test waits until both
        // moves are possible before opening the player.
        Episode episode = play(110, true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playback.canMoveNext() && playback.canMovePrev();
            }
        });
        PlayerActivity a = open(PlayerActivity.class, null);
        ViewPager pager = a.findViewById(R.id.player_carousel_pager);
        List<Episode> queue = playback.getEpisodes();
        int index = queue.indexOf(episode);
        assertEquals(index, pager.getCurrentItem());

        // Next plays queue index + 1. advance lets the carousel catch up before its page is
        // checked.
        click(a.findViewById(R.id.player_controls_next));
        _awaitPlaying(queue.get(index + 1), 0);
        advance(10);
        assertEquals(index + 1, pager.getCurrentItem());
        // Setting the pager's page acts like a swipe and must move playback to index - 1.
        pager.setCurrentItem(index - 1);
        _awaitPlaying(queue.get(index - 1), 0);
    }

    /** Rule: the seek bar's marks are the chapter starts; without chapters, no marks, no chapters button. */
    @Test
    public void seekBarMarks() throws Exception {
        awaitChapters(play(124, false), (EpisodeChaptersManager) di("_chaptersManager"));
        PlayerActivity a = open(PlayerActivity.class, null);
        // The seek bar's marks are episode 124's chapter starts, in milliseconds: 0, 4000 and
        // 9000.
        assertArrayEquals(new int[] {0, 4000, 9000}, (int[]) get(a.findViewById(R.id.player_controls_seekbar), "_marks"));
        assertTrue(a.findViewById(R.id.player_controls_chapters).isEnabled());

        // Episode 101 has no chapters, so its marks are empty and the chapters button is disabled.
        play(101, false);
        advance(10);
        assertEquals(0, ((int[]) get(a.findViewById(R.id.player_controls_seekbar), "_marks")).length);
        assertFalse(a.findViewById(R.id.player_controls_chapters).isEnabled());
    }

    /** Chapters screen: the playing chapter is bold; a tap seeks there, plays and closes. */
    @Test
    public void chapters() throws Exception {
        awaitChapters(play(124, false), (EpisodeChaptersManager) di("_chaptersManager"));
        // Position 5000 falls inside the second chapter, which starts at 4000 and is followed by
        // one starting at 9000. That makes row 1, "A receita", the bold one.
        playback.seek(5000);
        PlayerActivity player = open(PlayerActivity.class, null);
        click(player.findViewById(R.id.player_controls_chapters));
        PlayerChaptersActivity a = open(PlayerChaptersActivity.class, nextStarted(player));
        RecyclerView list = a.findViewById(R.id.list);
        advance(10);
        assertEquals(3, list.getChildCount());
        TextView title = list.getChildAt(1).findViewById(R.id.chapter_item_title);
        assertEquals("A receita", title.getText().toString());
        assertEquals(Typeface.BOLD, ((Spanned) title.getText()).getSpans(0, title.length(), StyleSpan.class)[0].getStyle());
        // The playing chapter's row hides its time, while the other rows keep theirs.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.chapter_item_time).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.chapter_item_time).getVisibility());

        // Playback is paused before the tap, so the tap itself must both seek to the third
        // chapter's start at 9000 and resume playback.
        playback.pause();
        click(list.getChildAt(2));
        _awaitPlaying(null, 9000);
        assertTrue(a.isFinishing());
    }
}
