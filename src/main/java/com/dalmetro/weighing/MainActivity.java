/*
 * Registers the print and device native plugins with Capacitor before super.onCreate builds the
 * bridge that loads them.
 */
package com.dalmetro.weighing;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativePrintPlugin.class);
        registerPlugin(NativeDevicePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
