// Stand-in for the Capacitor runtime's call: the JSON a plug-in method was called with, and its one answer.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private volatile boolean done;
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data != null ? data : new JSObject();
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSObject getObject(String key) {
        return data.getJSObject(key);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result = value;
        done = true;
    }

    public void reject(String message) {
        errorMessage = message;
        done = true;
    }

    // ── Host side ─────────────────────────────────────────────────────────────

    /** True once the plug-in resolved or rejected the call. */
    public boolean isDone() {
        return done;
    }

    /** What the call resolved with, or null. */
    public JSObject getResult() {
        return result;
    }

    /** The reject message, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
