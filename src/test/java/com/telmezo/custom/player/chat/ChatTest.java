/*
 * Exercises the episode chat screen against the running backend and its realtime channel. It
 * covers listing, paging, pull-to-refresh, sending, blocking, account verification, the player's
 * chat indicator and episode changes. Every test opens the chat through _chat, which waits until
 * the realtime client is subscribed to the episode's channel and the list has stopped loading.
 * Later assertions therefore start from a settled screen. Messages are injected through the
 * backend, and the conditions built by _items, _visible and _subscribed let the tests wait for
 * asynchronous delivery. Each test uses episode ids that no other test uses, so lists do not mix.
 */
package com.telmezo.custom.player.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;
import com.telmezo.custom.auth.AuthActivity;
import com.telmezo.custom.common.adapter.StatusAdapter;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.managers.ChatManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.parsers.EpisodeJsonParser;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat through the real Application and DI against the backend stand-in and its realtime
 * endpoint; the app's user is Lia (2), the show's author Ana (1) posts and blocks. One episode a test.
 */
public class ChatTest extends TestApp {

    @Test
    public void listPagesRefreshesFollowsLiveAndShowsEmpty() throws Exception {
        ChatActivity chat = _chat(111);
        // A fresh episode has no messages, so the empty view shows before anything is posted.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.empty).getVisibility());

        for (int i = 1; i <= 45; i++) {
            backend.postMessage(1, 111, "m" + i);
        }
        // This screen was already subscribed when the 45 messages were posted, so all of them
        // arrive live instead of being paged. The newest, m45, sits at position 0.
        await(_items(chat, 45));
        assertEquals("m45", _adapter(chat).get(0).getText());
        assertEquals(View.GONE, chat.findViewById(R.id.empty).getVisibility());

        // Pages of 20, newest first, loaded while scrolling down
        final ChatActivity paged = _chat(111);
        assertEquals(20, _adapter(paged).getItemCount());
        await(new Callable<Boolean>() {
            public Boolean call() {
                ((RecyclerView) paged.findViewById(R.id.list)).scrollBy(0, 100000);
                return _adapter(paged).getItemCount() == 45;
            }
        });
        // Newest first: index i holds m(45 - i), so index 0 is m45 and index 44 is m1.
        for (int i = 0; i < 45; i++) {
            assertEquals("m" + (45 - i), _adapter(paged).get(i).getText());
        }

        // A message posted as user 2 arrives live on the paged screen and takes position 0,
        // carrying that user's profile as its author.
        backend.postMessage(2, 111, "live");
        await(_items(paged, 46));
        assertEquals("Lia Ouvinte", _adapter(paged).get(0).getAuthor().getFullname());

        // The single-element array lets the anonymous observer add up removed rows across
        // callbacks.
        final int[] removed = {0};
        _adapter(paged).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeRemoved(int start, int count) {
                removed[0] += count;
            }
        });
        final SwipeRefreshLayout refresh = paged.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) get(refresh, "mListener")).onRefresh();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        assertEquals(46, removed[0]);
        assertEquals("live", _adapter(paged).get(0).getText());
    }

    @Test
    public void sendsByButtonAndKeyboardAfterLoginAndShowsBannedWhenRefused() throws Exception {
        ChatActivity chat = _chat(112);
        EditText field = chat.findViewById(R.id.chat_send_message);
        // With an empty field the button does nothing, not even the login prompt.
        chat.findViewById(R.id.chat_send_button).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());

        field.setText("Olá");
        // With text but no user, sending asks for a login first and keeps the text.
        chat.findViewById(R.id.chat_send_button).performClick();
        Intent login = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        login("lia@example.com", "lia-pass-2");
        // Once the login screen's result arrives, the waiting message is sent and the field is
        // cleared without a second click.
        shadowOf(chat).receiveResult(login, 2, null);
        assertEquals("", field.getText().toString());
        await(_items(chat, 1));

        field.setText("Pelo teclado");
        // The keyboard's send action behaves like the button: it clears the field, and the message
        // lands at the top with user 2 as author.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", field.getText().toString());
        await(_items(chat, 2));
        assertEquals("Pelo teclado", _adapter(chat).get(0).getText());
        assertEquals(2, _adapter(chat).get(0).getAuthor().getUserId());

        // After user 1 blocks user 2, a newly opened chat still shows the input. The refusal only
        // shows when a send is tried, and then the banned notice replaces the form.
        backend.block(1, 2, true);
        chat = _chat(113);
        _assertForm(chat, R.id.chat_send_message);
        ((EditText) chat.findViewById(R.id.chat_send_message)).setText("Ainda aqui?");
        chat.findViewById(R.id.chat_send_button).performClick();
        await(_visible(chat, R.id.chat_status_banned));
        _assertForm(chat, R.id.chat_status_banned);
    }

    @Test
    public void authorBlockFlipsTheFormAndUnverifiedOpensVerification() throws Exception {
        login("lia@example.com", "lia-pass-2");
        ChatActivity chat = _chat(114);
        // The block changes while the chat is open, and the form flips to the banned notice and
        // back without any send.
        backend.block(1, 2, true);
        await(_visible(chat, R.id.chat_status_banned));
        _assertForm(chat, R.id.chat_status_banned);
        backend.block(1, 2, false);
        await(_visible(chat, R.id.chat_send_message));
        _assertForm(chat, R.id.chat_send_message);

        users.logout();
        login("rui@example.com", "rui-pass-3");
        chat = _chat(114);
        // This account is not verified, so the unverified notice replaces the input.
        _assertForm(chat, R.id.chat_status_unverified);
        // Offline before the link was ever fetched (the offline cache would answer after)
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // With airplane mode on and the backend stopped, a tap on the notice cannot fetch the
        // verification link and shows the retry toast instead.
        backend.stop();
        ShadowToast.reset();
        click(chat.findViewById(R.id.chat_status_unverified));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.action_retry_airplane).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        BackendStub.start();
        // With the backend running again, the same tap starts a browser intent. Its URL is the sso
        // entry, carrying the verification page URL-encoded.
        click(chat.findViewById(R.id.chat_status_unverified));
        Intent web = nextStarted(chat);
        String url = web.getDataString();
        assertTrue(url, url.startsWith("http://localhost:8181/www/sso?")
                && url.contains(URLEncoder.encode("http://localhost:8181/www/account/verification", "UTF-8")));
    }

    @Test
    public void playerChatButtonIsLitByOthersMessagesUntilTheChatOpens() throws Exception {
        login("lia@example.com", "lia-pass-2");
        PlayerActivity player = open(PlayerActivity.class, null);
        // Loading episode 115 in playback subscribes the chat manager to its channel even though
        // no chat screen is open.
        playback.load(new Episode(115), new Show(7001));
        await(_subscribed(115));
        final View button = player.findViewById(R.id.player_controls_chat);
        assertFalse((Boolean) get(button, "_indicatorEnabled"));

        // The first message is posted as the logged-in user 2 and the second as user 1. The test
        // then waits for the indicator to turn on.
        backend.postMessage(2, 115, "a minha");
        backend.postMessage(1, 115, "Novidade");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(button, "_indicatorEnabled");
            }
        });

        click(button);
        Intent open = nextStarted(player);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // The chat is built from the very intent the button started, and opening it turns the
        // indicator off.
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) get(button, "_indicatorEnabled");
            }
        });
    }

    @Test
    public void episodeChangeWhileChattingToastsAndTheChatStays() throws Exception {
        backend.postMessage(1, 116, "Sobre o 116");
        ChatActivity chat = _chat(116);
        ShadowToast.reset();
        // Switching the playing episode while the chat is open shows a toast. The chat stays open
        // and keeps its episode 116 messages.
        playback.load(new Episode(117), new Show(7001));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.chat_info_episode_changed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(chat.isFinishing());
        assertEquals(116, _adapter(chat).get(0).getEpisodeId());
    }

    //---------------------------------------------

    private ChatActivity _chat(int episodeId) throws Exception {
        // The episode travels as JSON text in the "episode" extra, encoded by the app's parser.
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra("episode", EpisodeJsonParser.ENCODER.encode(new Episode(episodeId)).toString());
        final ChatActivity chat = open(ChatActivity.class, intent);
        // Both waits make each test start from a loaded first page with live delivery already on.
        await(_subscribed(episodeId));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !((StatusAdapter<?>) ((RecyclerView) chat.findViewById(R.id.list)).getAdapter()).isLoading();
            }
        });
        return chat;
    }

    private static ChatMessagesPresenter.MessagesAdapter _adapter(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.list);
        // The list's adapter is a StatusAdapter wrapping the messages adapter. Item counts and
        // get(i) are read from the wrapped one.
        return (ChatMessagesPresenter.MessagesAdapter) ((StatusAdapter<?>) list.getAdapter()).getOriginalAdapter();
    }

    private static Callable<Boolean> _items(final ChatActivity chat, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return _adapter(chat).getItemCount() == count;
            }
        };
    }

    private static Callable<Boolean> _visible(final ChatActivity chat, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    /** This app's realtime client (not one of an earlier test's app) is subscribed to the episode's channel. */
    private static Callable<Boolean> _subscribed(final int episodeId) {
        // The manager is looked up once, but its _pusher field is read on every poll, so a client
        // created after this call is still seen.
        final ChatManager chats = di("_chatManager");
        return new Callable<Boolean>() {
            public Boolean call() {
                Pusher pusher = get(chats, "_pusher");
                // The channel is named "episode-" plus the id. A missing client or channel counts
                // as not subscribed.
                Channel channel = pusher != null ? pusher.getChannel("episode-" + episodeId) : null;
                return channel != null && channel.isSubscribed();
            }
        };
    }

    /** Exactly the given one of input, banned notice and unverified notice is visible. */
    private static void _assertForm(ChatActivity chat, int shown) {
        for (int id : new int[] {R.id.chat_send_message, R.id.chat_send_button, R.id.chat_status_banned, R.id.chat_status_unverified}) {
            // The send button goes with the input: when the input is expected, both must be
            // VISIBLE. Every other view must be INVISIBLE, not GONE.
            boolean visible = id == shown || (shown == R.id.chat_send_message && id == R.id.chat_send_button);
            assertEquals(visible ? View.VISIBLE : View.INVISIBLE, chat.findViewById(id).getVisibility());
        }
    }

}
