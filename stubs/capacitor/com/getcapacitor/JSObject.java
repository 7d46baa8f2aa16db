/*
 * Stand-in for Capacitor's JSObject (Capacitor is not served in a form that builds here): a
 * JSONObject whose put needs no try, as the values handed between plugin and web layer are.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            // Capacitor ignores this; here it throws.
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
