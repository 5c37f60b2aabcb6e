/*
 * Encrypts each value the page sets with one AES-256 key, created once in the Android Keystore,
 * and stores the result as Base64 in the "wr_secure_store" preferences under the page's key. get
 * reverses this, and remove only drops the entry. set and get both fetch the key through key().
 * Every method first runs keyOf, which has already rejected the call when it returns null, so each
 * caller returns at once. get reads back the layout that set writes, so the two must change
 * together.
 */
package com.evvilia.advisor;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the page's values in the app's private preferences, encrypted with AES-GCM under a key
 * that lives in the Android Keystore.
 */
@CapacitorPlugin(name = "SecureStore")
public class SecureStore extends Plugin {
    static final String PREFS = "wr_secure_store";
    private static final String KEYSTORE = "AndroidKeyStore", ALIAS = "wr_secure_store";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The store's key, created in the Android Keystore on first use. */
    private static synchronized SecretKey key() throws GeneralSecurityException, java.io.IOException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore must be loaded, with no stream or password, before its aliases can
        // be queried.
        ks.load(null);
        // Because key() is synchronized, two first calls on different threads cannot both find no
        // alias and each generate a key.
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return gen.generateKey();
        }
        // Later calls read the key by its alias, with no password.
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    /** The call's key, or null after rejecting a call that has none. */
    private static String keyOf(PluginCall call) {
        String key = call.getString("key");
        if (key != null && !key.isEmpty()) return key;
        call.reject("no key");
        return null;
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = keyOf(call);
        if (key == null) return;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // No IV is passed, so the Keystore cipher picks a fresh random one for each
            // encryption; getIV reads it back below.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // A missing value is stored as the encryption of the empty string, and get then
            // returns "".
            byte[] sealed = cipher.doFinal(call.getString("value", "").getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // Stored as the IV followed by the ciphertext and its tag
            byte[] stored = ByteBuffer.allocate(1 + iv.length + sealed.length)
                    .put((byte) iv.length).put(iv).put(sealed).array();
            // One leading byte holds the IV length. With a 12-byte IV and the value "abc", the
            // buffer is 1 + 12 + (3 + 16-byte tag) = 32 bytes, or 44 Base64 characters.
            prefs().edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
            call.resolve();
        } catch (Exception e) {
            call.reject("not stored: " + e.getMessage());
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = keyOf(call);
        if (key == null) return;
        String stored = prefs().getString(key, null);
        JSObject out = new JSObject();
        if (stored == null) {
            // An absent entry resolves with a JSON null value instead of rejecting, so the page
            // can tell a value never set from an unreadable one.
            out.put("value", org.json.JSONObject.NULL);
            call.resolve(out);
            return;
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            // The first byte gives the IV length that set wrote, followed by the IV itself.
            // Everything from the buffer's position onward is ciphertext plus tag.
            byte[] iv = new byte[in.get()];
            in.get(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The tag length must match the 128-bit tag from encryption. An altered entry, or a
            // value sealed under another key, fails in doFinal and is rejected as unreadable.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] plain = cipher.doFinal(in.array(), in.position(), in.remaining());
            out.put("value", new String(plain, StandardCharsets.UTF_8));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("unreadable: " + e.getMessage());
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = keyOf(call);
        if (key == null) return;
        // Only the entry is dropped; the Keystore key stays for the other values.
        prefs().edit().remove(key).commit();
        call.resolve();
    }
}
