/*
 * Tests the Ota plugin's over-the-air bundle flow against a local AppServer that serves zip files
 * built in the cache directory. A downloaded bundle is used from the next start on trial, and the
 * page's ready call confirms it. Twenty seconds without confirmation, or another start while still
 * on trial, rolls back to the last confirmed bundle and deletes the failed one. Thirty seconds
 * with no first screen relaunches the app on the built-in page. start() makes a new MainActivity
 * each time, and pass() moves the main looper clock that drives those timers.
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.evvilia.stubs.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * Serves the files in served; it opens on a free port (0) before each test and is closed in
     * stop().
     */
    private AppServer server;
    private File served;

    @Before
    public void serveBundles() throws Exception {
        served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        served.mkdirs();
        // v1 to v3 each hold an index.html whose body is "bundle <version>", which page()
        // compares. "bad" holds only main.html, so it has no index.
        for (String v : new String[] { "v1", "v2", "v3" }) bundle(v, "index.html");
        bundle("bad", "main.html");
        server = new AppServer(0, served);
        // a debuggable build, which takes the stand-in's http address
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void downloadedBundleRunsOnTrialAndStaysOnceConfirmed() throws Exception {
        MainActivity app = start();
        // The download succeeds, but the running page stays built-in; the bundle applies from the
        // next start.
        assertTrue(download(app, "v1").getBoolean("success"));
        assertTrue(page(app).contains("<h1>مشاور اویلیا</h1>"));

        app = start();
        assertEquals("bundle v1", page(app));
        // The first start on a new bundle is a trial until the page calls ready.
        assertTrue(Ota.trialActive(app));
        Host.call(app, "Ota", "ready", "{}");
        assertFalse(Ota.trialActive(app));
        // Running 31 s past ready shows that neither the 20 s rollback nor the 30 s first-screen
        // timer acts once the bundle is confirmed.
        pass(Duration.ofSeconds(31));

        app = start();
        assertEquals("bundle v1", page(app));
        assertFalse(Ota.trialActive(app));
    }

    @Test
    public void failedFetchAndBundleWithoutIndexAreRejected() throws Exception {
        MainActivity app = start();
        assertFalse(download(app, "bad").getBoolean("success"));
        // No missing.zip exists on the server, so the fetch fails.
        assertFalse(download(app, "missing").getBoolean("success"));
        app = start();
        assertTrue(page(app).contains("<h1>مشاور اویلیا</h1>"));
        assertFalse(Ota.trialActive(app));
    }

    @Test
    public void unconfirmedBundleRollsBackAfter20sAndAfterTheAppDied() throws Exception {
        // v1 is the confirmed fallback for both rollbacks below.
        MainActivity app = confirmed("v1");
        download(app, "v2");
        app = start();
        assertEquals("bundle v2", page(app));
        pass(Duration.ofSeconds(20));
        // After 20 s without ready, the page is back on v1, and v2's folder under files/ota has
        // been removed.
        assertEquals("bundle v1", page(app));
        assertFalse(Ota.trialActive(app));
        assertFalse(new File(app.getFilesDir(), "ota/v2").exists());

        download(app, "v3");
        app = start();
        assertEquals("bundle v3", page(app));
        // the app dies before the page confirms; the next start rolls back
        app = start();
        assertEquals("bundle v1", page(app));
        assertFalse(new File(app.getFilesDir(), "ota/v3").exists());
    }

    @Test
    public void noFirstScreenIn30sBringsTheAppBackOnTheBuiltInPage() throws Exception {
        confirmed("v1");
        MainActivity app = start();
        assertEquals("bundle v1", page(app));
        // v1 is already confirmed, yet this start sends no ready. After 30 s the activity
        // relaunches itself, and the new instance shows the built-in page instead of v1.
        pass(Duration.ofSeconds(30));
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        app = Host.start(again).get();
        assertTrue(page(app).contains("<h1>مشاور اویلیا</h1>"));
    }

    @Test
    public void debuggableLaunchKeepsTheTestApiBaseForThePage() throws Exception {
        // Only a debuggable launch hands this extra to the page, as testApiBase in the Ota info
        // call.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("wr_test_api_base", "http://127.0.0.1:9/api");
        MainActivity app = Host.start(launch).get();
        assertEquals("http://127.0.0.1:9/api",
                Host.call(app, "Ota", "info", "{}").getJSONObject("data").getString("testApiBase"));

        // Clearing the Ota prefs drops anything kept by the first launch, so the non-debuggable
        // launch cannot pick up an earlier base.
        Ota.prefs(app).edit().clear().commit();
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app = Host.start(launch).get();
        assertFalse(Host.call(app, "Ota", "info", "{}").getJSONObject("data").has("testApiBase"));
    }

    /** v1 downloaded, started on trial and confirmed, with that start's timers run out. */
    private MainActivity confirmed(String version) throws Exception {
        // Downloads from a throwaway activity, then starts again so the bundle runs on trial
        // before it is confirmed.
        download(start(), version);
        MainActivity app = start();
        Host.call(app, "Ota", "ready", "{}");
        pass(Duration.ofSeconds(31));
        return app;
    }

    private static MainActivity start() {
        return Host.start(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Asks the plugin to fetch <base>/<version>.zip under the given version label, and returns the
     * raw call result.
     */
    private JSONObject download(MainActivity app, String version) throws Exception {
        return Host.call(app, "Ota", "download", new JSONObject()
                .put("url", server.base() + "/" + version + ".zip").put("version", version).toString());
    }

    /**
     * Reads the page at the bridge's local URL, which is either the active bundle or the built-in
     * page.
     */
    private static String page(MainActivity app) throws Exception {
        return Host.page(app, app.getBridge().getLocalUrl());
    }

    private static void pass(Duration time) {
        // idleFor advances the paused main looper's clock and runs each task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Writes a zip holding the given page file, with body "bundle <version>", plus assets/app.js.
     * Closing the stream writes the zip's central directory.
     */
    private void bundle(String version, String page) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, version + ".zip")))) {
            zip.putNextEntry(new ZipEntry(page));
            zip.write(("bundle " + version).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/app.js"));
            zip.write("// app".getBytes(StandardCharsets.UTF_8));
        }
    }
}
