/*
 * Reads the active network's capabilities into connected, vpn and type fields for the page. The
 * static status does the work so any code holding a Context can call it, and the plugin method
 * only resolves that result.
 */
package com.evvilia.advisor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Network state of the active network, read on demand.
 */
@CapacitorPlugin(name = "Net")
public class Net extends Plugin {

    static JSObject status(Context context) {
        JSObject out = new JSObject();
        boolean connected = false, vpn = false;
        String type = "none";
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm.getActiveNetwork();
            // No active network or no capabilities leaves the defaults: not connected, no VPN,
            // type none.
            NetworkCapabilities cap = active == null ? null
                    : cm.getNetworkCapabilities(active);
            if (cap != null) {
                connected = cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                vpn = cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                // Wi-Fi is checked before cellular, so a network with both reports wifi.
                type = cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                        : "other";
            }
        } catch (Exception e) {
            // A failure keeps connected and vpn false but reports unknown, so it differs from
            // none.
            type = "unknown";
        }
        out.put("connected", connected);
        out.put("vpn", vpn);
        // A VPN overrides the transport, e.g. Wi-Fi under a VPN reports vpn.
        out.put("type", vpn ? "vpn" : type);
        return out;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status(getContext()));
    }
}
