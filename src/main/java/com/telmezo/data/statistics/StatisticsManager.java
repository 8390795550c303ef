/*
 * Turns each playback episode event from the bus into one POST to the backend: a START event goes
 * to statistics_plays and any other state to statistics_stops. The constructor subscribes once,
 * for the object's lifetime. HandlePlaybackEpisodeEvent turns the event's fields into string
 * params, and _post sends them on the io scheduler and discards the answer.
 */
package com.telmezo.data.statistics;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeEvent;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.FormatUtil;
import com.telmezo.data.util.ObjectUtil;

import java.util.Map;

/**
 * Reports listening to the backend: statistics_plays when an episode's play starts counting,
 * statistics_stops when it stops.
 */
public class StatisticsManager {

    private final ApiClient _api;

    public StatisticsManager(EventBus bus, ApiClient api) {
        _api = api;

        // Subscribed through a DefaultConsumer, so an exception while building one report is
        // logged and later events still arrive.
        bus.queue(EventQueues.PLAYBACK_EPISODE_EVENT).subscribe(new HandlePlaybackEpisodeEvent());
    }

    /**
     * Fire-and-forget: the request runs on io, and a DefaultObserver with no overrides only logs
     * an error, so a failure goes no further than the log.
     */
    private void _post(String route, Map<String, String> params) {
        _api.request(new ApiClient.RequestBuilder<Void>()
                        .post()
                        .route(route)
                        .bodyParams(params)
                        .background(true))
                .subscribeOn(RxSchedulers.io())
                .subscribe(new DefaultObserver<Void>() {});
    }

    private class HandlePlaybackEpisodeEvent extends DefaultConsumer<PlaybackEpisodeEvent> {
        @Override
        protected void _accept(PlaybackEpisodeEvent event) {
            String playedAt = FormatUtil.formatISODateTimeUTC(event.getStart());

            if (event.getState() == PlaybackEpisodeEvent.State.START) {
                _post("statistics_plays", ObjectUtil.mapStrings(
                        "episode_id", event.getEpisode().getEpisodeId(),
                        "position", event.getPosition(),
                        "played_at", playedAt,
                        "offline", event.isOffline()));
            } else {
                // Any state other than START reports a stop; a null stop date formats to null, and
                // mapStrings then leaves that param out.
                _post("statistics_stops", ObjectUtil.mapStrings(
                        "episode_id", event.getEpisode().getEpisodeId(),
                        "position", event.getPosition(),
                        "played_at", playedAt,
                        "stopped_at", FormatUtil.formatISODateTimeUTC(event.getStop()),
                        "ended", event.isEnded(),
                        "offline", event.isOffline()));
            }
        }
    }
}
