/*
 * Host stand-in (a Robolectric shadow) for the device's location service behind Geocoder: every
 * Geocoder, whichever thread makes it, answers both getFromLocation forms with the addresses, or
 * the error, that the run or the test gave it last.
 */
package com.dalmetro.weighing.host;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowSharedGeocoder {
    private static volatile List<Address> addresses = new ArrayList<>();
    private static volatile boolean failing;
    private static volatile String errorMessage;

    /** From now on the location service answers with these addresses. */
    public static void answer(List<Address> found) {
        addresses = new ArrayList<>(found);
        failing = false;
    }

    /** From now on the location service reports this error (which may be null). */
    public static void fail(String message) {
        errorMessage = message;
        failing = true;
    }

    /**
     * Android rejects latitudes or longitudes out of range. This shadow ignores both.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        if (failing) {
            throw new IOException(errorMessage);
        }
        return found(maxResults);
    }

    @Implementation(minSdk = 33)
    protected void getFromLocation(double latitude, double longitude, int maxResults,
                                   Geocoder.GeocodeListener listener) {
        if (failing) {
            listener.onError(errorMessage);
            return;
        }
        listener.onGeocode(found(maxResults));
    }

    private static List<Address> found(int maxResults) {
        List<Address> answer = addresses;
        return new ArrayList<>(answer.subList(0, Math.min(maxResults, answer.size())));
    }
}
