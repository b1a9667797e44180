package com.priralin.dailyconfesson.util;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Reads a reply's body as a JSON object; getJSONObject() is null when it isn't one.
 */
public class JsonParser extends JsonParserRegister {

    public JsonParser(HttpEntity entity) {
        super(readBody(entity));
    }

    private static String readBody(HttpEntity entity) {
        try {
            return EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
