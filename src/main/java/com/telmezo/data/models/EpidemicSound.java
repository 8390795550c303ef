package com.telmezo.data.models;

import java.io.Serializable;

/**
 * The user's Epidemic Sound (music library) access.
 */
public class EpidemicSound implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean _enabled;

    public EpidemicSound(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }
}
