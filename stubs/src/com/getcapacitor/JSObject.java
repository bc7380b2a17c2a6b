// Stand-in for Capacitor's JSObject (Capacitor's Android runtime is not served here).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put methods throw no checked exception.
 */
public class JSObject extends JSONObject {

    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
