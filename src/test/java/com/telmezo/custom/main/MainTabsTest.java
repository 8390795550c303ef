/*
 * Robolectric tests of the main screen's tabs and mini player. The episode list is a StatusAdapter
 * wrapping MainEpisodesAdapter and adding loading and error rows. Tests reach the wrapped adapter
 * through _episodes and the wrapper through _status. Paging is driven by scrolling the last row
 * into view with _scrollToEnd. Playback is checked through _waitState, which polls both the shared
 * playback manager and the mini player's button. Info-tab tests publish data on the bus and check
 * which intents the screen starts.
 */
package com.telmezo.custom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;
import com.telmezo.custom.common.adapter.StatusAdapter;
import com.telmezo.custom.common.PlayButton;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.custom.player.info.PlayerEpisodeInfoDialog;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.CircularPlayButton;
import com.telmezo.data.playback.PlaybackManager.State;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3-5: episodes tab (25 episodes, newest first, pages of 20), info tab, mini player. */
public class MainTabsTest extends TestApp {
    /**
     * Set at the start of each test; every helper reads views from it.
     */
    private MainActivity _main;

    @Test
    public void pullToRefreshReplacesTheItemsAndTheNextPageComesNearTheEnd() throws Exception {
        _main = openMain();
        // The first page alone, from its top
        assertEquals(20, _episodes().getItemCount());
        assertEquals(0, ((LinearLayoutManager) ((RecyclerView) _view(R.id.list)).getLayoutManager()).findFirstVisibleItemPosition());
        // Scrolling to the end loads the second page: 20 + 5 = 25 episodes.
        _scrollToEnd(25);
        ((SwipeRefreshLayout.OnRefreshListener) get(_view(R.id.refresh), "mListener")).onRefresh();
        // Refresh replaces the items rather than appending, so the count drops back to one page of
        // 20, newest first with id 125.
        _waitCount(20);
        assertEquals(125, _episodes().get(0).getEpisodeId());
        _scrollToEnd(25);
        // After the second page loads again, the last of the 25 is the oldest, id 101.
        assertEquals(101, _episodes().get(24).getEpisodeId());
        _scrollToEnd(25);
        // A third scroll to the end finds no more pages, so the wrapper holds just the 25 episodes
        // and no extra status row.
        assertEquals(25, _status().getItemCount());
    }

    @Test
    public void anErrorShowsTheErrorRowAndRetryLoads() throws Exception {
        // The backend is down when the screen opens, so the first load fails. It is back up before
        // retry is tapped.
        backend.stop();
        _main = openMain();
        BackendStub.start();
        // The failure appears as an error row at the top of the status wrapper, not as the empty
        // view.
        assertEquals(R.layout.list_status_error, _status().getItemViewType(0));
        assertEquals(View.GONE, _view(R.id.empty).getVisibility());
        // Tapping retry reloads. The following scroll must reach all 25 episodes.
        click(_row(0).findViewById(R.id.list_status_retry));
        _scrollToEnd(25);
    }

    @Test
    public void aTapPlaysTheEpisodeAndASecondPausesItALongPressShowsItsInfo() throws Exception {
        _main = openMain();
        // Row 1 is the second-newest episode, 124. A tap plays it, and a second tap on the same
        // row pauses it.
        click(_row(1));
        _waitState(State.PLAYING, PlayButton.State.PLAYING);
        assertEquals(_episodes().get(1), playback.getCurrentEpisode());
        View row = _row(1);
        // The row's pause icon is visible while its episode plays.
        assertEquals(View.VISIBLE, row.findViewById(R.id.episode_item_play_action_pause).getVisibility());
        click(row);
        _waitState(State.PAUSED, PlayButton.State.PAUSED);

        // A long press opens the episode info dialog. The length shows as 12 sec.
        assertTrue(row.performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PlayerEpisodeInfoDialog);
        View info = dialog.getWindow().getDecorView();
        assertEquals("24. Receitas da avó", _text(info, R.id.player_episode_info_title));
        assertEquals("Conversas na Cozinha", _text(info, R.id.player_episode_info_show));
        assertEquals("12 sec", _text(info, R.id.player_episode_info_length));
    }

