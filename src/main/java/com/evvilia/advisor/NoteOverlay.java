/*
 * Builds a floating pill button and a bottom note sheet inside the given root, keeps them hidden
 * until a meeting is active, and saves the sheet's text as a draft through RoomNotes. Typing
 * schedules a debounced save on the main thread, while close and startNew save at once. The key
 * and writtenAt fields identify the draft being edited; the first non-empty save creates them and
 * startNew clears them. The Back callback starts disabled and is enabled only while the sheet is
 * open, so it must be registered with the activity's dispatcher to take effect. The pill's insets
 * listener casts to FrameLayout params, so root is meant to be a FrameLayout.
 */
package com.evvilia.advisor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The private-notes UI, built from native views.
 *
 * A small green "Note" pill floats at the top-start of the room while a
 * meeting is open. Tapping it opens a note sheet: one text field, a Back
 * button that saves and dismisses, and a button that starts a new note.
 * Storage goes through RoomNotes.
 */
class NoteOverlay {
    /**
     * Quiet period after the last edit before saving: each edit cancels the pending save and
     * reposts it, so edits at 0, 300 and 800 ms produce one save at 1400 ms.
     */
    private static final int SAVE_DELAY_MS = 600;
    static final String TAG = "WRNotes";

    private final Activity activity;
    private final Button pill;
    private final LinearLayout sheet;
    private final TextView status;
    private final EditText input;
    /**
     * Bound to the main looper so the saver runs on the UI thread, where input and status may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the pending save.
     */
    private final Runnable saver = this::save;

    // Fixed at creation so a note never re-times on later edits.
    private String key;
    /**
     * Offset timestamp set together with key on the first non-empty save of a note.
     */
    private String writtenAt;
    /**
     * Last value passed to setRoomShown; close reads it to decide whether the pill comes back.
     */
    private boolean roomShown;

    /** Handles the system Back key while the sheet is open. */
    final OnBackPressedCallback back;

