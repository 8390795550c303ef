package com.telmezo.data.models;

/**
 * Ads configuration from the ads server.
 */
public class AdConfig {

    private boolean _enabled;
    /**
     * EU clients get ads without the advertising id.
     */
    private boolean _clientEU;

    public boolean getEnabled() {
        return _enabled;
    }

    public AdConfig setEnabled(boolean enabled) {
        _enabled = enabled;
        return this;
    }

    public boolean isClientEU() {
        return _clientEU;
    }

    public AdConfig setClientEU(boolean clientEU) {
        _clientEU = clientEU;
        return this;
    }

    @Override
    public String toString() {
        return "{ AdConfig enabled: " + _enabled + ", clientEU: " + _clientEU + " }";
    }
}
