package com.evvilia.advisor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

/**
 * Sends a file to the app's server as multipart/form-data (field "file"), off the main thread.
 */
@CapacitorPlugin(name = "Uploader")
public class Uploader extends Plugin {

    @PluginMethod
    public void upload(PluginCall call) {
        String url = call.getString("url", "");
        String path = call.getString("path", "");
        // Uses the same address rule as Ota downloads: https, and also http on debuggable builds.
        if (!Ota.allowedAddress(getContext(), url)) {
            call.reject("https only");
            return;
        }
        JSObject headers = call.getObject("headers", new JSObject());
        new Thread(() -> {
            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = path.startsWith("content://") ? Uri.parse(path) : null;
            String name = uri == null ? new File(path).getName() : displayName(resolver, uri);
            String type = uri == null ? null : resolver.getType(uri);
            if (type == null) {
                // Encoding first keeps spaces, '#' or '?' in a name from spoiling the extension
                // lookup. For example, "my photo.jpg" becomes "my%20photo.jpg", which gives the
                // extension "jpg" and the type image/jpeg.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
            }
            if (type == null) type = "application/octet-stream";
            byte[] body;
            try (InputStream in = uri == null ? new FileInputStream(path) : resolver.openInputStream(uri)) {
                if (in == null) throw new java.io.FileNotFoundException(path);
                body = readAll(in);
            } catch (Exception e) {
                call.reject("cannot read " + path);
                return;
            }
            try {
                // A random boundary of "wr" plus 32 hex digits is unlikely to occur inside the
                // file.
                String boundary = "wr" + UUID.randomUUID().toString().replace("-", "");
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    // These headers are set after Content-Type, so a page header of the same name
                    // replaces the multipart one.
                    conn.setRequestProperty(k, headers.optString(k));
                }
                // Quotes in the name become %22, so the quoted filename parameter cannot end
                // early.
                String head = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + name.replace("\"", "%22") + "\"\r\n"
                        + "Content-Type: " + type + "\r\n\r\n";
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // For statuses of 400 and up, the body is on the error stream. That stream may be
                // null, which gives an empty body.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                JSObject out = new JSObject();
                out.put("status", status);
                out.put("body", in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8));
                conn.disconnect();
                call.resolve(out);
            } catch (Exception e) {
                call.reject("upload failed: " + e.getMessage());
            }
        }).start();
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception e) {
            // no name from the provider: the address's last segment stands in
        }
        return uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
