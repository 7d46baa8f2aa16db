/*
 * Stand-in for Capacitor's PluginCall (Capacitor is not served in a form that builds here): the
 * options of one call from the web layer, and the one resolve or reject that answers it.
 */
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    /** Receives the result of a call: data on resolve, or message, code and cause on reject. */
    public interface Callback {
        void settled(JSObject data, String message, String code, Exception error);
    }

    private final JSObject data;
    private final Callback callback;
    private final AtomicBoolean settled = new AtomicBoolean();

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? null : new JSObject(value.toString());
        } catch (JSONException error) {
            return null;
        }
    }

    public void resolve(JSObject result) {
        settle(result == null ? new JSObject() : result, null, null, null);
    }

    public void reject(String message, String code) {
        settle(null, message, code, null);
    }

    public void reject(String message, String code, Exception error) {
        settle(null, message, code, error);
    }

    /** Only the first settlement reaches the web layer, as a promise settles once. */
    private void settle(JSObject result, String message, String code, Exception error) {
        if (settled.compareAndSet(false, true)) {
            callback.settled(result, message, code, error);
        }
    }
}
