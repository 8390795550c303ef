/*
 * Pairs an application with its show in one Serializable value whose two references are set once
 * by the constructor and never reassigned. Both referenced objects must themselves be serializable
 * for an instance to be written.
 */
package com.telmezo.custom.models;

import com.telmezo.data.models.Show;

import java.io.Serializable;

/**
 * The application and its show, as answered by customapp_data.
 */
public class UserApplicationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UserApplication _application;
    private final Show _show;

    public UserApplicationData(UserApplication application, Show show) {
        _application = application;
        _show = show;
    }

    public UserApplication getApplication() {
        return _application;
    }

    public Show getShow() {
        return _show;
    }

    @Override
    public String toString() {
        return "{ UserApplicationData " + _application + ", " + _show + " }";
    }
}
