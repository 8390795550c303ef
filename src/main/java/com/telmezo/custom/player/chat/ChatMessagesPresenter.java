/*
 * Plugs a deduplicating adapter and an offset-based pager into ListPresenter. Between
 * onViewCreated and onDestroyView it adds two things: a live subscription that prepends each
 * realtime message, and an adapter observer that marks the top message read whenever rows are
 * inserted. The pager asks for 20 messages at the offset reached so far. Paged and live messages
 * meet in the same adapter, which drops any message it already lists.
 */
package com.telmezo.custom.player.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.ListPresenter;
import com.telmezo.custom.common.adapter.ItemAdapter;
import com.telmezo.custom.common.adapter.RxAdapter;
import com.telmezo.custom.common.pager.Pager;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.managers.ChatManager;
import com.telmezo.data.managers.EpisodeManager;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeMessage;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The episode's messages, newest first (on top): pages of episode_messages plus the ones arriving
 * live. What the list shows counts as read.
 */
public class ChatMessagesPresenter extends ListPresenter<EpisodeMessage> {

    private static final int PAGE_SIZE = 20;

    @Inject ChatManager _chatManager;
    @Inject EpisodeManager _episodeManager;

    private final Episode _episode;
    /**
     * Created with the presenter and returned by _createAdapter, so the observer and the live
     * handler reach the same instance the list shows.
     */
    private final MessagesAdapter _adapter = new MessagesAdapter();
    private Disposable _liveSubscription;

    public ChatMessagesPresenter(Episode episode, DataManager dataManager) {
        super(dataManager);
        _episode = episode;

        Application.injector().inject(this);
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedState) {
        super.onViewCreated(activity, view, savedState);

        // Registered with the view and removed in onDestroyView, so inserts while no view exists
        // mark nothing read.
        _adapter.registerAdapterDataObserver(_markRead);
        _liveSubscription = _chatManager.observeRealtimeMessages(_episode)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleNewMessage());
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        _liveSubscription.dispose();
        _adapter.unregisterAdapterDataObserver(_markRead);

        super.onDestroyView(activity);
    }

    @Override
    protected RxAdapter<EpisodeMessage, ? extends RecyclerView.ViewHolder> _createAdapter() {
        return _adapter;
    }

    @Override
    protected Pager<EpisodeMessage> _createPager() {
        return new MessagesPager();
    }

    @Override
    protected RecyclerView.LayoutManager _createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    private final RecyclerView.AdapterDataObserver _markRead = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Marks up to the message at position 0, whatever range was inserted, so a page
            // appended at the bottom re-marks the same top message. Since itemCount is positive on
            // an insert, get(0) exists. Other notifications, such as onChanged, are not overridden
            // and mark nothing.
            _chatManager.markRead(_episode, _adapter.get(0).getMessageId());
        }
    };

    private class HandleNewMessage extends DefaultConsumer<EpisodeMessage> {

        @Override
        protected void _accept(EpisodeMessage message) {
            // prepend drops a duplicate, yet the scroll check below still runs.
            _adapter.prepend(message);

            // Follow the new message when the list shows the newest ones
            LinearLayoutManager layout = (LinearLayoutManager) getListView().getLayoutManager();
            // A first visible position of 0 or 1 counts as showing the newest, allowing for the
            // row just inserted above. At 5 the reader stays on the older messages.
            if (layout.findFirstVisibleItemPosition() <= 1) {
                layout.scrollToPosition(0);
            }
        }
    }

    private class MessagesPager implements Pager<EpisodeMessage> {

        /**
         * Volatile because the mapping below may run on a different thread from the one calling
         * nextPage or reset.
         */
        private volatile int _offset;
        private volatile boolean _hasMore = true;

        @Override
        public Observable<List<EpisodeMessage>> refresh() {
            reset();
            return nextPage();
        }

        @Override
        public Observable<List<EpisodeMessage>> nextPage() {
            // Captured when the request is built; the mapped result adds the page's size to it.
            // Example: offset 20 with 20 items sets 40, and with 7 items sets 27.
            final int offset = _offset;

            return _episodeManager.getMessages(_episode, offset, PAGE_SIZE)
                    .map(new Function<ApiPager<EpisodeMessage>, List<EpisodeMessage>>() {
                        @Override
                        public List<EpisodeMessage> apply(ApiPager<EpisodeMessage> page) {
                            _offset = offset + page.getItems().size();
                            // The server's hasMore flag, not a short page, decides whether another
                            // page is requested.
                            _hasMore = page.hasMore();
                            return page.getItems();
                        }
                    });
        }

        @Override
        public boolean hasNextPage() {
            return _hasMore;
        }

        @Override
        public void reset() {
            _offset = 0;
            _hasMore = true;
        }
    }

    /**
     * Rows of messages; a message already listed (live and paged) is shown once.
     */
    static class MessagesAdapter extends ItemAdapter<EpisodeMessage, MessageViewHolder> {

        @Override
        public void onNext(List<EpisodeMessage> items) {
            // Keeps input order and drops any message already in the adapter or repeated within
            // this batch, judged by EpisodeMessage.equals. Example: with m1 in the adapter, input
            // [m1, m2, m2] passes on [m2].
            List<EpisodeMessage> added = new ArrayList<>();
            for (EpisodeMessage message : items) {
                if (getItemIndex(message) < 0 && !added.contains(message)) {
                    added.add(message);
                }
            }
            super.onNext(added);
        }

        void prepend(EpisodeMessage message) {
            if (getItemIndex(message) < 0) {
                _insert(0, message);
            }
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            EpisodeMessage message = get(position);
            // A message without an author shows no name instead of failing.
            holder._author.setText(message.getAuthor() != null ? message.getAuthor().getFullname() : null);
            holder._text.setText(message.getText());
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {

        final TextView _author;
        final TextView _text;

        MessageViewHolder(View view) {
            super(view);
            _author = (TextView) view.findViewById(R.id.chat_message_author);
            _text = (TextView) view.findViewById(R.id.chat_message_text);
        }
    }
}
