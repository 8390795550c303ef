/*
 * Carries a country value. EventQueues uses this one type for both the device country queue and
 * the contents country queue.
 */
package com.telmezo.data.events;

public class CountryChangeEvent {

    private final String _country;

    private CountryChangeEvent(String country) {
        _country = country;
    }

    public static CountryChangeEvent create(String country) {
        return new CountryChangeEvent(country);
    }

    public String getCountry() {
        return _country;
    }
}
