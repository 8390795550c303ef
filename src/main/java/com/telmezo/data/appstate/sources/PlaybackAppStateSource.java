/*
 * Reports whether playback is running as an app-state source. The active flag starts from the
 * constructor value. Once attached, each playback-state event from the bus replaces it and calls
 * notifySourceStateChanged, so listeners can read the new value through isSourceActive.
 */
package com.telmezo.data.appstate.sources;

import com.telmezo.data.appstate.AppStateSource;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackStateChangeEvent;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.RxSchedulers;

import io.reactivex.disposables.Disposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackAppStateSource extends AppStateSource{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PlaybackAppStateSource.class);
    
    private final EventBus _bus;
    private boolean _isPlaying;
    
    private Disposable _subscription;
    
    public PlaybackAppStateSource(EventBus bus, boolean isPlaying) {
        _bus = bus;
        _isPlaying = isPlaying;
    }
    
    
    
    protected void _onAttached() {
        // This guard keeps a repeated attach from subscribing the same consumer to the bus a
        // second time.
        if(_subscription != null) {
            return;
        }
        
        // Events are delivered on the main thread, so _isPlaying is only written there by the
        // consumer.
        _subscription = _bus.queue(EventQueues.PLAYBACK_STATE_CHANGE)
                .observeOn(RxSchedulers.mainThread())
                .subscribe(_consumer);
    }

    @Override
    public boolean isSourceActive() {
        return _isPlaying;
    }
    
       
    /**
     * This is a field initializer, so it runs at construction, before any _onAttached call can
     * subscribe it.
     */
    private DefaultConsumer<PlaybackStateChangeEvent> _consumer = new DefaultConsumer<PlaybackStateChangeEvent>() {
        protected void _accept(PlaybackStateChangeEvent event) {
            LOGGER.debug("playback state changed: {}", event.getState());
            
            _isPlaying = event.isPlaying();
            notifySourceStateChanged();
        }
    };
    

}
