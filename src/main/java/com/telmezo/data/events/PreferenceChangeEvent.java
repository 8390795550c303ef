/*
 * Names a preference whose value changed. Only the key travels, so subscribers read the new value
 * from the preferences themselves.
 */
package com.telmezo.data.events;

public class PreferenceChangeEvent {

    private final String _name;

    private PreferenceChangeEvent(String name) {
        _name = name;
    }

    /**
     * name is the preference key.
     */
    public static PreferenceChangeEvent create(String name) {
        return new PreferenceChangeEvent(name);
    }

    public String getName() {
        return _name;
    }
}
