// Stand-in for the Capacitor runtime's JSON object: org.json's JSONObject with puts that throw nothing.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** The value under key as a JSObject, or null when it is absent or not an object. */
    public JSObject getJSObject(String key) {
        Object value = opt(key);
        if (value instanceof JSObject) return (JSObject) value;
        if (!(value instanceof JSONObject)) return null;
        try {
            return new JSObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getString(String key) {
        return isNull(key) ? null : optString(key);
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
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    /** A null value is kept as JSON null; a value JSON cannot hold (NaN, infinity) is left out. */
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
