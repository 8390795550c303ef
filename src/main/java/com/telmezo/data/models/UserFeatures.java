/*
 * Immutable, serializable holder of one per-user feature flag, built by UserJsonParser from the
 * "features" object.
 */
package com.telmezo.data.models;

import java.io.Serializable;

public class UserFeatures implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean _ihrTalentEnabled;

    public UserFeatures(boolean ihrTalentEnabled) {
        _ihrTalentEnabled = ihrTalentEnabled;
    }

    public boolean isIHRTalentEnabled() {
        return _ihrTalentEnabled;
    }
}
