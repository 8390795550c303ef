/*
 * Gives one app's data from the store API as an Observable. It sends a GET of route customapp_data
 * with app_id and decodes the response's "data" entity into UserApplicationData.
 */
package com.telmezo.custom.data;

import com.telmezo.custom.models.UserApplicationData;
import com.telmezo.custom.parsers.UserApplicationDataJsonParser;
import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiResponseEntityParser;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Observable;

/**
 * The app's data (application settings and its show) from the store API.
 */
public class DataRepository {

    private final ApiClient _api;

    public DataRepository(ApiClient api) {
        _api = api;
    }

    public Observable<UserApplicationData> getUserApplicationData(int appId) {
        // No token is set on this request; the int id goes into the URL parameter map built by
        // ObjectUtil.mapStrings.
        return _api.request(new ApiClient.RequestBuilder<UserApplicationData>()
                .get()
                .route("customapp_data")
                .urlParams(ObjectUtil.mapStrings("app_id", appId))
                .parser(new ApiResponseEntityParser<UserApplicationData>(UserApplicationDataJsonParser.DECODER, "data")));
    }
}
