/*
 * Decodes the customapp_data response into UserApplicationData. DECODER reads the required
 * application object through the private APPLICATION_DECODER and the show through ShowJsonParser.
 * _parseColor turns the colour strings into ARGB ints. A missing application object, a missing
 * application_id or a malformed colour throws JSONException.
 */
package com.telmezo.custom.parsers;

import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.data.parsers.JsonDecoder;
import com.telmezo.data.parsers.ShowJsonParser;
import com.telmezo.data.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"application": {"application_id", "subscription_active", "help_email", "primary_color",
 * "accent_color", "cover_url"}, "show": {...}}. Colours are "#RRGGBB" strings.
 */
public final class UserApplicationDataJsonParser {

    private UserApplicationDataJsonParser() {}

    private static final JsonDecoder<UserApplication> APPLICATION_DECODER = new JsonDecoder<UserApplication>() {
        @Override
        public UserApplication decode(JSONObject json) throws JSONException {
            return new UserApplication(json.getInt("application_id"))
                .setSubscriptionActive(json.optBoolean("subscription_active"))
                .setHelpEmail(JsonUtil.optString(json, "help_email"))
                .setPrimaryColor(_parseColor(JsonUtil.optString(json, "primary_color")))
                .setAccentColor(_parseColor(JsonUtil.optString(json, "accent_color")))
                .setCoverUrl(JsonUtil.optString(json, "cover_url"));
        }
    };

    public static final JsonDecoder<UserApplicationData> DECODER = new JsonDecoder<UserApplicationData>() {
        @Override
        public UserApplicationData decode(JSONObject json) throws JSONException {
            return new UserApplicationData(
                APPLICATION_DECODER.decode(json.getJSONObject("application")),
                JsonUtil.optObject(json, "show", ShowJsonParser.DECODER)
            );
        }
    };

    /**
     * "#RRGGBB" (or "#AARRGGBB") to an ARGB int, opaque unless an alpha is given. Plain Java, so it
     * works off Android too.
     */
    private static int _parseColor(String color) throws JSONException {
        if (color == null) {
            // An absent colour becomes 0, a fully transparent ARGB value, instead of an error.
            return 0;
        }
        try {
            long value = Long.parseLong(color.startsWith("#") ? color.substring(1) : color, 16);
            // A string of up to seven characters gets alpha FF ORed in: "#336699" parses to
            // 0x336699, then 0x336699 | 0xFF000000 = 0xFF336699. A nine-character "#80336699"
            // keeps its own alpha 0x80. Parsing as long avoids overflow for values above
            // 0x7FFFFFFF before the int cast.
            return (int) (color.length() <= 7 ? value | 0xFF000000L : value);
        } catch (NumberFormatException e) {
            throw new JSONException("Invalid color: " + color);
        }
    }
}
