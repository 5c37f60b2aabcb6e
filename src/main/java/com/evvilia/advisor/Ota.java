package com.evvilia.advisor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Over-the-air bundles: downloads a zipped web bundle, starts it on trial at the next launch and
 * keeps it once the page confirms its first screen; an unconfirmed bundle is rolled back to the
 * one before it, or to the built-in assets.
 */
@CapacitorPlugin(name = "Ota")
public class Ota extends Plugin {
    static final String PREFS = "wr_ota";
    static final String TAG = "WROta";

    /** Set once the page of this launch showed its first screen. */
    static volatile boolean readyThisStart;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean debuggable(Context c) {
        return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** https only; debuggable builds also accept http. */
    static boolean allowedAddress(Context c, String url) {
        return url.startsWith("https://") || (debuggable(c) && url.startsWith("http://"));
    }

    static void newStart() {
        readyThisStart = false;
    }

    static boolean trialActive(Context c) {
        return prefs(c).getBoolean("trial", false);
    }

    /**
     * Chooses the bundle for this launch and points Capacitor's Bridge at it. Returns the
     * bundle's folder while it is on trial, else null.
     */
    static String prepare(Context c) {
        SharedPreferences p = prefs(c);
        // The trial already started once and never confirmed: the app died before it could
        if (p.getBoolean("trial", false) && p.getBoolean("trial_started", false)) {
            Log.w(TAG, "bundle died on trial: rolling back");
            rollbackTrial(c);
        }
        String staged = p.getString("staged", null);
        if (staged != null) {
            String previous = p.getString("previous", null);
            if (previous != null) deleteTree(new File(previous));
            p.edit().putString("previous", p.getString("current", null))
                    .putString("current", staged).remove("staged")
                    .putBoolean("trial", true).commit();
        }
        boolean trial = p.getBoolean("trial", false);
        if (trial) p.edit().putBoolean("trial_started", true).commit();
        String current = p.getString("current", null);
        useBundle(c, current);
        return trial ? current : null;
    }

    /** Ends the trial, deletes the failed bundle and returns the folder now in use. */
    static String rollbackTrial(Context c) {
        SharedPreferences p = prefs(c);
        String failed = p.getString("current", null), previous = p.getString("previous", null);
        if (failed != null) deleteTree(new File(failed));
        p.edit().putString("current", previous).remove("previous")
                .putBoolean("trial", false).putBoolean("trial_started", false).commit();
        useBundle(c, previous);
        Log.w(TAG, "rolled back to " + (previous == null ? "the built-in assets" : previous));
        return previous;
    }

    /** No first screen: back to the built-in assets and a new start, when a bundle is in use. */
    static void rescue(Context c, String reason) {
        Log.w(TAG, "rescue: " + reason);
        if (prefs(c).getString("current", null) == null) return; // nothing to fall back to
        prefs(c).edit().remove("current").putBoolean("trial", false)
                .putBoolean("trial_started", false).commit();
        useBundle(c, null);
        c.startActivity(new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Where Capacitor's Bridge starts: a bundle's folder, or the built-in assets when null. */
    private static void useBundle(Context c, String folder) {
        c.getSharedPreferences(com.getcapacitor.plugin.WebView.WEBVIEW_PREFS_NAME,
                Context.MODE_PRIVATE).edit()
                .putString(com.getcapacitor.plugin.WebView.CAP_SERVER_PATH,
                        folder == null ? "" : folder)
                .commit();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        f.delete();
    }

    /** Fetches a zipped bundle, unpacks it under its version and stages it for the next start. */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", "");
        String version = call.getString("version", "");
        if (!allowedAddress(getContext(), url)) {
            call.reject("https only");
            return;
        }
        if (version.isEmpty() || version.contains("/") || version.startsWith(".")) {
            call.reject("no version");
            return;
        }
        new Thread(() -> {
            File dir = new File(getContext().getFilesDir(), "ota/" + version);
            File unpacking = new File(dir.getPath() + ".part");
            try {
                deleteTree(unpacking);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() != 200) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
                    unzip(zip, unpacking);
                }
                if (!new File(unpacking, "index.html").isFile()) throw new IOException("no index.html");
                deleteTree(dir);
                if (!unpacking.renameTo(dir)) throw new IOException("cannot move " + unpacking);
                prefs(getContext()).edit().putString("staged", dir.getPath()).commit();
                JSObject out = new JSObject();
                out.put("version", version);
                out.put("path", dir.getPath());
                call.resolve(out);
            } catch (Exception e) {
                deleteTree(unpacking);
                Log.w(TAG, "download failed", e);
                call.reject("download failed: " + e.getMessage());
            }
        }).start();
    }

    private static void unzip(ZipInputStream zip, File into) throws IOException {
        String root = into.getCanonicalPath() + File.separator;
        byte[] buf = new byte[8192];
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            File out = new File(into, e.getName());
            if (!out.getCanonicalPath().startsWith(root)) throw new IOException("bad entry " + e.getName());
            if (e.isDirectory()) {
                out.mkdirs();
                continue;
            }
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                for (int n; (n = zip.read(buf)) > 0; ) os.write(buf, 0, n);
            }
        }
    }

    /** The page's first screen shows: a bundle on trial is kept. */
    @PluginMethod
    public void ready(PluginCall call) {
        readyThisStart = true;
        if (trialActive(getContext())) {
            prefs(getContext()).edit().putBoolean("trial", false)
                    .putBoolean("trial_started", false).commit();
            Log.i(TAG, "bundle confirmed");
        }
        call.resolve();
    }

    /** The test API server that a debuggable build was launched with, or null. */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject out = new JSObject();
        out.put("testApiBase", prefs(getContext()).getString("test_api_base", null));
        call.resolve(out);
    }
}
