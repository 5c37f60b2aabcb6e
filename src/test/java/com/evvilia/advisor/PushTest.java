/*
 * Tests the Push plugin and PushService. Data messages built as FCM bundles become notifications
 * on the instant or general channel, carrying a content route and action buttons. The seen action
 * cancels the notice and, when a server was configured, posts its id there. Routes from tapped
 * notices reach the page through a route listener or through takeRoute, which empties after one
 * read. Other page calls report channels, permission and battery state, open system settings, and
 * check the address scheme and token changes. receive() and notices() are also used by RulesTest.
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.evvilia.stubs.AppServer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushShowsOnItsChannelAndSeenIsReportedToTheServer() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        // Debuggable is set so configure accepts the server's http base; a release build answers
        // "https only".
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try (AppServer server = new AppServer(0, null)) {
            // basic is sent unchanged after "Basic " in the seen request's Authorization header,
            // as asserted below.
            Host.call(app, "Push", "configure", "{base: '" + server.base() + "', basic: 'YWR2OnB3'}");
            Notification n = receive("41", "instant");
            assertEquals(Push.CHANNEL_INSTANT, n.getChannelId());
            assertEquals("/sessions/41", shadowOf(n.contentIntent).getSavedIntent()
                    .getStringExtra(PushService.EXTRA_ROUTE));
            // actions[0] is the seen button, present because seen_action is "1"; actions[1]
            // carries action_route and the notice id.
            assertEquals("دیدم", n.actions[0].title.toString());
            Intent route = shadowOf(n.actions[1].actionIntent).getSavedIntent();
            assertEquals("/join/41", route.getStringExtra(PushService.EXTRA_ROUTE));
            assertEquals(41, route.getIntExtra(PushService.EXTRA_NOTICE_ID, 0));

            // The seen request is awaited by idling and polling every 10 ms for up to 10 s, until
            // the server has recorded it.
            n.actions[0].actionIntent.send();
            for (long end = System.currentTimeMillis() + 10_000;
                    server.received.isEmpty() && System.currentTimeMillis() < end; ) {
                Host.idle();
                Thread.sleep(10);
            }
            assertNull(notices().getNotification(41));
            AppServer.Request seen = server.received.get(0);
            assertEquals("POST /push/seen", seen.method + " " + seen.path);
            assertEquals(41, new JSONObject(new String(seen.body, "UTF-8")).getInt("id"));
            assertEquals("Basic YWR2OnB3", seen.headers.getFirst("Authorization"));

            // Without a configured server only the notification goes
            app.getSharedPreferences(Push.PREFS, 0).edit().clear().commit();
            n = receive("42", "general");
            assertEquals(Push.CHANNEL_GENERAL, n.getChannelId());
            n.actions[0].actionIntent.send();
            Host.idle();
            assertNull(notices().getNotification(42));
            // A short wait gives any stray request time to arrive; the count stays at 1, so
            // nothing was posted without a base.
            Thread.sleep(200);
            assertEquals(1, server.received.size());
        }
    }

    @Test
    public void tappedPushHandsItsRouteToThePageAndCancelsItsNotice() throws Exception {
        // The notice is posted first so the launch below can be seen cancelling it by
        // EXTRA_NOTICE_ID.
        receive("7", "general");
        ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_MAIN)
                .putExtra(PushService.EXTRA_ROUTE, "/chat/7").putExtra(PushService.EXTRA_NOTICE_ID, 7));
        MainActivity app = controller.get();
        assertNull(notices().getNotification(7));
        // Host.post returns a callback id, and Host.answer reads the event sent to it, here the
        // route from the launch intent.
        String listener = Host.post(app, "Push", "addListener", "{eventName: 'route'}");
        assertEquals("/chat/7", Host.answer(app, listener).getJSONObject("data").getString("route"));
        assertEquals("/chat/7", route(app));
        // takeRoute hands a route out once; a second read has none.
        assertFalse(Host.call(app, "Push", "takeRoute", "{}").getJSONObject("data").has("route"));

        receive("8", "general");
        // A tap while the activity is alive arrives as a new intent and takes the same listener,
        // cancel and takeRoute path.
        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra(PushService.EXTRA_ROUTE, "/chat/8").putExtra(PushService.EXTRA_NOTICE_ID, 8));
        assertEquals("/chat/8", Host.answer(app, listener).getJSONObject("data").getString("route"));
        assertNull(notices().getNotification(8));
        assertEquals("/chat/8", route(app));
    }

    @Test
    public void pageCallsReportAndOpenTheNotificationSettings() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        // testShow is refused in a non-debuggable build with this exact message.
        assertEquals("debug builds only", error(Host.call(app, "Push", "testShow", "{id: 5, title: 't'}")));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(data(Host.call(app, "Push", "testShow", "{id: 5, title: 't', body: 'b'}")).getBoolean("shown"));
        assertEquals("t", notices().getNotification(5).extras.getString(Notification.EXTRA_TITLE));

        JSONObject channels = data(Host.call(app, "Push", "channels", "{}"));
        String expected = channels.getString("expected_sound");
        // The expected sound is the app's raw notification resource, given as a URI, and both
        // channels must carry it.
        assertEquals("android.resource://com.evvilia.advisor/raw/evvilia_notify", expected);
        JSONArray list = channels.getJSONArray("channels");
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) assertEquals(expected, list.getJSONObject(i).getString("sound"));

        JSONObject status = data(Host.call(app, "Push", "status", "{}"));
        assertTrue(status.getBoolean("allowed"));
        JSONObject instant = status.getJSONArray("channels").getJSONObject(0);
        assertEquals(Push.CHANNEL_INSTANT, instant.getString("id"));
        assertTrue(instant.getBoolean("on") && instant.getBoolean("sound"));

        JSONObject battery = data(Host.call(app, "Push", "battery", "{}"));
        // Under Robolectric the app is reported as battery-optimised and not restricted. maker is
        // the lower-cased Build.MANUFACTURER.
        assertTrue(battery.getBoolean("optimised"));
        assertFalse(battery.getBoolean("restricted"));
        assertEquals(android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT), battery.getString("maker"));

        // The "optimisation" target opens this app's details page, addressed by a package: URI.
        Host.call(app, "Push", "openBattery", "{what: 'optimisation'}");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.evvilia.advisor", opened.getDataString());
        // A channel id opens that channel's settings; with no channel, the app-wide notification
        // settings open.
        Host.call(app, "Push", "openSettings", "{channel: 'general_v3'}");
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("general_v3", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        Host.call(app, "Push", "openSettings", "{}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void configureTakesHttpsOnlyInAReleaseAndRegisterFlagsANewToken() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        // Without FLAG_DEBUGGABLE an http base is refused, while the https base below is stored
        // under "base".
        assertEquals("https only", error(Host.call(app, "Push", "configure", "{base: 'http://127.0.0.1:8'}")));
        Host.call(app, "Push", "configure", "{base: 'https://api.example', basic: 'x'}");
        assertEquals("https://api.example", app.getSharedPreferences(Push.PREFS, 0).getString("base", null));

        // A new token delivered to the service marks registration as changed. The first register
        // reports the change, and the second does not.
        Robolectric.setupService(PushService.class).onNewToken("token-2");
        JSONObject register = data(Host.call(app, "Push", "register", "{}"));
        // With no messaging availability or notification permission here, register still succeeds
        // and reports the change.
        assertFalse(register.getBoolean("available"));
        assertFalse(register.getBoolean("permission"));
        assertTrue(register.getBoolean("changed"));
        assertFalse(data(Host.call(app, "Push", "register", "{}")).getBoolean("changed"));
    }

    /** A data message delivered to the service as FCM delivers it. */
    static Notification receive(String id, String channel) {
        // The fields describe a session notice. id is parsed as the notification id, channel picks
        // instant or general, and route and action_route end up as intent extras.
        Bundle fcm = new Bundle();
        fcm.putString("google.priority", "high");
        fcm.putString("id", id);
        fcm.putString("channel", channel);
        fcm.putString("kind", "session");
        fcm.putString("title", "جلسه " + id);
        fcm.putString("body", "جلسه شما نزدیک است");
        fcm.putString("route", "/sessions/" + id);
        fcm.putString("seen_action", "1");
        fcm.putString("action_label", "ورود");
        fcm.putString("action_route", "/join/" + id);
        // Each call sets up a fresh service and calls onMessageReceived directly. It returns the
        // notification posted under the numeric id, or null if none was posted.
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(fcm));
        return notices().getNotification(Integer.parseInt(id));
    }

    static ShadowNotificationManager notices() {
        // Shadow of the application's NotificationManager, so tests can read posted notifications
        // by id.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private static String route(MainActivity app) throws Exception {
        return data(Host.call(app, "Push", "takeRoute", "{}")).getString("route");
    }

    private static JSONObject data(JSONObject result) throws Exception {
        // Fails with the whole result as the message when success is false; otherwise returns
        // data.
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("data");
    }

    private static String error(JSONObject result) throws Exception {
        // The opposite of data(): it requires a failure and returns error.message.
        assertFalse(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("error").getString("message");
    }
}
