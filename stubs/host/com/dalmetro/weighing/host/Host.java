/*
 * Host stand-in for the device and the web layer: launches MainActivity as the launcher would, and
 * sends a call through its bridge by plugin and method name, as the web layer does, running the
 * main looper until the call settles.
 */
package com.dalmetro.weighing.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dalmetro.weighing.MainActivity;
import com.getcapacitor.JSObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    private static final long SETTLE_TIMEOUT_MILLIS = 60_000;

    /** The one result of a call: data when resolved, else message, code and cause. */
    public static final class Result {
        public final JSObject data;
        public final String message;
        public final String code;
        public final Exception error;

        Result(JSObject data, String message, String code, Exception error) {
            this.data = data;
            this.message = message;
            this.code = code;
            this.error = error;
        }
    }

    private Host() {
    }

    public static MainActivity launch() {
        // Each Robolectric run has a data folder of its own, but FileProvider keeps the roots that
        // it read first in a static cache; a launched device starts with none.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static Result call(MainActivity activity, String plugin, String method, JSObject options)
            throws InterruptedException {
        AtomicReference<Result> result = new AtomicReference<>();
        activity.getBridge().callPluginMethod(plugin, method, options,
                (data, message, code, error) -> result.set(new Result(data, message, code, error)));
        awaitSettled(() -> result.get() != null, plugin + "." + method);
        return result.get();
    }

    /** Runs the main looper until the call named settles; a call sent without waiting uses it too. */
    public static void awaitSettled(BooleanSupplier settled, String call) throws InterruptedException {
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MILLIS;
        while (!settled.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(call + " did not settle");
            }
            // A device's main looper runs posted work by itself. Under Robolectric it runs only
            // when idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
