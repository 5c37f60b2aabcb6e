/*
 * Uploads two files through the Uploader plugin to a local AppServer. From the request the server
 * recorded, it checks that each file went whole as a multipart part named file, with its own
 * filename, the MIME type looked up from its extension, and the caller's Authorization header.
 * Then a missing file must fail, and once the app is no longer debuggable a plain http URL must be
 * refused with "https only". Neither of those may reach the server.
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.MimeTypeMap;

import com.evvilia.stubs.AppServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    @Test
    public void sendsFilesWholeWithNamesTypesAndHeaders() throws Exception {
        // Robolectric's MimeTypeMap knows no extensions until they are added, so these mappings
        // give the plugin the types that are checked below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        // With the flag set, the uploads to the server's plain http address succeed; clearing it
        // further down brings the "https only" refusal.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        File text = new File(app.getFilesDir(), "note.txt");
        Files.write(text.toPath(), "یادداشت".getBytes(StandardCharsets.UTF_8));
        File image = new File(app.getFilesDir(), "photo.png");
        // These bytes include 0x89 and 0xff, which are not valid UTF-8, so only a byte-exact
        // upload matches the comparison below.
        byte[] pixels = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
        Files.write(image.toPath(), pixels);

        // Port 0 lets the system pick a free port, which base() reports. No folder is needed,
        // since only the POSTs it records matter here.
        try (AppServer server = new AppServer(0, null)) {
            for (File f : new File[] { text, image }) {
                JSONObject result = Host.call(app, "Uploader", "upload", new JSONObject()
                        .put("url", server.base() + "/upload").put("path", f.getPath())
                        .put("headers", new JSONObject().put("Authorization", "Bearer t1")).toString());
                assertTrue(result.toString(), result.getBoolean("success"));
                assertEquals(200, result.getJSONObject("data").getInt("status"));
                AppServer.Request got = server.received.get(server.received.size() - 1);
                // The server answers with the number of bytes it received, and the plugin must
                // pass that answer back unchanged as data.body.
                assertEquals("{\"received\":" + got.body.length + "}",
                        result.getJSONObject("data").getString("body"));
                assertEquals("Bearer t1", got.headers.getFirst("Authorization"));
                // ISO-8859-1 maps each byte to exactly one char, so the body and the file bytes
                // compare byte for byte as strings.
                String body = new String(got.body, StandardCharsets.ISO_8859_1);
                String type = f == text ? "text/plain" : "image/png";
                // The part header must end in a blank line, followed by the whole file and the
                // CRLF before the next boundary.
                assertTrue(body, body.contains("name=\"file\"; filename=\"" + f.getName()
                        + "\"\r\nContent-Type: " + type + "\r\n\r\n"
                        + new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) + "\r\n--"));
            }

            JSONObject missing = Host.call(app, "Uploader", "upload",
                    "{url: '" + server.base() + "', path: '/no/such/file'}");
            assertFalse(missing.getBoolean("success"));
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            JSONObject http = Host.call(app, "Uploader", "upload",
                    "{url: '" + server.base() + "', path: '" + text.getPath() + "'}");
            assertEquals("https only", http.getJSONObject("error").getString("message"));
            // Only the two good uploads arrived; the missing file and the refused http call sent
            // nothing.
            assertEquals(2, server.received.size());
        }
    }
}
