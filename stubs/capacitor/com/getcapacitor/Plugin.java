/*
 * Stand-in for Capacitor's Plugin (Capacitor is not served in a form that builds here): the base of
 * a native plugin, bound by the bridge to the activity that hosts it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    private Activity activity;

    void load(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called once when the bridge that holds this plugin is destroyed with its activity. */
    protected void handleOnDestroy() {
    }
}
