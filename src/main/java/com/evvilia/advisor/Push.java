package com.evvilia.advisor;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Capacitor plugin "Push". The "notifications" alias maps to POST_NOTIFICATIONS, which register
 * asks for only on API 33 and up.
 */
@CapacitorPlugin(
    name = "Push",
    permissions = {@Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })})
public class Push extends Plugin {
    /** Preference file shared with PushService. */
    static final String PREFS = "wr_advisor_push";

    /** Notification channel ids. A channel's sound cannot be changed once
     *  it is created, so the ids carry a version. */
    static final String CHANNEL_INSTANT = "instant_v2", CHANNEL_GENERAL = "general_v3";
    // Must match the file name under res/raw without its extension. Changing the sound also needs
    // new channel ids, because existing channels keep the sound they were created with.
    static final String SOUND = "evvilia_notify";
    /** Channel ids used by earlier builds; deleted whenever the channels
     *  are set up. */
    static final String[] OLD_CHANNELS = { "instant", "general", "general_v2" };

    /** res/raw/evvilia_notify as a sound URI — used by the channels
     *  and by the service's notification builder. */
    static android.net.Uri soundUri(Context c) {
        return android.net.Uri.parse(
            "android.resource://" + c.getPackageName() + "/raw/" + SOUND);
    }

    /**
     * Removes the old channels and creates the two current ones, both at
     * high importance, vibrating and with the app's own sound.
     */
    static void createChannels(Context c) {
        // Channels exist only from API 26. Older devices take the sound set on each notification
        // instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager mgr = c.getSystemService(NotificationManager.class);
        // Runs on every call, so an old channel is removed again even if it was re-created in the
        // meantime.
        for (String old : OLD_CHANNELS) mgr.deleteNotificationChannel(old);
        AudioAttributes audio = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        NotificationChannel instant = new NotificationChannel(
            CHANNEL_INSTANT, "درخواست های آنی", NotificationManager.IMPORTANCE_HIGH);
        instant.setDescription("درخواست مشاوره آنی و قطع تماس جلسه");
        instant.enableVibration(true);
        instant.setSound(soundUri(c), audio);

        NotificationChannel general = new NotificationChannel(
            CHANNEL_GENERAL, "پیام ها و جلسات", NotificationManager.IMPORTANCE_HIGH);
        general.setDescription("پیام مراجع، پاسخ پشتیبانی، جلسه نزدیک، تغییر زمان جلسه");
        general.enableVibration(true);
        general.setSound(soundUri(c), audio);

        // Creating an id that already exists keeps its sound, vibration and the user's changes;
        // only the name and description are updated. So this can run on every load, status call
        // and posted push.
        mgr.createNotificationChannel(instant);
        mgr.createNotificationChannel(general);
    }

    /** The loaded plugin, used to deliver routes live; null until load(). */
    private static Push instance;
    /** Last route opened from a notification, until the web layer takes it. */
    private static volatile String pendingRoute;

    /**
     * Debuggable builds only: posts a notification built from the call's
     * fields, the same way a received push would be shown.
     */
    @PluginMethod
    public void testShow(PluginCall call) {
        // Checked at run time against the installed app's flags, so a release build rejects this
        // even when the web layer calls it.
        if ((getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            call.reject("debug builds only");
            return;
        }
        Map<String, String> data = new HashMap<>();
        for (String k : new String[] { "kind", "channel", "title", "body",
                "route", "seen_action" }) {
            // Missing fields become empty strings. Only id stays null when it is absent.
            data.put(k, call.getString(k, ""));
        }
        Integer id = call.getInt("id");
        // A missing id reaches show as null, and show then returns false without posting.
        data.put("id", id == null ? null : String.valueOf(id));
        JSObject out = new JSObject();
        // False when the id is missing or not a number, or when posting threw SecurityException.
        out.put("shown", PushService.show(getContext(), data));
        call.resolve(out);
    }

    /**
     * Every notification channel as the system holds it right now, with
     * its sound and importance, next to the sound the app expects.
     */
    @PluginMethod
    public void channels(PluginCall call) {
        JSObject out = new JSObject();
        JSArray list = new JSArray();
        // Below API 26 the list stays empty.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mgr = getContext()
                .getSystemService(NotificationManager.class);
            for (NotificationChannel ch : mgr.getNotificationChannels()) {
                JSObject row = new JSObject();
                row.put("id", ch.getId());
                // Null for a channel that has no sound.
                row.put("sound", ch.getSound() == null
                    ? null : ch.getSound().toString());
                row.put("importance", ch.getImportance());
                list.put(row);
            }
        }
        out.put("channels", list);
        // Comparing each channel's sound with this value shows which channels were created with a
        // different sound.
        out.put("expected_sound", soundUri(getContext()).toString());
        call.resolve(out);
    }

