/*
 * Launches MainActivity and calls one method on each plugin through the bridge by name. The bridge
 * answers an unknown plugin or method with UNIMPLEMENTED, so each plugin's own rejection code
 * shows the call reached it.
 */
package com.dalmetro.weighing;

import static org.junit.Assert.assertEquals;

import com.dalmetro.weighing.host.Host;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startedActivityRoutesCallsToBothPluginsByName() throws Exception {
        MainActivity activity = Host.launch();

        assertEquals("LOCATION_COORDINATES_MISSING", Host.call(activity, "NativeDevice", "reverseGeocode",
                new JSObject("{\"latitude\": 30.1}")).code);
        assertEquals("EMPTY_PRINT_CONTENT", Host.call(activity, "NativePrint", "printHtml",
                new JSObject("{\"html\": \"  \"}")).code);
    }
}
