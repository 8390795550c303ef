/*
 * Tracks whether the device has no connection, Wi-Fi or a mobile link, and announces changes on
 * the event bus. The constructor takes a snapshot of the current state and then registers one
 * receiver for both broadcasts. Each broadcast calls _refresh, which re-reads getState and
 * publishes a NetworkStateChangeEvent only when the result differs from _lastState. _lastState is
 * the only mutable field, written by the constructor and then by the receiver.
 */
package com.telmezo.data.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.NetworkStateChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's connectivity. getState() reads the current value (any thread); a change seen by
 * the connectivity or airplane-mode broadcasts is published on NETWORK_STATE_CHANGE.
 */
public class NetworkService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkService.class);

    public enum State {
        NONE,
        WIFI,
        MOBILE
    }

    private final Context _context;
    private final EventBus _bus;
    private State _lastState;

    @SuppressWarnings("deprecation")
    public NetworkService(Context context, EventBus bus) {
        // Storing the application context ties the receiver registered below to the application
        // rather than to whatever component created this service.
        _context = context.getApplicationContext();
        _bus = bus;
        // Seeded before the receiver is registered, so the first broadcast is compared against the
        // real starting state and does not publish a change that never happened.
        _lastState = getState();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        _context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                _refresh();
            }
        }, filter);
    }

    @SuppressWarnings("deprecation")
    public State getState() {
        ConnectivityManager manager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return State.NONE;
        }
        int type = info.getType();
        // Ethernet is reported as WIFI; any other connected network type falls through to MOBILE.
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ? State.WIFI : State.MOBILE;
    }

    public boolean isAirplaneModeEnabled() {
        // An absent setting reads as 0, meaning off; any nonzero value means airplane mode is on.
        return Settings.Global.getInt(_context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void _refresh() {
        State state = getState();
        // Broadcasts that leave the state unchanged stop here, for example an airplane-mode toggle
        // while still disconnected, so subscribers only hear of actual transitions.
        if (state == _lastState) {
            return;
        }
        LOGGER.info("Network state: {} -> {}", _lastState, state);
        _lastState = state;
        _bus.publish(EventQueues.NETWORK_STATE_CHANGE, NetworkStateChangeEvent.create(state));
    }
}
