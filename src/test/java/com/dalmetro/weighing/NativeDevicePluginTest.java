/*
 * Checks how NativeDevice.reverseGeocode turns what the location service answers into a place
 * name, or into a rejection. Each test first sets the answer or the error on ShadowSharedGeocoder,
 * then calls through Host. The shadow keeps that setting in static fields, so later calls get the
 * same answer until it is changed.
 */
package com.dalmetro.weighing;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import com.dalmetro.weighing.host.Host;
import com.dalmetro.weighing.host.ShadowSharedGeocoder;
import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeDevicePluginTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // Host.launch clears FileProvider's static cache before building the activity, so every
        // test starts from a freshly set-up activity.
        activity = Host.launch();
    }

    /**
     * The coordinates are fixed because the shadow ignores them and returns whatever answer or
     * error was set last.
     */
    private Host.Result geocode() throws Exception {
        return Host.call(activity, "NativeDevice", "reverseGeocode",
                new JSObject("{\"latitude\": 29.95, \"longitude\": 122.3}"));
    }

    /**
     * Every address gets the same subThoroughfare, and gets an address line only when one is
     * given, so a null line leaves the address with none.
     */
    private static Address address(String adminArea, String locality, String subLocality,
                                   String thoroughfare, String addressLine) {
        Address address = new Address(Locale.SIMPLIFIED_CHINESE);
        address.setAdminArea(adminArea);
        address.setLocality(locality);
        address.setSubLocality(subLocality);
        address.setThoroughfare(thoroughfare);
        address.setSubThoroughfare("8号");
        if (addressLine != null) {
            address.setAddressLine(0, addressLine);
        }
        return address;
    }

    @Test
    public void namesThePlaceFromItsPartsWithoutRepeatingOne() throws Exception {
        // Admin area and locality hold the same text and the thoroughfare is empty. The expected
        // name uses that text once, skips the empty part, and ignores the address line because the
        // parts already gave text.
        ShadowSharedGeocoder.answer(Collections.singletonList(
                address("上海市", "上海市", "浦东新区", "", "上海市浦东新区某路8号")));

        assertEquals("上海市浦东新区8号", geocode().data.getString("name"));
    }

    @Test
    public void usesTheAddressLineOnlyWhenNoPartGivesText() throws Exception {
        Address lineOnly = new Address(Locale.SIMPLIFIED_CHINESE);
        lineOnly.setAddressLine(0, "舟山市沈家门");
        ShadowSharedGeocoder.answer(Collections.singletonList(lineOnly));

        assertEquals("舟山市沈家门", geocode().data.getString("name"));
    }

    @Test
    public void rejectsWhenNoAddressOrNoTextIsFound() throws Exception {
        ShadowSharedGeocoder.answer(Collections.emptyList());
        assertEquals("GEOCODE_EMPTY", geocode().code);

        // An address with no parts and no line counts as no text, so it gets the same code as an
        // empty list.
        ShadowSharedGeocoder.answer(Collections.singletonList(new Address(Locale.SIMPLIFIED_CHINESE)));
        assertEquals("GEOCODE_EMPTY", geocode().code);
    }

    @Test
    public void reportsTheLocationServiceError() throws Exception {
        ShadowSharedGeocoder.fail("service down");
        Host.Result result = geocode();
        assertEquals("GEOCODE_FAILED", result.code);
        assertEquals("service down", result.message);

        // With a null message the shadow throws, or reports, an error that has no text, and the
        // plugin falls back to its own message.
        ShadowSharedGeocoder.fail(null);
        assertEquals("无法解析地点名称", geocode().message);
    }
}
