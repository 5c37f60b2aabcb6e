package com.evvilia.advisor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM receiver: shows each data message as a notification.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * Keeps at least ALERT_SPACING_MS between posted notifications,
     * sleeping the caller when needed.
     */
    private static synchronized void spaceAlerts() {
        // Example: last post at 10,000 ms and now 10,500 ms gives a wait of 600 ms. On the first
        // call lastAlertAt is 0, so the wait is negative and nothing sleeps. Because the method is
        // synchronized, concurrent callers post one after another.
        long wait = lastAlertAt + ALERT_SPACING_MS - SystemClock.elapsedRealtime();
        if (wait > 0) {
            try {
                Thread.sleep(Math.min(wait, ALERT_SPACING_MS));
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the post then goes ahead before the full spacing
                // has passed.
                Thread.currentThread().interrupt();
            }
        }
        // Taken after the sleep, so the next spacing counts from this post.
        lastAlertAt = SystemClock.elapsedRealtime();
    }

    static final long ALERT_SPACING_MS = 1100;
    private static long lastAlertAt;

    /** Intent extras: the notification id to cancel, and the route to open. */
    static final String EXTRA_NOTICE_ID = "wr_notice_id",
                        EXTRA_ROUTE = "wr_route";

    /** Offset for the action button's request code, so its PendingIntent
     *  does not share the tap intent's. */
    static final int ACTION_REQUEST_OFFSET = 500_000_000;

    /** Cancels the notification whose id the intent carries, if any. */
    static void cancelFrom(Context ctx, Intent intent) {
        if (intent == null) return;
        // MIN_VALUE marks "no id", so a notification whose id is MIN_VALUE cannot be cancelled
        // here.
        int id = intent.getIntExtra(EXTRA_NOTICE_ID, Integer.MIN_VALUE);
        if (id == Integer.MIN_VALUE) return;
        NotificationManagerCompat.from(ctx).cancel(id);
    }

    /** Notification category: "call" for the instant channel, "msg" otherwise. */
    static String category(String kind, boolean instant) {
        if (instant) return "call";
        return "msg";
    }

    /**
     * Posts the notification described by {@code data}. Returns false if
     * the id is missing or not a number, or posting is not permitted.
     */
    static boolean show(Context ctx, Map<String, String> data) {
        if (data == null || data.get("id") == null) return false;
        final int notifId;
        try {
            notifId = Integer.parseInt(data.get("id"));
        } catch (NumberFormatException e) {
            return false;
        }
        // On API 26+ a notification for a channel that does not exist is not shown, so the
        // channels are ensured first.
        Push.createChannels(ctx);
        String channel = data.get("channel");
        // Accepts the current id or the plain "instant". Anything else, including null, goes to
        // the general channel.
        boolean instant = Push.CHANNEL_INSTANT.equals(channel)
            || "instant".equals(channel);
        String chId = instant ? Push.CHANNEL_INSTANT : Push.CHANNEL_GENERAL;
        String kind = data.get("kind") == null ? "" : data.get("kind");
        Intent open = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_ROUTE, data.get("route"));
        // The request code is the notification id, so a later push with the same id replaces this
        // tap's route through FLAG_UPDATE_CURRENT.
        PendingIntent tap = PendingIntent.getActivity(ctx, notifId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, chId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ContextCompat.getColor(ctx, R.color.notify_color))
            // the sound is also set on the notification, for pre-channel devices
            .setSound(Push.soundUri(ctx))
            .setContentTitle(data.get("title"))
            .setContentText(data.get("body"))
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(data.get("body")))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category(kind, instant));
        // Only the exact string "1" adds the button.
        if ("1".equals(data.get("seen_action"))) {
            Intent seen = new Intent(ctx, SeenReceiver.class)
                .putExtra("id", notifId);
            b.addAction(0, "دیدم", PendingIntent.getBroadcast(ctx, notifId,
                seen, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE));
        }
        // Optional button that opens an app-relative route
        String aLabel = data.get("action_label"), aRoute = data.get("action_route");
        // "//" is excluded so that a protocol-relative address cannot pass as an app route.
        if (aLabel != null && !aLabel.isEmpty() && aRoute != null
                && aRoute.startsWith("/") && !aRoute.startsWith("//")) {
            Intent act = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ROUTE, aRoute)
                .putExtra(EXTRA_NOTICE_ID, notifId);
            int actId = ACTION_REQUEST_OFFSET + notifId;
            b.addAction(0, aLabel, PendingIntent.getActivity(ctx, actId, act,
                PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            spaceAlerts();
            // Posting with an id that is already shown replaces that notification.
            NotificationManagerCompat.from(ctx).notify(notifId, b.build());
            Log.i("WRPush", "posted " + notifId + " on " + chId);
            return true;
        } catch (SecurityException e) {
            // notification permission missing
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Logs "null" when the message has no id; show then returns false.
        Log.i("WRPush", "received " + msg.getData().get("id")
            + " priority " + msg.getPriority()
            + "/" + msg.getOriginalPriority());
        show(this, msg.getData());
    }

    @Override
    public void onNewToken(String token) {
        // Only flag the change; the token itself is not stored here
        getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("token_changed", true).apply();
    }
}
