/*
 * Plays an audio resource named by a URL through ExoPlayer by filling in the superclass's
 * protected hooks for loading, playing, pausing, seeking, reading position and duration, and
 * releasing. _load builds a SimpleExoPlayer, attaches the listener, applies the stored speed and
 * prepares a media source: file URIs read from disk, anything else goes over HTTP, and a fixed set
 * of audio extractors parses the stream. The inner listener maps ExoPlayer state changes and
 * errors onto the inherited state through _setState, wrapping HTTP status failures in HttpError.
 * The hooks that use the player check it for null, so calls before _load or after _release do
 * nothing or return 0.
 */
package com.telmezo.data.playback.players;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.extractor.wav.WavExtractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.http.HttpError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exoplayer implementation of a player for a URL resource (HTTP or local file), like an audio podcast episode.
 */
public class UrlPlayerExo extends AsyncPlayer {
    /**
     * Logger
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(UrlPlayerExo.class);

    /**
     * The player.
     */
    private SimpleExoPlayer _exoPlayer;

    /**
     * Exoplayer events listener.
     */
    private final ExoPlayerListener _exoPlayerListener;

    /**
     * The resource URL.
     */
    private final String _resourceUrl;

    /**
     * Application context.
     */
    private final Context _context;

    /**
     * User agent used by Exoplayer to download the resource.
     */
    private final String _userAgent;

    /**
     * Constructor.
     *
     * @param context
     * @param config
     * @param name
     * @param resourceUrl
     */
    public UrlPlayerExo(Context context, AppConfig config, String name, String resourceUrl) {
        super(name + "_EXO");

        _context = context;
        _resourceUrl = resourceUrl;
        // Read once here and used only when _createMediaSource builds the HTTP data source
        // factory.
        _userAgent = config.getUserAgent();
        // One listener instance is kept so that _release removes the very object that _load added.
        _exoPlayerListener = new ExoPlayerListener();
    }

