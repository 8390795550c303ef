/*
 * Carries a language value, published on the contents language queue. The string is stored exactly
 * as passed, with no checks.
 */
package com.telmezo.data.events;

public class LanguageChangeEvent {

    private final String _language;

    private LanguageChangeEvent(String language) {
        _language = language;
    }

    public static LanguageChangeEvent create(String language) {
        return new LanguageChangeEvent(language);
    }

    public String getLanguage() {
        return _language;
    }
}
