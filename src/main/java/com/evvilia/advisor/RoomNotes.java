package com.evvilia.advisor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Private note drafts, kept in the app's own preferences until the page files them, and the
 * meeting whose room is open.
 */
@CapacitorPlugin(name = "RoomNotes")
public class RoomNotes extends Plugin {
    static final String PREFS = "wr_room_notes";

    /** The meeting whose room the page opened; null when none is. */
    static volatile Integer meetingId;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores a draft, replacing any under the same key; true when stored. */
    static boolean saveDraft(Context c, String key, int meeting, String text, String writtenAt) {
        try {
            JSONObject draft = new JSONObject().put("meeting", meeting)
                    .put("text", text).put("writtenAt", writtenAt);
            return prefs(c).edit().putString(key, draft.toString()).commit();
        } catch (JSONException e) {
            Log.w(NoteOverlay.TAG, "draft not stored", e);
            return false;
        }
    }

    static void dropDraft(Context c, String key) {
        prefs(c).edit().remove(key).commit();
    }

    /** The number of drafts stored for a meeting. */
    static int countFor(Context c, int meeting) {
        int n = 0;
        for (JSObject draft : drafts(c)) {
            if (draft.optInt("meeting", Integer.MIN_VALUE) == meeting) n++;
        }
        return n;
    }

    private static List<JSObject> drafts(Context c) {
        List<JSObject> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs(c).getAll().entrySet()) {
            try {
                JSObject draft = new JSObject(String.valueOf(e.getValue()));
                draft.put("key", e.getKey());
                out.add(draft);
            } catch (JSONException ex) {
                Log.w(NoteOverlay.TAG, "unreadable draft " + e.getKey());
            }
        }
        return out;
    }

    /** The meeting whose room the page is about to open; without an id, none. */
    @PluginMethod
    public void setMeeting(PluginCall call) {
        meetingId = call.getInt("id");
        call.resolve();
    }

    /** Every stored draft, with its key, meeting, text and writtenAt. */
    @PluginMethod
    public void drafts(PluginCall call) {
        JSObject out = new JSObject();
        out.put("drafts", new JSArray(drafts(getContext())));
        call.resolve(out);
    }

    /** Removes a draft that the page has filed. */
    @PluginMethod
    public void drop(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("no key");
            return;
        }
        dropDraft(getContext(), key);
        call.resolve();
    }
}