    @Override
    public void setSpeed(float speed) {
        // The superclass keeps the speed, so it survives while no player exists; _load applies
        // getSpeed() when it creates one.
        super.setSpeed(speed);

        if (_exoPlayer != null) {
            // A pitch of 1 leaves pitch unchanged while the speed varies.
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(getSpeed(), 1));
        }
    }

    @Override
    protected void _load() {
        _exoPlayer = _instanceExoPlayer();
        // With playWhenReady false, prepare only buffers; sound starts when _play sets it to true.
        _exoPlayer.setPlayWhenReady(false);
        // The listener is attached before prepare so the READY transition that ends loading is not
        // missed.
        _exoPlayer.addListener(_exoPlayerListener);
        _exoPlayer.setPlaybackParameters(new PlaybackParameters(getSpeed(), 1));
        _exoPlayer.prepare(_createMediaSource()); // Start loading

    }

    @Override
    protected void _play() {
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    protected void _pause() {
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void _seek(long position) {
        if (_exoPlayer != null) {
            _exoPlayer.seekTo(position);
        }
    }

    @Override
    protected long _getPosition() {
        if (_exoPlayer != null) {
            return _exoPlayer.getCurrentPosition();
        }

        return 0L;
    }

    @Override
    protected long _getDuration() {
        // ExoPlayer reports an unknown duration as a negative value, which the max clamps to 0.
        return _exoPlayer != null ? Math.max(0L, _exoPlayer.getDuration()) : 0L;
    }

    @Override
    protected boolean _canSeekWhileLoading() {
        return true;
    }

    @Override
    protected void _release() {
        if (_exoPlayer != null) {
            // The listener is removed first so that the stop below sends no state changes into
            // _setState.
            _exoPlayer.removeListener(_exoPlayerListener);
            _exoPlayer.stop();
            _exoPlayer.release();
            // Clearing the field turns the other hooks into no-ops until the next _load.
            _exoPlayer = null;
        }
    }

    protected SimpleExoPlayer _instanceExoPlayer() {
        // FixedTrackSelection keeps each renderer on a single track instead of switching between
        // tracks.
        return ExoPlayerFactory.newSimpleInstance(
                new DefaultRenderersFactory(_context),
                new DefaultTrackSelector(new FixedTrackSelection.Factory()),
                new DefaultLoadControl()
        );
    }

    protected Uri _createResourceUri() {
        return Uri.parse(_resourceUrl);
    }

    protected MediaSource _createMediaSource() {
        Uri uri = _createResourceUri();
        DataSource.Factory dataSourceFactory;

        // The comparison is case-sensitive, and a URI with no scheme gives null here, so both
        // cases take the HTTP branch.
        if ("file".equals(uri.getScheme())) {
            dataSourceFactory = new FileDataSourceFactory();
        } else {
            // No transfer listener and the default connect and read timeouts are used; the last
            // argument enables redirects between http and https.
            dataSourceFactory = new DefaultHttpDataSourceFactory(this._userAgent, null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true); // Allow cross protocol redirects (ie. from http to https)
        }

        return new ExtractorMediaSource.Factory(dataSourceFactory)
            .setExtractorsFactory(new AudioExtractorsFactory()) // Statically set a custom ExtractorsFactory
            .createMediaSource(uri);
    }

    private static class AudioExtractorsFactory implements ExtractorsFactory {
        @Override
        public Extractor[] createExtractors() {
            // ExoPlayer sniffs the input with each extractor in array order and uses the first
            // that recognizes it; a stream none of these seven formats recognize is reported
            // through onPlayerError.
            Extractor[] extractors = new Extractor[7];

            extractors[0] = new Mp3Extractor(3);
            extractors[1] = new Mp4Extractor();
            extractors[2] = new FragmentedMp4Extractor();
            extractors[3] = new AdtsExtractor();
            extractors[4] = new TsExtractor();
            extractors[5] = new WavExtractor();
            extractors[6] = new OggExtractor();

            return extractors;
        }
    }

    private class ExoPlayerListener extends com.google.android.exoplayer2.Player.DefaultEventListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onPlayerStateChanged(boolean aPlayWhenReady, int aPlaybackState) {
            // Idle and any other states fall through with no change to the player state.
            switch (aPlaybackState) {
                /*
                 * Resource is buffering.
                 */
                case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                    // Buffering counts only while playing, so buffering during loading or while
                    // paused leaves the state alone.
                    if (getState() == Player.State.PLAYING) {
                        LOGGER.debug(String.format("[%s] Start buffering (resourceUrl: %s) ", getName(), _resourceUrl));

                        _setState(Player.State.BUFFERING);
                    }
                    break;

                /*
                 * Resource is ready, it can be played or already playing.
                 */
                case com.google.android.exoplayer2.Player.STATE_READY:
                    // Move from preparing to prepared status
                    if (isLoading()) {
                        // Loading is checked before the buffering case, so the first READY after
                        // prepare always yields LOADED; READY while paused changes nothing.
                        _setState(Player.State.LOADED);
                    }
                    // Move from buffering to playing status
                    else if (getState() == Player.State.BUFFERING) {
                        LOGGER.debug(String.format("[%s] Buffering completed (resourceUrl: %s) ", getName(), _resourceUrl));

                        // Restores PLAYING only when the earlier BUFFERING came from PLAYING, as
                        // set in the case above.
                        _setState(Player.State.PLAYING);
                    }
                    break;

                /*
                 * Playback terminated.
                 */
                case com.google.android.exoplayer2.Player.STATE_ENDED:
                    LOGGER.debug(String.format("[%s] Playback completed (resourceUrl: %s) ", getName(), _resourceUrl));

                    // Set whatever the current state is, including during loading.
                    _setState(Player.State.ENDED);
                    break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPlayerError(ExoPlaybackException aError) {
            Exception finalError = aError;

            // Only a bad HTTP status arrives as this cause; any other failure is passed on
            // unchanged as the ExoPlaybackException.
            if (aError.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                // For example, a 404 response becomes an HttpError carrying code 404 and the
                // ExoPlaybackException message.
                finalError = new HttpError(((HttpDataSource.InvalidResponseCodeException) aError.getCause()).responseCode, aError.getMessage());
            }

            // isLoading is read before _setState changes the state, so the log tells whether the
            // failure came during prepare or during playback.
            if (isLoading()) {
                LOGGER.error(String.format("[%s] Prepare error: %s (resourceUrl: %s)", getName(), finalError.getMessage(), _resourceUrl));
            } else {
                LOGGER.error(String.format("[%s] Playback error: %s (resourceUrl: %s)", getName(), finalError.getMessage(), _resourceUrl));
            }

            _setState(Player.State.ERROR, finalError);
        }
    }
}
