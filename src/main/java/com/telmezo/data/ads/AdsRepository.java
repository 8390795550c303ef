/*
 * Sends requests to the ads server through one HttpClient, routed by AdsRouting from the
 * configured ads base URL and sending the app's user agent. getConfig and getAudioAds build their
 * query with _params, which lays the caller's options over the fixed keys. getAudioAds then lays
 * the slot params over both. The config is read from the body's "config" object, and the ads from
 * the "ads" list of the whole body. reportEvent sends a bare GET to a tracking URL and sets no
 * parser, so callers only wait for completion or an error.
 */
package com.telmezo.data.ads;

import com.telmezo.data.api.ApiResponseEntityParser;
import com.telmezo.data.api.ApiResponseJsonParser;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.http.HttpClient;
import com.telmezo.data.models.AdConfig;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdEventTracking;
import com.telmezo.data.models.User;
import com.telmezo.data.parsers.AdConfigJsonParser;
import com.telmezo.data.parsers.AudioAdJsonParser;
import com.telmezo.data.util.JsonUtil;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads server: configuration, audio ads for an ad slot, and tracking reports.
 */
public class AdsRepository {

    private final HttpClient _http;

    public AdsRepository(AppConfig config, OkHttpClient client) {
        _http = new HttpClient(client, new AdsRouting(config.getAdsBaseUrl()), config.getUserAgent());
    }

    public Observable<AdConfig> getConfig(String deviceCountry, HashMap<String, String> options) {
        return _http.request(new HttpClient.RequestBuilder<AdConfig>()
                .method("GET")
                .route("config")
                .urlParams(_params(options, "country", deviceCountry))
                .parser(new ApiResponseEntityParser<AdConfig>(AdConfigJsonParser.DECODER, "config")));
    }

    /**
     * Ads for a slot; params are the slot's targeting, options the app's ad options.
     */
    public Observable<List<AudioAd>> getAudioAds(User user, String apiAppId, String installUUID, String advertisingId, String deviceCountry, HashMap<String, String> params, HashMap<String, String> options) {
        // Precedence is fixed keys, then options, then slot params. For example, options
        // {"country": "FR"} replace deviceCountry, and a params entry "country" would replace
        // both. Without a user, user_id is passed with a null value.
        Map<String, String> query = _params(options,
            "user_id", user != null ? user.getUserId() : null,
            "app_id", apiAppId,
            "install_uuid", installUUID,
            "advertising_id", advertisingId,
            "country", deviceCountry);
        if (params != null) {
            query.putAll(params);
        }
        return _http.request(new HttpClient.RequestBuilder<List<AudioAd>>()
                .method("GET")
                .route("audio_ad")
                .urlParams(query)
                .parser(new ApiResponseEntityParser<List<AudioAd>>(new ApiResponseJsonParser<List<AudioAd>>() {
                    @Override
                    public List<AudioAd> parse(JSONObject data) throws JSONException {
                        List<AudioAd> ads = JsonUtil.optList(data, "ads", AudioAdJsonParser.DECODER);
                        // When optList yields null, an empty list is emitted instead, so
                        // subscribers never see a null ad list.
                        return ads != null ? ads : new ArrayList<AudioAd>();
                    }
                }, null)));
    }

    /**
     * Calls the tracking URL; completes when the server took it.
     */
    public Observable<?> reportEvent(AudioAdEventTracking tracking) {
        return _http.request(new HttpClient.RequestBuilder<Object>()
                .method("GET")
                .route(tracking.getUrl()));
    }

    /**
     * keysAndValues alternate key and value, for example ("country", "FR"). Options are added
     * last, so they overwrite fixed keys of the same name.
     */
    private static Map<String, String> _params(Map<String, String> options, Object... keysAndValues) {
        Map<String, String> params = ObjectUtil.mapStrings(keysAndValues);
        if (options != null) {
            params.putAll(options);
        }
        return params;
    }
}
