/*
 * Tests MainActivity's handling of its WebView. Back probes the page with window.__wrAlive: with
 * no answer within 2.5 s the local URL is reloaded, and an answering app page lets Back leave the
 * app. On an external page, Back returns to the app page that was left. A room address shows the
 * back-to-app button and switches to the Chrome agent, which the button undoes, and from the app
 * page other web links go to the system. A lost renderer recreates the activity, and the
 * RoomNavigation, Net and Motion plugins answer page calls.
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Its host passes isRoomHost, so loading it enters room mode.
     */
    private static final String ROOM = "https://class.skyroom.online/ch/advisor/7";

    @Test
    public void backKeyReloadsASilentPageAndReturnsFromExternalPages() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = app.getBridge().getWebView();
        String home = app.getBridge().getLocalUrl() + "/#/home";
        Host.navigate(app, home);

        // The page answers: no reload; on an app page Back then leaves the app
        app.getOnBackPressedDispatcher().onBackPressed();
        // Back first evaluates this probe, and the callback's answer decides between reloading and
        // leaving.
        assertEquals("window.__wrAlive && window.__wrAlive()", shadowOf(webView).getLastEvaluatedJavascript());
        // Answering "true" marks the page alive, so after the 2.5 s window the URL is unchanged
        // and the activity finishes.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());
        assertTrue(app.isFinishing());

        // A page that doesn't answer within 2.5 s is reloaded
        app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        webView = app.getBridge().getWebView();
        Host.navigate(app, home);
        app.getOnBackPressedDispatcher().onBackPressed();
        // Without an answer nothing happens for 2.4 s. At 2.5 s the bare local URL replaces the
        // home route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(app.getBridge().getLocalUrl(), shadowOf(webView).getLastLoadedUrl());

        // On an external page Back returns to the app page that was left
        app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        webView = app.getBridge().getWebView();
        Host.navigate(app, home);
        // Going from home to the room records home as the app page that Back returns to.
        Host.navigate(app, ROOM);
        app.getOnBackPressedDispatcher().onBackPressed();
        Host.idle();
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());
        assertFalse(app.isFinishing());
    }

    @Test
    public void rendererGoneRecreatesTheScreen() {
        ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        MainActivity app = controller.get();
        WebView webView = app.getBridge().getWebView();
        // onRenderProcessGone returns true, reporting the crash as handled, and after idling the
        // controller holds a different activity.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        Host.idle();
        assertNotSame(app, controller.get());
    }

    @Test
    public void pagesSwitchTheBackButtonAndTheAgent() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = app.getBridge().getWebView();
        String own = webView.getSettings().getUserAgentString();
        // The back-to-app button is found by its label string.
        View backToApp = Host.view(app, app.getString(R.string.back_to_app));

        Host.navigate(app, ROOM);
        assertEquals(ROOM, webView.getUrl());
        assertEquals(View.VISIBLE, backToApp.getVisibility());
        // In room mode the WebView uses the chromeAgent form of its own agent.
        assertEquals(RoomNavigation.chromeAgent(own), webView.getSettings().getUserAgentString());
        // Further web links stay in the WebView
        Host.navigate(app, "https://example.org/help");
        assertEquals("https://example.org/help", webView.getUrl());

        backToApp.performClick();
        Host.idle();
        // Reporting the current URL again through Host.navigate lets room mode end: the button is
        // hidden and the WebView's own agent is back.
        Host.navigate(app, webView.getUrl());
        assertEquals(app.getBridge().getLocalUrl(), webView.getUrl());
        assertEquals(View.GONE, backToApp.getVisibility());
        assertEquals(own, webView.getSettings().getUserAgentString());

        // From the app page, other web addresses go to the system
        Host.navigate(app, "https://example.org/help");
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void roomNavigationNetAndMotionAnswerThePage() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = app.getBridge().getWebView();
        String own = webView.getSettings().getUserAgentString();

        // roomAgent with on:true returns the Chrome form; without it, it returns the WebView's own
        // agent.
        String agent = data(Host.call(app, "RoomNavigation", "roomAgent", "{on: true}")).getString("agent");
        assertEquals(RoomNavigation.chromeAgent(own), agent);
        assertEquals(own, data(Host.call(app, "RoomNavigation", "roomAgent", "{}")).getString("agent"));

        // This WebView lacks WEB_MESSAGE_LISTENER: the address goes to the system
        Host.call(app, "RoomNavigation", "openExternal", "{url: '" + ROOM + "'}");
        assertEquals(Uri.parse(ROOM), shadowOf(app).getNextStartedActivity().getData());
        // Only web addresses are accepted: tel: fails here, and openBrowser below takes https
        // only.
        assertFalse(Host.call(app, "RoomNavigation", "openExternal", "{url: 'tel:123'}").getBoolean("success"));
        Host.call(app, "RoomNavigation", "openBrowser", "{url: 'https://example.org'}");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org", browser.getDataString());
        assertFalse(Host.call(app, "RoomNavigation", "openBrowser", "{url: 'http://example.org'}").getBoolean("success"));

        // The device is on Wi-Fi
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The shadow ConnectivityManager gives the active network Wi-Fi with internet, which
        // Net.status reports as connected, type wifi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        JSONObject net = data(Host.call(app, "Net", "status", "{}"));
        assertTrue(net.getBoolean("connected"));
        assertEquals("wifi", net.getString("type"));

        // An animator scale of 0 in global settings comes back through Motion.status as 0.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        assertEquals(0, data(Host.call(app, "Motion", "status", "{}")).getDouble("animatorScale"), 0);
    }

    private static JSONObject data(JSONObject result) throws Exception {
        // Fails with the whole result as the message when the call did not succeed; otherwise
        // unwraps data.
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("data");
    }
}
