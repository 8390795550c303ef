package com.telmezo.data.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telmezo.TestApp;
import com.telmezo.data.events.ChannelEpisodesChangeEvent;
import com.telmezo.data.events.ChannelStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.Channel;
import com.telmezo.data.models.Episode;
import com.telmezo.data.playback.PlaybackManager.State;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A channel plays from its stored episodes, and its changes reach the playback as PlaybackManager's
 * handlers say. Nothing in the app publishes those changes: the test does, as a channel updater
 * would after storing new channel episodes.
 */
public class ChannelPlaybackTest extends TestApp {

    /** A new first episode of the channel (sort below the others), then the change event. */
    private void _publish(ChannelRepository channels, Channel channel, int episodeId, int sort, boolean breaking) {
        Episode episode = episodes.getEpisode(episodeId).blockingFirst();
        channels.upsertChannelEpisodeDatabase(channel.getChannelId(), episode, breaking, sort).blockingFirst();
        bus.publish(EventQueues.CHANNEL_EPISODES_CHANGE, ChannelEpisodesChangeEvent.create(channel));
    }

    private void _awaitQueue(final String ids) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StringBuilder queue = new StringBuilder();
                for (Episode episode : playback.getEpisodes()) {
                    queue.append(episode.getEpisodeId()).append(' ');
                }
                return queue.toString().trim().equals(ids);
            }
        });
    }

    @Test
    public void aChannelPlaysAndFollowsItsChanges() throws Exception {
        ChannelRepository channels = get(playback, "_channelRepository");
        Channel channel = channels.getChanges(0, 0, null).blockingFirst().getItems().get(0).getModel();

        playback.load(channel);
        awaitPlayback(125, State.PAUSED);
        assertEquals("Destaques", playback.getCurrentContentTitle());
        assertEquals(episodes.getEpisode(125).blockingFirst().getTitle(), playback.getCurrentContentSubtitle());
        assertEquals(channel.getSquareImageOriginalUrl(), playback.getCurrentContentImageUrl());
        _awaitQueue("125 124 120 123");
        playback.play();
        awaitPlayback(125, State.PLAYING);

        // Playing its first episode: the queue is paged again around it
        _publish(channels, channel, 110, 9, false);
        _awaitQueue("125 124 120 123 110");
        // A new first episode: queued before the current one, which goes on playing
        _publish(channels, channel, 111, 0, false);
        _awaitQueue("111 125 124 120 123 110");
        assertEquals(State.PLAYING, playback.getState());
        assertEquals(125, playback.getCurrentEpisode().getEpisodeId());
        // A breaking one is played at once
        _publish(channels, channel, 112, -1, true);
        awaitPlayback(112, State.PLAYING);
        // Not playing: the channel is loaded again from its (new) first episode
        playback.pause();
        _publish(channels, channel, 113, -2, false);
        awaitPlayback(113, State.PAUSED);

        bus.publish(EventQueues.CHANNEL_STATE_CHANGE, ChannelStateChangeEvent.create(ChannelStateChangeEvent.State.REMOVED,
                Collections.singletonList(new Channel(1))));
        awaitState(State.NONE);
        assertNull(playback.getCurrentEpisode());
    }
}
