package com.priralin.dailyconfesson.util;

import org.json.JSONObject;

/**
 * Parses the registration reply text; getJSONObject() is null when it isn't a JSON object.
 */
public class JsonParserRegister {

    private JSONObject mJSONObject;

    public JsonParserRegister(String response) {
        try {
            mJSONObject = new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
