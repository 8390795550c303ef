/*
 * Decodes only. login_url is required, and getString throws JSONException when it is missing, so
 * no AuthSSO is built without one.
 */
package com.telmezo.data.parsers;

import com.telmezo.data.models.AuthSSO;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthSSOJsonParser {

    private AuthSSOJsonParser() {}

    public static final JsonDecoder<AuthSSO> DECODER = new JsonDecoder<AuthSSO>() {
        @Override
        public AuthSSO decode(JSONObject json) throws JSONException {
            return new AuthSSO(json.getString("login_url"));
        }
    };
}
