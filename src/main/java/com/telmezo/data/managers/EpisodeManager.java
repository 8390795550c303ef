package com.telmezo.data.managers;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponsePagerParser;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.http.HttpError;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeMessage;
import com.telmezo.data.parsers.EpisodeMessageJsonParser;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chat messages of episodes: pages of them and sending one.
 */
public class EpisodeManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EpisodeManager.class);

    private final EventBus _bus;
    private final ApiClient _api;

    public EpisodeManager(EventBus bus, ApiClient api) {
        _bus = bus;
        _api = api;
    }

    /**
     * A page of the episode's messages, newest first.
     */
    public Observable<ApiPager<EpisodeMessage>> getMessages(Episode episode, int offset, int limit) {
        return _api.request(new ApiClient.RequestBuilder<ApiPager<EpisodeMessage>>()
                .get()
                .route("episode_messages")
                .urlParams(ObjectUtil.mapStrings("episode_id", episode.getEpisodeId(), "offset", offset, "limit", limit))
                .parser(new ApiResponsePagerParser<EpisodeMessage>(EpisodeMessageJsonParser.DECODER)));
    }

    /**
     * Sends a message as the logged user; the outcome goes to EPISODE_MESSAGE_SEND_STATE_CHANGE.
     */
    public void postMessage(final Episode episode, String text) {
        _bus.publish(EventQueues.EPISODE_MESSAGE_SEND_STATE_CHANGE, EpisodeMessageSendStateChangeEvent.sending(episode));

        _api.request(new ApiClient.RequestBuilder<Void>()
                .post()
                .route("episode_messages")
                .urlParams(ObjectUtil.mapStrings("episode_id", episode.getEpisodeId()))
                .bodyParams(ObjectUtil.mapStrings("text", text)))
            .subscribeOn(RxSchedulers.io())
            .subscribe(new DefaultObserver<Void>() {
                @Override
                protected void _onCompleted() {
                    _bus.publish(EventQueues.EPISODE_MESSAGE_SEND_STATE_CHANGE, EpisodeMessageSendStateChangeEvent.sent(episode));
                }

                @Override
                protected void _onError(Throwable e) {
                    int code = e instanceof HttpError ? ((HttpError) e).getCode() : 0;
                    LOGGER.warn("Unable to send message to episode " + episode.getEpisodeId() + ": " + e.getMessage());
                    _bus.publish(EventQueues.EPISODE_MESSAGE_SEND_STATE_CHANGE,
                            EpisodeMessageSendStateChangeEvent.sendFailure(episode, code == 401 || code == 403));
                }
            });
    }
}
