/*
 * Decodes and encodes audio ads with their optional audio part and banner list. The public DECODER
 * and ENCODER handle the top-level ad and hand banners to the private banner codec. The shared
 * _decodeTrackings and _encodeTrackings helpers turn each event_trackings object into a map from
 * enum event to tracking list and back. Enum keys are written with Json.enumName and read with
 * Json.optEnum or matched by that same lower-case name, so both directions agree.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdAudio;
import com.telmezo.data.models.AudioAdBanner;
import com.telmezo.data.models.AudioAdEventTracking;
import com.telmezo.data.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AudioAd <-> JSON: {"ad_id", "audio": {"url", "event_trackings"}, "banners": [{"size", "content",
 * "click_url", "event_trackings"}], "event_trackings"}, where event_trackings maps a lower-case event
 * name to an array of tracking URLs.
 */
public final class AudioAdJsonParser {

    private AudioAdJsonParser() {}

    /**
     * A missing or unrecognised size becomes null through Json.optEnum; banner trackings are keyed
     * by AudioAdBanner.Event, not by AudioAd.Event.
     */
    private static final JsonDecoder<AudioAdBanner> BANNER_DECODER = new JsonDecoder<AudioAdBanner>() {
        @Override
        public AudioAdBanner decode(JSONObject json) throws JSONException {
            return new AudioAdBanner()
                .setSize(Json.optEnum(json, "size", AudioAdBanner.Size.class))
                .setContent(JsonUtil.optString(json, "content"))
                .setClickUrl(JsonUtil.optString(json, "click_url"))
                .setEventTrackings(_decodeTrackings(json, AudioAdBanner.Event.class));
        }
    };

    private static final JsonEncoder<AudioAdBanner> BANNER_ENCODER = new JsonEncoder<AudioAdBanner>() {
        @Override
        public JSONObject encode(AudioAdBanner b) throws JSONException {
            return new JSONObject()
                .put("size", Json.enumName(b.getSize()))
                .put("content", b.getContent())
                .put("click_url", b.getClickUrl())
                .put("event_trackings", _encodeTrackings(b.getEventTrackings()));
        }
    };

    public static final JsonDecoder<AudioAd> DECODER = new JsonDecoder<AudioAd>() {
        @Override
        public AudioAd decode(JSONObject json) throws JSONException {
            JSONObject audio = json.optJSONObject("audio");
            // ad_id is the only required key: getInt throws JSONException when it is missing,
            // which fails the whole ad. A missing audio object leaves audio null, and the audio
            // part's trackings use the same AudioAd.Event enum as the ad itself.
            return new AudioAd(json.getInt("ad_id"))
                .setAudio(audio != null ? new AudioAdAudio(JsonUtil.optString(audio, "url")).setEventTrackings(_decodeTrackings(audio, AudioAd.Event.class)) : null)
                .setBanners(JsonUtil.optList(json, "banners", BANNER_DECODER))
                .setEventTrackings(_decodeTrackings(json, AudioAd.Event.class));
        }
    };

    public static final JsonEncoder<AudioAd> ENCODER = new JsonEncoder<AudioAd>() {
        @Override
        public JSONObject encode(AudioAd ad) throws JSONException {
            AudioAdAudio audio = ad.getAudio();
            // A null audio, banner list or tracking map becomes a null value, and org.json's put
            // then drops that key instead of writing an empty object.
            return new JSONObject()
                .put("ad_id", ad.getAdId())
                .put("audio", audio != null ? new JSONObject().put("url", audio.getUrl()).put("event_trackings", _encodeTrackings(audio.getEventTrackings())) : null)
                .put("banners", Json.array(ad.getBanners(), BANNER_ENCODER))
                .put("event_trackings", _encodeTrackings(ad.getEventTrackings()));
        }
    };

    /**
     * Builds the map by checking, for each constant of the enum, whether an array exists under its
     * lower-case name. JSON keys the enum lacks are ignored, and an empty array gives an empty
     * list. For example, {"start": ["u1"]} with an enum holding START gives {START: [u1]}. Returns
     * null rather than an empty map when event_trackings is absent.
     */
    private static <E extends Enum<E>> HashMap<E, List<AudioAdEventTracking>> _decodeTrackings(JSONObject json, Class<E> type) {
        JSONObject trackings = json.optJSONObject("event_trackings");
        if (trackings == null) {
            return null;
        }
        HashMap<E, List<AudioAdEventTracking>> map = new HashMap<>();
        for (E event : type.getEnumConstants()) {
            String[] urls = Json.optStrings(trackings, Json.enumName(event));
            if (urls != null) {
                List<AudioAdEventTracking> list = new ArrayList<>(urls.length);
                for (String url : urls) {
                    list.add(new AudioAdEventTracking(url));
                }
                map.put(event, list);
            }
        }
        return map;
    }

    /**
     * Writes each entry's URLs in list order under the lower-case event name; a null map returns
     * null, so the caller's put omits the key.
     */
    private static JSONObject _encodeTrackings(Map<? extends Enum<?>, List<AudioAdEventTracking>> map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<? extends Enum<?>, List<AudioAdEventTracking>> entry : map.entrySet()) {
            JSONArray urls = new JSONArray();
            for (AudioAdEventTracking tracking : entry.getValue()) {
                urls.put(tracking.getUrl());
            }
            json.put(Json.enumName(entry.getKey()), urls);
        }
        return json;
    }
}
