package com.evvilia.advisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evvilia.stubs.KeyStoreProvider;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * The host's part, as a device and the page would play it: a WebView package and a key store on
 * the device, the app started from its manifest, the page's calls posted to the bridge's
 * JavaScript interface as native-bridge.js posts them, and the WebView's own calls.
 */
final class Host {
    private static int callbacks;

    private Host() { }

    static void device() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.230 "
                + "Mobile Safari/537.36");
        KeyStoreProvider.install();
    }

    static ActivityController<MainActivity> start(Intent intent) {
        device();
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a plugin as the page does; returns what the bridge hands to Capacitor.fromNative. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options)
            throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts a call as native-bridge.js does; returns its callback id. */
    static String post(MainActivity activity, String plugin, String method, String options)
            throws Exception {
        String id = String.valueOf(++callbacks);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Waits for the bridge's answer to a call. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject result = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(result.optString("callbackId"))) return result;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to call " + id);
    }

    /**
     * The page that the WebView is given for an address, read through the bridge's client, as
     * written: without the bridge script that Capacitor injects into its head.
     */
    static String page(MainActivity activity, String address) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // The WebView asks for the root of an address without a path
        String url = Uri.parse(address).getPath().isEmpty() ? address + "/" : address;
        WebResourceResponse response = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, get(url));
        if (response == null || response.getData() == null) return null;
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8").replaceFirst(
                    "(?s)<script type=\"text/javascript\">window\\.Capacitor = .*?</script>", "");
        }
    }

    /**
     * A navigation as the WebView makes it: the client may take it over; else the WebView loads
     * the address and reports the page started and finished.
     */
    static void navigate(MainActivity activity, String url) {
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(webView, get(url))) webView.loadUrl(url);
        if (url.equals(webView.getUrl())) {
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
        idle();
    }

    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The app's own view with this text or content description, shown or hidden. */
    static View view(Activity activity, String label) {
        View found = find(activity.findViewById(android.R.id.content), label);
        if (found == null) throw new AssertionError("no view " + label);
        return found;
    }

    private static View find(View view, String label) {
        if (label.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