    /**
     * Both views are added to root as GONE; nothing shows until setRoomShown or open is called.
     */
    NoteOverlay(Activity activity, ViewGroup root) {
        this.activity = activity;

        pill = new Button(activity);
        pill.setText(R.string.note_pill);
        pill.setAllCaps(false);
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        pill.setPadding(dp(18), 0, dp(18), 0);
        pill.setMinHeight(dp(44));
        pill.setMinimumHeight(dp(44));
        pill.setContentDescription("wr-note-pill");
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(Color.parseColor("#1F7A47"));
        pillBg.setCornerRadius(dp(22));
        pill.setBackground(pillBg);
        pill.setElevation(dp(6));
        pill.setVisibility(View.GONE);
        pill.setOnClickListener(v -> open());
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(44), Gravity.TOP | Gravity.START);
        pillLp.topMargin = dp(12);
        pillLp.setMarginStart(dp(12));
        root.addView(pill, pillLp);
        // Keeps the pill clear of the status bar: a 24dp top inset gives a 36dp margin. Returning
        // the insets unconsumed lets the sheet's listener see them too.
        ViewCompat.setOnApplyWindowInsetsListener(pill, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            lp.topMargin = bars.top + dp(12);
            v.setLayoutParams(lp);
            return insets;
        });

        sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sheet.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(Color.WHITE);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded for a sheet resting on the bottom edge.
        sheetBg.setCornerRadii(new float[]{dp(20), dp(20), dp(20), dp(20), 0, 0, 0, 0});
        sheet.setBackground(sheetBg);
        sheet.setElevation(dp(12));
        // A clickable view consumes touches, so taps on the sheet's blank areas do not fall
        // through to views beneath it in root.
        sheet.setClickable(true);
        sheet.setContentDescription("wr-note-sheet");
        sheet.setVisibility(View.GONE);

        TextView title = text(activity, R.string.note_title, 16, "#15201B");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        sheet.addView(title);

        // Resource id 0 leaves the status empty; open fills it with the draft count and save fills
        // it with the save result.
        status = text(activity, 0, 12, "#6F7A74");
        sheet.addView(status);

        input = new EditText(activity);
        input.setHint(R.string.note_hint);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setTextColor(Color.parseColor("#15201B"));
        input.setMinLines(5);
        input.setMaxLines(9);
        input.setGravity(Gravity.TOP | Gravity.START);
        // Mixed-language: each paragraph takes its own direction from its
        // first strong character, falling back to RTL when there is none —
        // a Hebrew note reads RTL, an English note LTR, and bullet lines mix
        // as typed. The sheet root supplies RTL for the hint and the Back button.
        input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        input.setContentDescription("wr-note-input");
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.parseColor("#F7F8F7"));
        inputBg.setStroke(dp(1), Color.parseColor("#E8ECEA"));
        inputBg.setCornerRadius(dp(14));
        input.setBackground(inputBg);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp.topMargin = dp(10);
        sheet.addView(input, inputLp);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // This also fires when startNew clears the field; that save then finds empty text with
            // a null key and does nothing.
            @Override public void afterTextChanged(Editable s) {
                handler.removeCallbacks(saver);
                handler.postDelayed(saver, SAVE_DELAY_MS);
            }
        });

        TextView lock = text(activity, R.string.note_lock, 12, "#6F7A74");
        LinearLayout.LayoutParams lockLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lockLp.topMargin = dp(8);
        sheet.addView(lock, lockLp);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // In an RTL row the first child sits on the right, so Back (weight 2) is on the right and
        // takes two thirds of the width, and New takes one third.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button backBtn = button(activity, R.string.note_back, true);
        backBtn.setContentDescription("wr-note-back");
        backBtn.setOnClickListener(v -> close());
        Button newBtn = button(activity, R.string.note_new, false);
        newBtn.setOnClickListener(v -> startNew());
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(
                0, dp(48), 2);
        LinearLayout.LayoutParams newLp = new LinearLayout.LayoutParams(
                0, dp(48), 1);
        newLp.setMarginStart(dp(8));
        row.addView(backBtn, backLp);
        row.addView(newBtn, newLp);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(12);
        sheet.addView(row, rowLp);

        root.addView(sheet, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Push the sheet above the keyboard / navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(sheet, (v, insets) -> {
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int bottom = Math.max(ime.bottom, bars.bottom);
            v.setPadding(dp(16), dp(16), dp(16), dp(16) + bottom);
            return insets;
        });

        // Starts disabled so Back is intercepted only between open and close.
        back = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { close(); }
        };
    }

    /** Records whether the room is shown and updates the pill; closes the sheet when no meeting applies. */
    void setRoomShown(boolean shown) {
        this.roomShown = shown;
        // The pill stays hidden while the sheet is open, even during a meeting.
        boolean meeting = shown && RoomNotes.meetingId != null;
        pill.setVisibility(meeting && sheet.getVisibility() != View.VISIBLE
                ? View.VISIBLE : View.GONE);
        // When the room is hidden but meetingId is still set, this close still saves the text;
        // without a meeting, save returns without storing anything.
        if (!meeting && sheet.getVisibility() == View.VISIBLE) close();
    }

    boolean isOpen() {
        return sheet.getVisibility() == View.VISIBLE;
    }

    void open() {
        // Without a meeting there is nowhere to file a draft, so opening is a no-op.
        if (RoomNotes.meetingId == null) return;
        sheet.setVisibility(View.VISIBLE);
        pill.setVisibility(View.GONE);
        back.setEnabled(true);
        // A count of zero leaves the status blank instead of showing "0 drafts".
        int drafts = RoomNotes.countFor(activity, RoomNotes.meetingId);
        status.setText(drafts > 0
                ? activity.getString(R.string.note_drafts, drafts) : "");
        input.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The IME may be null on some setups; focus is requested first so the keyboard attaches to
        // the input.
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        Log.i(TAG, "sheet open");
    }

    /** Back: save now, hide the sheet. */
    void close() {
        // Saving before hiding cancels any pending debounce and stores the text while the input
        // still holds it.
        save();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        sheet.setVisibility(View.GONE);
        back.setEnabled(false);
        // Mirrors the rule in setRoomShown, using the remembered roomShown value.
        pill.setVisibility(roomShown && RoomNotes.meetingId != null
                ? View.VISIBLE : View.GONE);
        Log.i(TAG, "sheet closed");
    }

    private void startNew() {
        // Save runs before key is cleared so it writes under the old key; later saves then create
        // a fresh key and timestamp.
        save(); // the previous draft is kept; the field becomes a fresh note
        key = null;
        writtenAt = null;
        input.setText("");
        status.setText("");
    }

    /** Debounced + Back autosave. Empty text drops the pending draft. */
    void save() {
        // Cancels the pending debounce so a direct call from close or startNew is not followed by
        // a duplicate save.
        handler.removeCallbacks(saver);
        Integer meeting = RoomNotes.meetingId;
        // Trimmed, so a note of only whitespace counts as empty.
        String text = input.getText().toString().trim();
        if (meeting == null) return;
        if (text.isEmpty()) {
            // Emptying a note deletes its stored draft but keeps key and writtenAt, so retyping
            // restores the same draft identity and time.
            if (key != null) RoomNotes.dropDraft(activity, key);
            return;
        }
        if (key == null) {
            // An "n" followed by the first 20 hex digits of a dash-free random UUID, 21 characters
            // in all.
            key = "n" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            // XXX prints the zone offset, such as +02:00, or Z for UTC. Locale.US keeps the digits
            // ASCII.
            writtenAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    .format(new Date());
        }
        boolean ok = RoomNotes.saveDraft(activity, key, meeting, text, writtenAt);
        // On success the status shows the local HH:mm time of this save; on failure it shows the
        // not-saved string.
        status.setText(ok
                ? activity.getString(R.string.note_saved,
                        new SimpleDateFormat("HH:mm", Locale.US).format(new Date()))
                : activity.getString(R.string.note_not_saved));
        Log.i(TAG, ok ? "draft saved" : "draft not saved");
    }

    /**
     * A resId of 0 leaves the view empty. The 1.3 multiplier adds space between wrapped lines.
     */
    private TextView text(Context ctx, int resId, int sp, String color) {
        TextView tv = new TextView(ctx);
        if (resId != 0) tv.setText(resId);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(Color.parseColor(color));
        tv.setLineSpacing(0, 1.3f);
        return tv;
    }

    /**
     * The primary button is solid green with white text; the secondary is white with a thin
     * border. Removing the state list animator drops the default elevation change when pressed.
     */
    private Button button(Context ctx, int resId, boolean primary) {
        Button b = new Button(ctx);
        b.setText(resId);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(primary ? Color.WHITE : Color.parseColor("#15201B"));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(primary ? Color.parseColor("#1F7A47") : Color.WHITE);
        if (!primary) bg.setStroke(dp(1), Color.parseColor("#E8ECEA"));
        bg.setCornerRadius(dp(14));
        b.setBackground(bg);
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Converts dp to whole pixels by rounding: at density 2.75, 16dp gives 44px and 12dp gives
     * 33px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, activity.getResources().getDisplayMetrics()));
    }
}
