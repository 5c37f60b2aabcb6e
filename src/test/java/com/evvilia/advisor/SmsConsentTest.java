/*
 * Drives the SmsConsent plugin through each outcome in one test. Host.post returns an id, and
 * Host.answer fetches that call's result after the test has played the device's part by handing
 * the plugin's receiver an SMS_RETRIEVED broadcast. A SUCCESS broadcast carrying a consent intent
 * makes the activity start that intent for a result. An OK reply with a message then resolves with
 * the message and the code 48213 taken from it, and a cancel rejects with "denied". A TIMEOUT
 * broadcast rejects with "timeout".
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Play services is not on this device, so listening fails; the device's part that can be played
 * is the SMS_RETRIEVED broadcast, delivered on the main thread before that failure arrives, and
 * the consent screen's answer. One test: Play services' state is shared by the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsConsentTest {

    @Test
    public void allowedMessageResolvesWithItsCodeElseTheCallIsRejected() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        // Play services' answer that listening failed comes first: nothing else has asked it
        assertTrue(error(Host.call(app, "SmsConsent", "start", "{}")).startsWith("cannot listen"));

        // Posted rather than called, because this result can only settle after the broadcast and
        // the consent reply below.
        String id = Host.post(app, "SmsConsent", "start", "{}");
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        deliver(retrieved(CommonStatusCodes.SUCCESS).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // The shadow records activities started for a result instead of showing them, so the
        // started intent can be checked against the broadcast's consent intent.
        Intent shown = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(consent.getAction(), shown.getAction());
        // This plays the consent screen's OK reply carrying the SMS text, from which the plugin
        // must pick out 48213.
        shadowOf(app).receiveResult(shown, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "کد ورود شما: 48213"));
        JSONObject result = Host.answer(app, id);
        assertTrue(result.toString(), result.getBoolean("success"));
        assertEquals("48213", result.getJSONObject("data").getString("code"));
        assertEquals("کد ورود شما: 48213", result.getJSONObject("data").getString("message"));

        id = Host.post(app, "SmsConsent", "start", "{}");
        deliver(retrieved(CommonStatusCodes.SUCCESS).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // A cancelled consent screen that returns no data must reject this second call.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("denied", error(Host.answer(app, id)));

        id = Host.post(app, "SmsConsent", "start", "{}");
        // This status carries no consent intent, and the call must be rejected with "timeout".
        deliver(retrieved(CommonStatusCodes.TIMEOUT));
        assertEquals("timeout", error(Host.answer(app, id)));
    }

    /**
     * Builds the broadcast the SMS Retriever API sends, with the given status code wrapped in a
     * Status extra.
     */
    private static Intent retrieved(int status) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
    }

    /** Delivers the broadcast to the plugin's receiver once it listens, as the system would. */
    private static void deliver(Intent broadcast) throws InterruptedException {
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        // Polls every 5 ms for up to 10 seconds, because the plugin may register its receiver
        // later than this runs. Only the first registered receiver whose filter has the action
        // gets the broadcast.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            for (ShadowApplication.Wrapper w : device.getRegisteredReceivers()) {
                if (w.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)) {
                    BroadcastReceiver receiver = w.broadcastReceiver;
                    // Calling onReceive directly runs the receiver at once on this thread instead
                    // of queuing a system broadcast.
                    receiver.onReceive(RuntimeEnvironment.getApplication(), broadcast);
                    return;
                }
            }
            Thread.sleep(5);
        }
        // Reached when no matching receiver registered within the 10 seconds, which fails the
        // test.
        throw new AssertionError("not listening");
    }

    /**
     * Fails the test, showing the whole result, if the call succeeded; otherwise it returns the
     * error message.
     */
    private static String error(JSONObject result) throws Exception {
        assertFalse(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("error").getString("message");
    }
}