    @Test
    public void infoTabShowsTheShowHidesEmptyContactsAndOpensThem() throws Exception {
        _main = openMain();
        View info = _main.getWindow().getDecorView();
        assertEquals("by Ana Autora", _text(info, R.id.main_info_author_name));
        // The SMS contact is hidden when it has no value.
        assertEquals(View.GONE, _view(R.id.main_info_sms_value).getVisibility());

        click(_view(R.id.main_info_phone_value));
        Intent dial = nextStarted(_main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Tapping the phone number starts a dial intent with the tel: URI, not a direct call.
        assertEquals("tel:+351210000000", dial.getDataString());

        // Data without a show: the show's own links do nothing
        bus.publish(AppEventQueues.USER_APPLICATION_DATA_UPDATED, UserApplicationDataUpdatedEvent.create(new UserApplicationData(data.getApplication(), null)));
        idle();
        for (int id : new int[] {R.id.main_info_promo_button, R.id.main_info_show_name, R.id.main_info_author_name}) {
            click(_view(id));
        }
        assertNull(shadowOf(_main).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void miniPlayerShowsWhatIsLoadedAndToggles() throws Exception {
        _main = openMain();
        // No mini player title view exists before anything has been loaded.
        assertNull(_view(R.id.mini_player_title));
        click(_row(1));
        _waitState(State.PLAYING, PlayButton.State.PLAYING);
        // The mini player shows the title of the episode that row 1 started.
        assertEquals("24. Receitas da avó", _text(_view(R.id.mini_player), R.id.mini_player_title));
        // A tap just above the play button, in its enlarged area, pauses
        View button = _view(R.id.mini_player_play_pause_button);
        // The button's rectangle is moved into the container's coordinates. The touch goes to the
        // background 4px above the button's top edge, which is outside the drawn button, so the
        // pause can only come from an enlarged touch area.
        Rect area = new Rect();
        button.getDrawingRect(area);
        ((ViewGroup) _view(R.id.mini_player_container)).offsetDescendantRectToMyCoords(button, area);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            _view(R.id.mini_player_background).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, area.centerX(), area.top - 4, 0));
        }
        _waitState(State.PAUSED, PlayButton.State.PAUSED);
    }

    /** During an ad (episode 23's preroll) the mini player shows the ad view, not while paused; prev/next follow the queue; a tap opens the player. */
    @Test
    public void miniPlayerAdModeQueueButtonsAndOpeningThePlayer() throws Exception {
        _main = openMain();
        // Waiting for the ad configuration first ensures that playing row 2, episode 23, starts
        // its preroll.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getAdConfig() != null;
            }
        });
        click(_row(2));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Both checks must hold: an ad is loaded and it is actually playing.
                return playback.isPlayingAd() && playback.isPlaying();
            }
        });
        idle();
        assertEquals(View.VISIBLE, _view(R.id.mini_player_ad).getVisibility());
        assertEquals(View.GONE, _view(R.id.mini_player_content).getVisibility());
        // Prev and next stay enabled during the ad because the queue has episodes on both sides of
        // 23.
        assertTrue(_view(R.id.mini_player_prev).isEnabled() && _view(R.id.mini_player_next).isEnabled());

        // Once paused, the ad view gives way to the normal content.
        playback.pause();
        _waitState(State.PAUSED, PlayButton.State.PAUSED);
        assertEquals(View.GONE, _view(R.id.mini_player_ad).getVisibility());
        assertEquals(View.VISIBLE, _view(R.id.mini_player_content).getVisibility());

        // A tap on the background, away from the buttons, opens the full player.
        click(_view(R.id.mini_player_background));
        assertEquals(PlayerActivity.class.getName(), nextStarted(_main).getComponent().getClassName());
    }

    private static String _text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private <T extends View> T _view(int id) {
        return _main.findViewById(id);
    }

    /**
     * The list's adapter is the status wrapper, which holds the loading and error rows.
     */
    private StatusAdapter<?> _status() {
        return (StatusAdapter<?>) ((RecyclerView) _view(R.id.list)).getAdapter();
    }

    /**
     * The episode adapter wrapped by the status adapter, which holds only episode items.
     */
    private MainEpisodesAdapter _episodes() {
        return (MainEpisodesAdapter) _status().getOriginalAdapter();
    }

    /** The row at index, scrolled into view. */
    private View _row(final int index) throws Exception {
        final RecyclerView list = _view(R.id.list);
        list.scrollToPosition(index);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(index) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Once a load ended with episodes, scrolls to the last one and waits for count episodes. */
    private void _scrollToEnd(int count) throws Exception {
        _waitCount(-1);
        _row(_episodes().getItemCount() - 1);
        _waitCount(count);
    }

    /** Waits for a load to end with count episodes (-1: any). */
    private void _waitCount(final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                int n = _episodes().getItemCount();
                return (count < 0 ? n > 0 : n == count) && !_status().isLoading();
            }
        });
    }

    /**
     * Polls the playback manager's state together with the mini player's button state, so the UI
     * has caught up. The button may not exist yet, which is why the null check comes before its
     * state is read.
     */
    private void _waitState(final State state, final PlayButton.State button) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                CircularPlayButton view = _view(R.id.mini_player_play_pause_button);
                return playback.getState() == state && view != null && view.getState() == button;
            }
        });
    }
}
