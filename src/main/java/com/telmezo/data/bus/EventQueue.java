package com.telmezo.data.bus;

/**
 * A typed key of the bus: each queue carries events of one type.
 */
public final class EventQueue<T> {

    private final String _name;

    public EventQueue(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
