package com.evvilia.advisor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Keeps room addresses and external pages inside the app's WebView and switches the user agent for
 * room hosts.
 */
@CapacitorPlugin(name = "RoomNavigation")
public class RoomNavigation extends Plugin {
    /** Hosts (and their subdomains) that are treated as room addresses. */
    static final String[] ROOM_HOSTS = { "skyroom.online" };

    /** The app page that was showing when the WebView left for an
     *  external address. */
    volatile static String returnUrl;

    /** The WebView's own user agent, remembered once so switching back
     *  restores it. */
    private static String defaultAgent;

    static boolean isRoomHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase();
        for (String base : ROOM_HOSTS) {
            // The "." prefix keeps look-alike hosts out: "a.skyroom.online" matches,
            // "xskyroom.online" does not.
            if (h.equals(base) || h.endsWith("." + base)) return true;
        }
        return false;
    }

    /**
     * The WebView's agent with the "; wv" marker and the "Version/x.y"
     * token removed, so it reads like a Chrome agent.
     */
    static String chromeAgent(String wv) {
        // Example: "Mozilla/5.0 (Linux; Android 13; wv) AppleWebKit/537.36 (KHTML, like Gecko)
        // Version/4.0 Chrome/120.0 Mobile Safari/537.36" becomes "Mozilla/5.0 (Linux; Android 13)
        // AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36".
        return wv.replace("; wv)", ")").replaceAll(" Version/\\d+(\\.\\d+)*", "");
    }

    /** Switches between the Chrome-like and the default agent; returns
     *  true if the agent changed. */
    static boolean useRoomAgent(WebView wv, boolean chrome) {
        // Filled here if a call arrives before load().
        if (defaultAgent == null) defaultAgent = wv.getSettings().getUserAgentString();
        String want = chrome ? chromeAgent(defaultAgent) : defaultAgent;
        // Returns false when the agent is already right, so callers can skip a reload.
        if (want.equals(wv.getSettings().getUserAgentString())) return false;
        wv.getSettings().setUserAgentString(want);
        return true;
    }

    @Override
    public void load() {
        // Recorded before any switch, so it holds the WebView's own agent.
        defaultAgent = getBridge().getWebView().getSettings().getUserAgentString();
    }

    /**
     * Room addresses: remember the app page being left and, if the agent
     * had to change, reload the address under the new agent. Web
     * navigations that start outside the app stay in the WebView; all
     * else is left to the default handling.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        if ("https".equals(url.getScheme()) && isRoomHost(url.getHost())) {
            WebView wv = getBridge().getWebView();
            String from = wv.getUrl();
            // Only app pages are recorded. Passing through several external pages keeps the last
            // app page.
            if (from != null && from.startsWith(getBridge().getLocalUrl())) returnUrl = from;
            // The navigation already under way carries the old agent. It is cancelled (TRUE) and
            // the address is loaded again under the new agent.
            if (useRoomAgent(wv, true)) {
                wv.loadUrl(url.toString());
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        String scheme = url.getScheme();
        String cur = getBridge().getWebView().getUrl();
        // Once the WebView is on an external page, web links keep loading in it. Null leaves every
        // other case to Capacitor's default handling.
        if (("https".equals(scheme) || "http".equals(scheme)) && cur != null
                && !cur.startsWith(getBridge().getLocalUrl())) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Loads a web address in the app's WebView, with the room agent for
     * room hosts. Without WEB_MESSAGE_LISTENER support the address is
     * handed to the system instead.
     */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String target = call.getString("url", "");
        Uri u = Uri.parse(target);
        if (!"https".equals(u.getScheme()) && !"http".equals(u.getScheme())) {
            call.reject("not a web address");
            return;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, u)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
            } catch (Exception e) {
                call.reject("no browser");
            }
            return;
        }
        // WebView access has to happen on the main thread
        getBridge().executeOnMainThread(() -> {
            WebView wv = getBridge().getWebView();
            String from = wv.getUrl();
            if (from != null && from.startsWith(getBridge().getLocalUrl())) returnUrl = from;
            // A non-room address switches the agent back to the default.
            useRoomAgent(wv, isRoomHost(u.getHost()));
            wv.loadUrl(target);
            call.resolve();
        });
    }

    /** Hands an https address to the system browser. */
    @PluginMethod
    public void openBrowser(PluginCall call) {
        String target = call.getString("url", "");
        Uri u = Uri.parse(target);
        if (!"https".equals(u.getScheme())) {
            call.reject("https only");
            return;
        }
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, u)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (Exception e) {
            call.reject("no browser");
        }
    }

    /** Turns the room agent on or off and returns the agent now in use. */
    @PluginMethod
    public void roomAgent(PluginCall call) {
        // A missing "on" means off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getBridge().executeOnMainThread(() -> {
            WebView wv = getBridge().getWebView();
            useRoomAgent(wv, on);
            JSObject out = new JSObject();
            out.put("agent", wv.getSettings().getUserAgentString());
            call.resolve(out);
        });
    }
}
