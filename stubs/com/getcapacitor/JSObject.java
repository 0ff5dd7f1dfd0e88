/*
 * Stand-in for the Capacitor runtime, the host that loads these plugins in an app; it is not
 * served as a library here. Only what the plugins and the example host use.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose puts chain and never throw. A null value is kept as JSON null.
 */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
            // Only non-finite numbers are refused; they are left out as in JSON.
        }
        return this;
    }

    /**
     * The value as text, or null when it is missing or JSON null.
     */
    @Override
    public String getString(String key) {
        return isNull(key) ? null : optString(key);
    }
}
