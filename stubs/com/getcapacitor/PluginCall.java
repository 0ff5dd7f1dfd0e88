/*
 * Stand-in for the Capacitor runtime, the host that loads these plugins in an app; it is not
 * served as a library here. Only what the plugins and the example host use.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call from JavaScript: its data, and the outcome that the plugin gives it, kept for the host.
 */
public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String errorMessage;
    private String errorCode;
    private Exception error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Here the result is only stored for the host to read; Capacitor sends it back to the
     * JavaScript caller.
     */
    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, Exception error) {
        reject(message, null, error);
    }

    /**
     * Here these are only stored; Capacitor rejects the JavaScript call with this message and
     * code.
     */
    public void reject(String message, String code, Exception error) {
        this.errorMessage = message;
        this.errorCode = code;
        this.error = error;
    }

    /**
     * What resolve was given, or null.
     */
    public JSObject getResult() {
        return result;
    }

    /**
     * The message that reject was given, or null.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Exception getError() {
        return error;
    }
}
