package com.telmezo.data.managers;

import android.content.SharedPreferences;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeMessage;
import com.telmezo.data.models.User;
import com.telmezo.data.parsers.EpisodeMessageJsonParser;
import com.telmezo.data.parsers.UserJsonParser;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.JsonUtil;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The realtime side of episode chats (Pusher channels "episode-<id>": new messages, users blocked
 * and unblocked by the show's author) and the unread messages of the current episode. The last
 * message seen of each episode is kept in the preferences. State is touched on the main thread.
 */
public class ChatManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatManager.class);

    private static final String EVENT_MESSAGE = "new_message";
    private static final String EVENT_BLOCKED = "user_blocked";
    private static final String EVENT_UNBLOCKED = "user_unblocked";
    private static final int UNREAD_PAGE_SIZE = 20;

    private final EpisodeManager _episodeManager;
    private final UserManager _userManager;
    private final SharedPreferences _preferences;
    private final String _pusherKey;
    private final String _pusherHost;

    private final Subject<EpisodeMessage> _messages = PublishSubject.<EpisodeMessage>create().toSerialized();
    private final Subject<User> _blocked = PublishSubject.<User>create().toSerialized();
    private final Subject<User> _unblocked = PublishSubject.<User>create().toSerialized();
    private final Subject<ChatUnreadChange> _unreadChanges = PublishSubject.<ChatUnreadChange>create().toSerialized();

    private Pusher _pusher;
    // Channel name -> number of listeners
    private final Map<String, Integer> _channels = new HashMap<>();
    private Episode _current;
    private final Set<Integer> _unread = new HashSet<>();
    private Disposable _unreadFetch;

    /**
     * pusherHost: "host:port" of the realtime websocket (not TLS).
     */
    public ChatManager(EpisodeManager episodeManager, UserManager userManager, SharedPreferences preferences, String pusherKey, String pusherHost) {
        _episodeManager = episodeManager;
        _userManager = userManager;
        _preferences = preferences;
        _pusherKey = pusherKey;
        _pusherHost = pusherHost;

        _messages.observeOn(RxSchedulers.mainThread()).subscribe(new DefaultConsumer<EpisodeMessage>() {
            @Override
            protected void _accept(EpisodeMessage message) {
                if (_current != null && message.getEpisodeId() == _current.getEpisodeId() && _addUnread(message)) {
                    _unreadChanges.onNext(new ChatUnreadChange(_current));
                }
            }
        });
    }

    /**
     * Follows the unread messages of this episode (null: none).
     */
    public void switchTo(Episode episode) {
        if (ObjectUtil.safeEquals(_current, episode)) {
            return;
        }

        if (_current != null) {
            _release(_channel(_current));
        }
        if (_unreadFetch != null) {
            _unreadFetch.dispose();
        }

        _current = episode;
        _unread.clear();

        if (episode == null) {
            return;
        }

        _retain(_channel(episode));
        _unreadFetch = _episodeManager.getMessages(episode, 0, UNREAD_PAGE_SIZE)
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribeWith(new DefaultObserver<ApiPager<EpisodeMessage>>() {
                    @Override
                    protected void _onNext(ApiPager<EpisodeMessage> page) {
                        boolean changed = false;
                        for (EpisodeMessage message : page.getItems()) {
                            changed |= _addUnread(message);
                        }
                        if (changed) {
                            _unreadChanges.onNext(new ChatUnreadChange(_current));
                        }
                    }
                });
    }

    public int getUnreadCount(Episode episode) {
        return ObjectUtil.safeEquals(_current, episode) ? _unread.size() : 0;
    }

    /**
     * The user has seen the episode's messages up to this one.
     */
    public void markRead(Episode episode, int messageId) {
        if (messageId > _lastSeen(episode.getEpisodeId())) {
            _preferences.edit().putInt("spChatLastSeen_" + episode.getEpisodeId(), messageId).apply();
        }

        if (!ObjectUtil.safeEquals(_current, episode)) {
            return;
        }

        boolean changed = false;
        for (Iterator<Integer> it = _unread.iterator(); it.hasNext(); ) {
            if (it.next() <= messageId) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            _unreadChanges.onNext(new ChatUnreadChange(episode));
        }
    }

    public Observable<ChatUnreadChange> observeRealtimeUnreadMessages() {
        return _unreadChanges;
    }

    /**
     * New messages of the episode, listened to while subscribed.
     */
    public Observable<EpisodeMessage> observeRealtimeMessages(final Episode episode) {
        final String channel = _channel(episode);

        return _messages
                .filter(new Predicate<EpisodeMessage>() {
                    @Override
                    public boolean test(EpisodeMessage message) {
                        return message.getEpisodeId() == episode.getEpisodeId();
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable d) {
                        _retain(channel);
                    }
                })
                .doOnDispose(new Action() {
                    @Override
                    public void run() {
                        _release(channel);
                    }
                });
    }

    public Observable<User> observeRealtimeBlockedUser() {
        return _blocked;
    }

    public Observable<User> observeRealtimeUnblockedUser() {
        return _unblocked;
    }

    private boolean _addUnread(EpisodeMessage message) {
        User author = message.getAuthor();
        if (message.getMessageId() <= _lastSeen(message.getEpisodeId())
                || (author != null && author.getUserId() == _userManager.getLoggedUserId())) {
            return false;
        }
        return _unread.add(message.getMessageId());
    }

    private int _lastSeen(int episodeId) {
        return _preferences.getInt("spChatLastSeen_" + episodeId, 0);
    }

    private static String _channel(Episode episode) {
        return "episode-" + episode.getEpisodeId();
    }

    private synchronized void _retain(String channel) {
        if (_pusher == null) {
            int colon = _pusherHost.lastIndexOf(':');
            _pusher = new Pusher(_pusherKey, new PusherOptions()
                    .setEncrypted(false)
                    .setHost(_pusherHost.substring(0, colon))
                    .setWsPort(Integer.parseInt(_pusherHost.substring(colon + 1))));
            _pusher.connect();
        }

        Integer count = _channels.get(channel);
        if (count == null) {
            _pusher.subscribe(channel, new ChannelListener(), EVENT_MESSAGE, EVENT_BLOCKED, EVENT_UNBLOCKED);
            count = 0;
        }
        _channels.put(channel, count + 1);
    }

    private synchronized void _release(String channel) {
        Integer count = _channels.remove(channel);
        if (count != null && count > 1) {
            _channels.put(channel, count - 1);
        } else if (count != null) {
            _pusher.unsubscribe(channel);
        }
    }

    public static class ChatUnreadChange {

        private final Episode _episode;

        ChatUnreadChange(Episode episode) {
            _episode = episode;
        }

        public Episode getEpisode() {
            return _episode;
        }
    }

    /**
     * Runs on the Pusher client's thread.
     */
    private class ChannelListener implements ChannelEventListener {

        @Override
        public void onSubscriptionSucceeded(String channel) {
            LOGGER.debug("Subscribed to " + channel);
        }

        @Override
        public void onEvent(String channel, String event, String data) {
            if (EVENT_MESSAGE.equals(event)) {
                EpisodeMessage message = JsonUtil.safeJsonDecode(data, EpisodeMessageJsonParser.DECODER);
                if (message != null) {
                    _messages.onNext(message);
                }
                return;
            }

            User user = JsonUtil.safeJsonDecode(data, UserJsonParser.DECODER);
            if (user != null) {
                (EVENT_BLOCKED.equals(event) ? _blocked : _unblocked).onNext(user);
            }
        }
    }
}