    /**
     * Whether notifications are allowed for the app, and for each current
     * channel whether it is on and whether it can make a sound.
     */
    @PluginMethod
    public void status(PluginCall call) {
        // Recreate the channels first so a missing one is not reported
        createChannels(getContext());
        JSObject out = new JSObject();
        out.put("allowed", NotificationManagerCompat.from(getContext())
            .areNotificationsEnabled());
        JSArray channels = new JSArray();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mgr = getContext()
                .getSystemService(NotificationManager.class);
            for (String id : new String[] { CHANNEL_INSTANT, CHANNEL_GENERAL }) {
                NotificationChannel c = mgr.getNotificationChannel(id);
                // A channel that is still absent is skipped, so the list can hold fewer than two
                // entries.
                if (c == null) continue;
                JSObject ch = new JSObject();
                ch.put("id", id);
                ch.put("name", String.valueOf(c.getName()));
                // a channel below default importance keeps its sound but
                // plays none
                ch.put("on", c.getImportance() != NotificationManager.IMPORTANCE_NONE);
                ch.put("sound", c.getSound() != null
                    && c.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
                channels.put(ch);
            }
        }
        out.put("channels", channels);
        call.resolve(out);
    }

    /**
     * Whether the app is under battery optimisation, whether background
     * work is restricted (API 28+), and the device maker.
     */
    @PluginMethod
    public void battery(PluginCall call) {
        JSObject out = new JSObject();
        PowerManager pm = getContext().getSystemService(PowerManager.class);
        // Without a PowerManager the app is reported as not optimised.
        boolean optimised = pm != null && !pm.isIgnoringBatteryOptimizations(
            getContext().getPackageName());
        boolean restricted = false;
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager am = getContext()
                .getSystemService(ActivityManager.class);
            // Stays false below API 28.
            restricted = am != null && am.isBackgroundRestricted();
        }
        out.put("optimised", optimised);
        out.put("restricted", restricted);
        // Locale.ROOT keeps the result independent of the device language; for example, a Turkish
        // locale would otherwise produce a dotless i. "Xiaomi" becomes "xiaomi".
        out.put("maker", Build.MANUFACTURER == null
            ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT));
        call.resolve(out);
    }

    /**
     * Opens the first settings screen that starts: the app details page,
     * then, when asked for "optimisation", the battery optimisation list.
     */
    @PluginMethod
    public void openBattery(PluginCall call) {
        String pkg = getContext().getPackageName();
        // The details page is always tried first. The optimisation list is reached only if that
        // page fails to start.
        List<Intent> chain = new ArrayList<>();
        chain.add(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:" + pkg)));
        if ("optimisation".equals(call.getString("what", ""))) {
            chain.add(new Intent(
                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        for (Intent i : chain) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(i);
                call.resolve();
                return;
            } catch (Exception ex) { /* not available — try the next one */ }
        }
        call.reject("no settings screen");
    }

    /**
     * Opens the app's notification settings, or one channel's if an id is
     * given. Below API 26 the app details page is opened instead.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        String channel = call.getString("channel", "");
        Intent i;
        // An empty channel id falls through to the app-wide notification page.
        if (Build.VERSION.SDK_INT >= 26 && !channel.isEmpty()) {
            i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channel);
        } else if (Build.VERSION.SDK_INT >= 26) {
            i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + getContext().getPackageName()));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("no settings screen");
        }
    }

    /**
     * Stores the server base address and credentials in the app's own
     * preferences. https only; debuggable builds also accept http.
     */
    @PluginMethod
    public void configure(PluginCall call) {
        String base = call.getString("base", "");
        if (!Ota.allowedAddress(getContext(), base)) {
            call.reject("https only");
            return;
        }
        // apply() writes asynchronously. "basic" is stored as "" when not given, overwriting any
        // earlier value.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("base", base)
            .putString("basic", call.getString("basic", ""))
            .apply();
        call.resolve();
    }

    // Resolves with available and permission, plus token once one is fetched. Without a
    // FirebaseApp both are false and no permission is requested.
    @PluginMethod
    public void register(PluginCall call) {
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            // Firebase is not configured: no push delivery possible
            JSObject out = new JSObject();
            out.put("available", false);
            out.put("permission", false);
            out.put("changed", tokenChanged());
            call.resolve(out);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The result comes back through afterPermission, which is looked up by this name
            // string. Renaming the method breaks the callback.
            requestPermissionForAlias("notifications", call, "afterPermission");
        } else {
            token(call);
        }
    }

    // Runs whether the user granted or denied the permission; a token is requested either way.
    @PermissionCallback
    private void afterPermission(PluginCall call) { token(call); }

    private void token(PluginCall call) {
        // Read again here, since on API 33+ the prompt may have just changed the state.
        boolean perm = Build.VERSION.SDK_INT < 33
            || getPermissionState("notifications") == PermissionState.GRANTED;
        FirebaseMessaging fm;
        try {
            // Throws when no default FirebaseApp exists.
            fm = FirebaseMessaging.getInstance();
        } catch (Exception e) {
            JSObject out = new JSObject();
            out.put("available", false);
            out.put("permission", perm);
            out.put("changed", tokenChanged());
            call.resolve(out);
            return;
        }
        fm.getToken().addOnCompleteListener(task -> {
            JSObject out = new JSObject();
            // A token can come back while permission is false. "available" reflects only whether a
            // token was obtained.
            out.put("available", task.isSuccessful() && task.getResult() != null);
            out.put("permission", perm);
            out.put("token", task.isSuccessful() ? task.getResult() : null);
            out.put("changed", tokenChanged());
            call.resolve(out);
        });
    }

    /** Whether PushService.onNewToken flagged a new token since the last register; clears it. */
    private boolean tokenChanged() {
        android.content.SharedPreferences prefs =
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean changed = prefs.getBoolean("token_changed", false);
        prefs.edit().remove("token_changed").apply();
        return changed;
    }

    /** Returns and clears the route that was opened while nothing was
     *  listening. */
    @PluginMethod
    public void takeRoute(PluginCall call) {
        JSObject out = new JSObject();
        // One-shot: a second call returns null until another route is opened.
        out.put("route", pendingRoute);
        pendingRoute = null;
        call.resolve(out);
    }

    /** Keeps an app-relative route for takeRoute and, if the plugin is
     *  loaded, sends it to the web layer as a "route" event. */
    static void openRoute(String route) {
        // Only app-relative routes starting with "/" are kept. Null and anything else are dropped.
        if (route == null || !route.startsWith("/")) return;
        Log.i("WRPush", "route " + route);
        // Kept even when a listener receives the route live, so takeRoute can still return it.
        pendingRoute = route;
        Push p = instance;
        if (p != null) {
            JSObject data = new JSObject();
            data.put("route", route);
            // The last argument keeps the event until a listener is attached.
            p.notifyListeners("route", data, true);
        }
    }

    @Override
    public void load() {
        // Holds the most recently loaded instance; openRoute delivers through it.
        instance = this;
        createChannels(getContext());
    }
}
