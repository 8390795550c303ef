/*
 * Holds one application's id, fixed at construction, along with a mutable subscription flag, help
 * address, two colours and cover URL. Each setter returns the same instance, so a decoder can fill
 * it in one chained expression. The class is Serializable so instances can be written by Java
 * serialization.
 */
package com.telmezo.custom.models;

import java.io.Serializable;

/**
 * The store application this app is built for: its subscription state and branding. Colours are
 * opaque ARGB ints.
 */
public class UserApplication implements Serializable {

    /**
     * Pinned serialization version, so deserialization does not depend on a computed class
     * fingerprint.
     */
    private static final long serialVersionUID = 1L;

    private final int _applicationId;
    private boolean _subscriptionActive;
    private String _helpEmail;
    /**
     * Stays 0, a fully transparent ARGB value, until set; the same holds for the accent colour.
     */
    private int _primaryColor;
    private int _accentColor;
    private String _coverUrl;

    public UserApplication(int applicationId) {
        _applicationId = applicationId;
    }

    public int getApplicationId() {
        return _applicationId;
    }

    public boolean getSubscriptionActive() {
        return _subscriptionActive;
    }

    public UserApplication setSubscriptionActive(boolean subscriptionActive) {
        _subscriptionActive = subscriptionActive;
        return this;
    }

    public String getHelpEmail() {
        return _helpEmail;
    }

    public UserApplication setHelpEmail(String helpEmail) {
        _helpEmail = helpEmail;
        return this;
    }

    public int getPrimaryColor() {
        return _primaryColor;
    }

    public UserApplication setPrimaryColor(int primaryColor) {
        _primaryColor = primaryColor;
        return this;
    }

    public int getAccentColor() {
        return _accentColor;
    }

    public UserApplication setAccentColor(int accentColor) {
        _accentColor = accentColor;
        return this;
    }

    public String getCoverUrl() {
        return _coverUrl;
    }

    public UserApplication setCoverUrl(String coverUrl) {
        _coverUrl = coverUrl;
        return this;
    }

    @Override
    public String toString() {
        // Shows only the id and the subscription flag; the branding fields are left out.
        return "{ UserApplication #" + _applicationId + ", subscription active: " + _subscriptionActive + " }";
    }
}
