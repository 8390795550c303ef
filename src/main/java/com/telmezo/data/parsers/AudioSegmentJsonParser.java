/*
 * Converts an audio segment, including its optional string-to-string target map and nested audio
 * ad, to and from JSON, handing the ad to AudioAdJsonParser in both directions.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.AudioSegment;
import com.telmezo.data.util.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioSegmentJsonParser {

    private AudioSegmentJsonParser() {}

    public static final JsonDecoder<AudioSegment> DECODER = new JsonDecoder<AudioSegment>() {
        @Override
        public AudioSegment decode(JSONObject json) throws JSONException {
            // target stays null when the object is absent, so absent and empty {} remain distinct.
            // Each value is read with optString, so a JSON number 5 is stored as the string "5".
            HashMap<String, String> target = null;
            JSONObject targetJson = json.optJSONObject("target");
            if (targetJson != null) {
                target = new HashMap<>();
                for (Iterator<String> keys = targetJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    target.put(key, targetJson.optString(key));
                }
            }
            return new AudioSegment()
                .setType(Json.optEnum(json, "type", AudioSegment.Type.class))
                .setHttpUrl(JsonUtil.optString(json, "http_url"))
                .setExpiresAt(JsonUtil.optString(json, "expires_at"))
                .setTarget(target)
                .setAudioAd(JsonUtil.optObject(json, "audio_ad", AudioAdJsonParser.DECODER));
        }
    };

    public static final JsonEncoder<AudioSegment> ENCODER = new JsonEncoder<AudioSegment>() {
        @Override
        public JSONObject encode(AudioSegment s) throws JSONException {
            // new JSONObject(Map) takes the target's entries as keys; a null target, like any
            // other null here, is omitted because put removes a key given null.
            return new JSONObject()
                .put("type", Json.enumName(s.getType()))
                .put("http_url", s.getHttpUrl())
                .put("expires_at", s.getExpiresAt())
                .put("target", s.getTarget() != null ? new JSONObject(s.getTarget()) : null)
                .put("audio_ad", Json.object(s.getAudioAd(), AudioAdJsonParser.ENCODER));
        }
    };
}
