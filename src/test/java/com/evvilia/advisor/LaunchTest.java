/*
 * Checks one cold launch of MainActivity under Robolectric. An old notification channel is created
 * first, so the launch can be seen removing it. The test then asserts that the current channels
 * exist, that each named plugin is registered on the bridge, that the WebView loaded the bridge's
 * local URL with the built-in page, and that both overlay views start hidden.
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startsOnTheBuiltInPageWithChannelsPluginsAndHiddenOverlays() throws Exception {
        NotificationManager mgr = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        // A channel of an earlier build, created again after the application started
        mgr.createNotificationChannel(new NotificationChannel("general_v2", "old",
                NotificationManager.IMPORTANCE_HIGH));

        // The channel checks below rely on this launch through Host.start having already run the
        // activity's channel setup.
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();

        assertNotNull(mgr.getNotificationChannel(Push.CHANNEL_INSTANT));
        assertNotNull(mgr.getNotificationChannel(Push.CHANNEL_GENERAL));
        // Each old id is the assertion message, so a failure names the leftover channel. The
        // channel created above is only caught here if its id is among Push.OLD_CHANNELS.
        for (String old : Push.OLD_CHANNELS) assertNull(old, mgr.getNotificationChannel(old));
        for (String plugin : new String[] { "RoomNavigation", "SecureStore", "SmsConsent",
                "Uploader", "Push", "RoomNotes", "Ota", "Net", "Motion" }) {
            assertNotNull(plugin, app.getBridge().getPlugin(plugin));
        }
        String url = shadowOf(app.getBridge().getWebView()).getLastLoadedUrl();
        assertEquals(app.getBridge().getLocalUrl(), url);
        assertTrue(Host.page(app, url).contains("<h1>مشاور اویلیا</h1>"));
        // Overlays are looked up through Host.view by their text or tag. Both must be GONE on the
        // built-in page.
        assertEquals(View.GONE, Host.view(app, "بازگشت به برنامه").getVisibility());
        assertEquals(View.GONE, Host.view(app, "wr-note-pill").getVisibility());
    }
}
