/*
 * Stand-in for Capacitor's Bridge (Capacitor is not served in a form that builds here): holds one
 * instance of each registered plugin, bound to the activity, and routes calls from the web layer
 * by plugin name, method name and JSON options.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(activity);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    /** Runs the method on the calling thread; the callback hears the call's one result. */
    public void callPluginMethod(String pluginName, String methodName, JSObject options,
                                 PluginCall.Callback callback) {
        PluginCall call = new PluginCall(options == null ? new JSObject() : options, callback);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException error) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android",
                    "UNIMPLEMENTED");
            return;
        }
        // Unlike Capacitor, which posts plugin methods to a background handler thread, this stub
        // invokes them directly.
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            call.reject(String.valueOf(cause), "PLUGIN_ERROR",
                    cause instanceof Exception ? (Exception) cause : null);
        } catch (IllegalAccessException error) {
            call.reject(error.toString(), "PLUGIN_ERROR", error);
        }
    }
}
