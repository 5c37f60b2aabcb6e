/*
 * Handles the "seen" button of a notification. It cancels the notification whose id came in the
 * intent. When Push.configure left a base address, it also posts that id to the server on a
 * background thread, and goAsync keeps the broadcast open until the post ends.
 */
package com.evvilia.advisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The notification's "seen" button: cancels the notification and, when Push.configure stored a
 * server base address, reports the id to POST {base}/push/seen.
 */
public class SeenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an id extra yields the sentinel and is ignored.
        int id = intent.getIntExtra("id", Integer.MIN_VALUE);
        if (id == Integer.MIN_VALUE) return;
        NotificationManagerCompat.from(context).cancel(id);
        SharedPreferences prefs = context.getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE);
        String base = prefs.getString("base", "");
        if (base.isEmpty()) return;
        String basic = prefs.getString("basic", "");
        // goAsync lets the broadcast outlive onReceive; the finish in the finally block releases
        // it on every path.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(base + "/push/seen").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                if (!basic.isEmpty()) conn.setRequestProperty("Authorization", "Basic " + basic);
                try (OutputStream out = conn.getOutputStream()) {
                    // For notification 42 the body is {"id": 42}.
                    out.write(("{\"id\": " + id + "}").getBytes(StandardCharsets.UTF_8));
                }
                // The status is only logged; nothing is retried.
                Log.i("WRPush", "seen " + id + ": HTTP " + conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                Log.w("WRPush", "seen " + id + " not reported", e);
            } finally {
                pending.finish();
            }
        }).start();
    }
}
