/*
 * Unit checks of the static helpers behind the plugins: room host matching, the agent rewrite,
 * which routes Push keeps, PushService.show's input checks and button rules, and the spacing
 * between posted alerts.
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void roomHostsAreTheBaseAndItsSubdomainsOnly() {
        // Matching ignores case and accepts the base itself or a subdomain ending in a dot plus
        // the base. A prefix such as x, or a suffix after the base, fails, and null is no host.
        assertTrue(RoomNavigation.isRoomHost("skyroom.online"));
        assertTrue(RoomNavigation.isRoomHost("Class.SkyRoom.online"));
        assertFalse(RoomNavigation.isRoomHost("xskyroom.online"));
        assertFalse(RoomNavigation.isRoomHost("skyroom.online.evil.example"));
        assertFalse(RoomNavigation.isRoomHost(null));
    }

    @Test
    public void chromeAgentDropsTheWebViewMarkers() {
        // chromeAgent removes "; wv" and the "Version/4.0 " token and leaves the rest unchanged.
        assertEquals("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) "
                        + "Chrome/120.0 Mobile Safari/537.36",
                RoomNavigation.chromeAgent("Mozilla/5.0 (Linux; Android 13; wv) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Version/4.0 Chrome/120.0 Mobile Safari/537.36"));
    }

    @Test
    public void onlyAppRelativeRoutesAreOpened() throws Exception {
        Push.openRoute("/kept");
        Push.openRoute("https://evil.example/x");
        Push.openRoute(null);
        // pendingRoute is private static and is read by reflection. Only the relative /kept
        // survives the three calls, and it is reset afterwards so later tests start with no route.
        java.lang.reflect.Field pending = Push.class.getDeclaredField("pendingRoute");
        pending.setAccessible(true);
        assertEquals("/kept", pending.get(null));
        pending.set(null, null);
    }

    @Test
    public void showNeedsANumericIdAndAddsButtonsOnlyForTheirRules() {
        Map<String, String> data = new HashMap<>();
        // With no id, or a non-numeric id, nothing is posted and show returns false.
        assertFalse(PushService.show(RuntimeEnvironment.getApplication(), data));
        data.put("id", "x1");
        assertFalse(PushService.show(RuntimeEnvironment.getApplication(), data));

        data.put("id", "3");
        data.put("seen_action", "true");
        data.put("action_label", "باز کن");
        // Neither button is added: the route is protocol-relative and seen_action is "true", so
        // actions stays null.
        data.put("action_route", "//evil.example/x");
        assertTrue(PushService.show(RuntimeEnvironment.getApplication(), data));
        Notification n = PushTest.notices().getNotification(3);
        assertNull(n.actions);
        // With no channel field, the notice goes to the general channel under the "msg" category.
        assertEquals(Push.CHANNEL_GENERAL, n.getChannelId());
        assertEquals("msg", n.category);
    }

    @Test
    public void postsAreSpacedByTheAlertSpacing() {
        Map<String, String> data = new HashMap<>();
        data.put("id", "1");
        PushService.show(RuntimeEnvironment.getApplication(), data);
        // A second post of the same id, right after the first, waits at least 1 s as measured by
        // nanoTime.
        long start = System.nanoTime();
        PushService.show(RuntimeEnvironment.getApplication(), data);
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);

        // After the clock advances a full ALERT_SPACING_MS, the next post returns in under 0.5 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(PushService.ALERT_SPACING_MS));
        start = System.nanoTime();
        PushService.show(RuntimeEnvironment.getApplication(), data);
        assertTrue(System.nanoTime() - start < 500_000_000L);
    }
}
