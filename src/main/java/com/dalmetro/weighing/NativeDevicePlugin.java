/*
 * Exposes one call to the web layer that turns a latitude and longitude into a single place name.
 * reverseGeocode checks the coordinates, then looks them up with Android's Geocoder in simplified
 * Chinese on a new thread. Every lookup ends the call either through resolveAddress or through a
 * GEOCODE_FAILED rejection.
 */
package com.dalmetro.weighing;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "NativeDevice")
public class NativeDevicePlugin extends Plugin {

    @PluginMethod
    public void reverseGeocode(PluginCall call) {
        Double latitude = call.getDouble("latitude");
        Double longitude = call.getDouble("longitude");
        // Both coordinates are required, so a missing one rejects before any thread starts.
        if (latitude == null || longitude == null) {
            call.reject("缺少定位坐标", "LOCATION_COORDINATES_MISSING");
            return;
        }

        // The lookup runs on a background thread because the older getFromLocation overload blocks
        // until the result arrives.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(getContext(), Locale.SIMPLIFIED_CHINESE);
                // From API 33, the listener form delivers results asynchronously, and older
                // versions fall through to the blocking overload below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> addresses) {
                            resolveAddress(call, addresses);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            call.reject(errorMessage == null ? "无法解析地点名称" : errorMessage, "GEOCODE_FAILED");
                        }
                    });
                    // Returning here keeps the blocking path from also running and settling the
                    // call a second time.
                    return;
                }

                resolveAddress(call, geocoder.getFromLocation(latitude, longitude, 1));
            } catch (Exception error) {
                // Any exception, such as an IOException from the blocking lookup, rejects the
                // call.
                call.reject("无法解析地点名称", "GEOCODE_FAILED", error);
            }
        }).start();
    }

    /**
     * Builds the name from the first result only, joining fields from admin area down to
     * sub-thoroughfare with no separator.
     */
    private void resolveAddress(PluginCall call, List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            call.reject("没有找到地点名称", "GEOCODE_EMPTY");
            return;
        }

        Address address = addresses.get(0);
        StringBuilder name = new StringBuilder();
        String[] parts = new String[] {
            address.getAdminArea(),
            address.getLocality(),
            address.getSubLocality(),
            address.getThoroughfare(),
            address.getSubThoroughfare()
        };
        for (String part : parts) {
            // A part already contained in the name is skipped, so an admin area and a locality
            // that are both "Beijing" yield "Beijing" once.
            if (part != null && !part.isEmpty() && !name.toString().contains(part)) {
                name.append(part);
            }
        }
        // The first full address line is used only when no structured field gave any text.
        if (name.length() == 0 && address.getAddressLine(0) != null) {
            name.append(address.getAddressLine(0));
        }
        if (name.length() == 0) {
            call.reject("没有找到地点名称", "GEOCODE_EMPTY");
            return;
        }

        JSObject result = new JSObject();
        result.put("name", name.toString());
        call.resolve(result);
    }
}
