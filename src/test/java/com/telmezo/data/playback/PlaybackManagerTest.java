/*
 * Drives the playback manager through load, play, pause, seek, previous and next against the local
 * backend and the test player, using the app's clock in TestApp to move playback on. Each test
 * starts from _loadAndPlay, which loads an episode of show 7001 sorted oldest first, so the queue
 * runs 101, 102, 103. Other tests cover the end of an episode, an audio URL that answers 404 (read
 * back through a root-logger appender), and an ad slot served before episode 118.
 */
package com.telmezo.data.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.telmezo.TestApp;
import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.playback.PlaybackManager.State;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The app's PlaybackManager against the backend and ExoPlayer stand-ins.
 */
public class PlaybackManagerTest extends TestApp {
    /**
     * Base of the audio URLs served locally; the 404 test builds an episode URL from it that the
     * server does not know.
     */
    private static final String AUDIO = "http://localhost:8181/audio/";

    /**
     * A load never starts audio by itself: the state is LOADING right after load(), settles on
     * PAUSED, and only play() moves it to PLAYING.
     */
    private void _loadAndPlay(int episodeId) throws Exception {
        playback.load(new Episode(episodeId), new Show(7001).setEpisodesSorting(Show.SORTING_OLDEST));
        assertEquals(State.LOADING, playback.getState());
        awaitState(State.PAUSED);
        playback.play();
        awaitState(State.PLAYING);
    }

    @Test
    public void loadsPausedThenPlaysAndAdvancesWithTheClock() throws Exception {
        _loadAndPlay(102);

        assertEquals(102, playback.getCurrentEpisode().getEpisodeId());
        // The position is read after PLAYING is reached, so the 2000 ms advance below must show up
        // exactly as 2000 ms more.
        long start = playback.getPosition();
        advance(2000);
        assertEquals(start + 2000, playback.getPosition());
    }

    @Test
    public void pauseSeekPrevNextAct() throws Exception {
        _loadAndPlay(102);

        playback.pause();
        awaitState(State.PAUSED);
        // Seeking while paused sets the position at once, and the advance that follows must leave
        // it at 4000 because a paused player does not follow the clock.
        playback.seek(4000);
        assertEquals(4000, playback.getPosition());
        advance(1000);
        assertEquals(4000, playback.getPosition());

        // With oldest-first sorting, one step back from 102 is 101 and two steps on from 101 reach
        // 103.
        playback.movePrev();
        assertEquals(101, playback.getCurrentEpisode().getEpisodeId());
        playback.moveNext();
        playback.moveNext();
        assertEquals(103, playback.getCurrentEpisode().getEpisodeId());
        playback.play();
        awaitState(State.PLAYING);
    }

    @Test
    public void theNextEpisodePlaysAtTheEnd() throws Exception {
        _loadAndPlay(101);

        // Relies on 101's audio ending within the 3000 ms advanced, after which the manager must
        // start 102 on its own.
        advance(3000);
        awaitPlayback(102, State.PLAYING);
    }

    @Test
    public void audioAnswering404EndsPausedWithTheErrorLogged() throws Exception {
        // The episode carries its own single segment, so load() needs no episode lookup and goes
        // straight to the audio URL.
        Episode episode = new Episode(99999).setSegments(Collections.singletonList(
                new AudioSegment().setType(AudioSegment.Type.EPISODE).setHttpUrl(AUDIO + "99999.wav")));

        final StringBuilder errors = new StringBuilder();
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                // Messages of every level below ERROR add an empty string, so the buffer holds
                // only the error messages, joined with no separator.
                errors.append(event.getLevel() == Level.ERROR ? event.getFormattedMessage() : "");
            }
        };
        // A logback appender ignores events until it is started, so start() must come before it is
        // attached.
        appender.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(appender);

        playback.load(episode);
        playback.play();
        awaitState(State.PAUSED);
        assertFalse(playback.isPlaying());
        // Both words are searched in the joined error text, so they may come from one message or
        // two.
        assertTrue(errors.toString(), errors.toString().contains("Prepare error") && errors.toString().contains("404"));
    }

    @Test
    public void anAdSlotAsksTheAdsServerForAdsAndPlaysThem() throws Exception {
        // The ads config is fetched once the app is active: playing makes it so (in the background)
        _loadAndPlay(101);
        // Polled until the ad config is stored in the preferences; without it the later load would
        // find no ad slot to fill.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getAdConfig() != null;
            }
        });
        // Released and loaded again so that episode 118 is loaded with the ad config already
        // stored.
        playback.release();
        _loadAndPlay(118);

        // The stand-in serves ad 501 only for the slot's target (slot "preroll", category "food")
        assertEquals(501, playback.getCurrentPlayingAd().getAdId());
        // Advancing 3000 ms ends ad 501; the wait below then needs the ad over and the manager
        // back in PLAYING, now on the episode itself.
        advance(3000);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !playback.isPlayingAd() && playback.getState() == State.PLAYING;
            }
        });
        assertEquals(118, playback.getCurrentEpisode().getEpisodeId());
    }
}
