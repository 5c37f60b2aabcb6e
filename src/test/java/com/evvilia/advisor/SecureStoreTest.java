/*
 * Checks the SecureStore plugin through Host calls. Values set in one MainActivity are read back
 * by a second one started after the first finishes. The preferences file named by
 * SecureStore.PREFS must not hold them in plain text. A removed key reads as JSON null, and a set
 * with no key fails with the message "no key".
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    @Test
    public void keepsValuesEncryptedAcrossAStartAndRemovesThem() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(Host.call(app, "SecureStore", "set", "{key: 'token', value: 'secret-1'}").getBoolean("success"));
        Host.call(app, "SecureStore", "set", "{key: 'pin', value: '4821'}");
        // Finishing the first activity and starting another makes the reads below prove that the
        // values outlived that instance.
        app.finish();

        app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("secret-1", value(Host.call(app, "SecureStore", "get", "{key: 'token'}")));
        assertEquals("4821", value(Host.call(app, "SecureStore", "get", "{key: 'pin'}")));
        // Printing every stored entry as one string lets a single contains check cover both names
        // and values, and the assertion message shows that whole dump.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SecureStore.PREFS, Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("secret-1") || stored.contains("4821"));

        Host.call(app, "SecureStore", "remove", "{key: 'pin'}");
        assertEquals(JSONObject.NULL, Host.call(app, "SecureStore", "get", "{key: 'pin'}")
                .getJSONObject("data").get("value"));
        // The argument has a value but no key, so the call must fail rather than store something.
        JSONObject noKey = Host.call(app, "SecureStore", "set", "{value: 'x'}");
        assertFalse(noKey.getBoolean("success"));
        assertEquals("no key", noKey.getJSONObject("error").getString("message"));
    }

    private static String value(JSONObject result) throws Exception {
        return result.getJSONObject("data").getString("value");
    }
}
