/*
 * Exercises the RoomNotes plugin end to end. The page sets a meeting id through a bridge call,
 * navigating to a room address shows the note pill, and text typed into the sheet is autosaved as
 * drafts that the page reads back through the drafts call. The first test covers the autosave
 * delay, starting a new note, Back, emptying a note and clearing the meeting. The second covers a
 * draft saved on pause surviving into a new activity and its removal by key. drafts() is the
 * shared read path for both.
 */
package com.evvilia.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * Its host passes RoomNavigation.isRoomHost, so navigating here counts as entering a room.
     */
    private static final String ROOM = "https://class.skyroom.online/ch/advisor/7";

    @Test
    public void notesAreTypedSavedAndFiledUnderTheMeeting() throws Exception {
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        Host.call(app, "RoomNotes", "setMeeting", "{id: 7}");
        Host.navigate(app, ROOM);
        View pill = Host.view(app, "wr-note-pill");
        assertEquals(View.VISIBLE, pill.getVisibility());

        pill.performClick();
        View sheet = Host.view(app, "wr-note-sheet");
        assertEquals(View.VISIBLE, sheet.getVisibility());
        EditText input = (EditText) Host.view(app, "wr-note-input");
        input.setText("نکته اول");
        // Advancing the main looper 600 ms lets the autosave delay run out, and one typed note
        // yields exactly one draft.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, drafts(app).length());
        Host.view(app, "یادداشت تازه").performClick();
        input.setText("second note");
        // The second note is not idled for, so only the Back handling can have saved it, which the
        // count of 2 below proves.
        app.getOnBackPressedDispatcher().onBackPressed();
        Host.idle();
        assertEquals(View.GONE, sheet.getVisibility());
        assertEquals(View.VISIBLE, pill.getVisibility());

        JSONArray drafts = drafts(app);
        assertEquals(2, drafts.length());
        String texts = "";
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject d = drafts.getJSONObject(i);
            assertEquals(7, d.getInt("meeting"));
            // writtenAt must be a timestamp to the second, with either Z or a signed hh:mm offset
            // and no fractional seconds.
            assertTrue(d.getString("writtenAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+-]\\d\\d:\\d\\d)"));
            texts += d.getString("text") + ";";
        }
        // Each text is followed by ';' so every note is matched whole, whatever order the drafts
        // come back in.
        assertTrue(texts, texts.contains("نکته اول;") && texts.contains("second note;"));

        pill.performClick();
        // The status line is the sheet's second child and must show the note_drafts string
        // formatted with a count of 2.
        TextView status = (TextView) ((ViewGroup) sheet).getChildAt(1);
        assertEquals(app.getString(R.string.note_drafts, 2), status.getText().toString());
        // Back leaves the second note in the field: emptying it drops its draft
        input.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, drafts(app).length());

        // An empty object clears the meeting. A later room visit, here to a changed URL, then
        // shows neither the pill nor the sheet.
        Host.call(app, "RoomNotes", "setMeeting", "{}");
        Host.navigate(app, ROOM + "?again");
        assertEquals(View.GONE, pill.getVisibility());
        assertEquals(View.GONE, sheet.getVisibility());
    }

    @Test
    public void pageReadsDraftsAfterARestartAndDropsFiledOnes() throws Exception {
        ActivityController<MainActivity> first = Host.start(new Intent(Intent.ACTION_MAIN));
        Host.call(first.get(), "RoomNotes", "setMeeting", "{id: 12}");
        Host.navigate(first.get(), ROOM);
        Host.view(first.get(), "wr-note-pill").performClick();
        ((EditText) Host.view(first.get(), "wr-note-input")).setText("draft before pause");
        // Backgrounded before the autosave: the draft is saved all the same
        first.pause().stop().destroy();

        // A fresh activity reads the same stored drafts, so storage outlives the destroyed first
        // instance.
        MainActivity app = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        JSONArray drafts = drafts(app);
        assertEquals(1, drafts.length());
        assertEquals("draft before pause", drafts.getJSONObject(0).getString("text"));
        assertEquals(12, drafts.getJSONObject(0).getInt("meeting"));
        // drop is keyed by the key field from the drafts listing, and afterwards the list is
        // empty.
        Host.call(app, "RoomNotes", "drop", new JSONObject().put("key", drafts.getJSONObject(0).getString("key")).toString());
        assertEquals(0, drafts(app).length());
        // Without a key, drop answers with success false.
        assertFalse(Host.call(app, "RoomNotes", "drop", "{}").getBoolean("success"));
    }

    /**
     * Calls drafts with no arguments and unwraps data.drafts. getJSONObject throws when the result
     * has no data, which fails the test.
     */
    private static JSONArray drafts(MainActivity app) throws Exception {
        return Host.call(app, "RoomNotes", "drafts", "{}").getJSONObject("data").getJSONArray("drafts");
    }
}
