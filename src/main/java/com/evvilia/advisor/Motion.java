/*
 * Answers the page's Motion.status call with the system animator duration scale, read from global
 * settings and resolved under the key animatorScale.
 */
package com.evvilia.advisor;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports the system animator duration scale to the page.
 */
@CapacitorPlugin(name = "Motion")
public class Motion extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // Falls back to 1, normal speed, when the setting is absent, so -1 only ever signals a
            // read failure.
            out.put("animatorScale", Settings.Global.getFloat(
                    getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f));
        } catch (Exception e) {
            // unreadable setting is reported as -1
            out.put("animatorScale", -1);
        }
        call.resolve(out);
    }
}
