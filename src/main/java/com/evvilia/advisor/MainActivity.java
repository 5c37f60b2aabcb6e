package com.evvilia.advisor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Hosts the app's page, moves to external pages and back, and rescues or rolls back OTA bundles
 * that fail to start.
 */
public class MainActivity extends BridgeActivity {

    // How long the page's JS gets to answer the back key before a reload
    private static final int LIVENESS_MS = 2500;

    // Bottom offset of the back-to-app affordance, above the system bars
    private static final int BACK_BUTTON_BOTTOM_DP = 88;

    // Navigation bar scrim used where the system cannot draw a transparent one
    private static final int NAV_SCRIM_OLD_ANDROID = 0x801B1B1B;

    private OnBackPressedCallback roomBack;
    private NoteOverlay notes;
    private Button backToApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which creates the bridge
        registerPlugin(RoomNavigation.class);
        registerPlugin(SecureStore.class);
        registerPlugin(SmsConsent.class);
        registerPlugin(Uploader.class);
        registerPlugin(Push.class);
        registerPlugin(RoomNotes.class);
        registerPlugin(Ota.class);
        registerPlugin(Net.class);
        registerPlugin(Motion.class);

        // Start a new OTA launch; a non-null result means a downloaded bundle is on trial
        Ota.newStart();
        // Runs before super.onCreate, which creates the bridge, so the bridge starts with the
        // chosen bundle.
        String otaBundle = Ota.prepare(this);

        // Debug builds only: an intent extra can point the app at a test API server.
        // Committed synchronously so it is in place before the page loads.
        if (Ota.debuggable(this) && getIntent() != null) {
            String testApiBase = getIntent().getStringExtra("wr_test_api_base");
            if (testApiBase != null) {
                // Uses commit rather than apply so the value is on disk before the bridge starts.
                Ota.prefs(this).edit().putString("test_api_base", testApiBase).commit();
            }
        }

        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this,
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, NAV_SCRIM_OLD_ANDROID));

        // Nothing below may run without a bridge, including the OTA timers.
        if (bridge == null) return; // this activity is finishing

        // Automatic rollback: a trial bundle that has not confirmed itself
        // within 20 s is reverted.
        if (otaBundle != null) {
            // Runs once, 20 s after start. It does nothing if the bundle already confirmed itself.
            // With no earlier bundle to return to (null or empty), it falls back to the built-in
            // assets.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!Ota.trialActive(this)) return;
                String reverted = Ota.rollbackTrial(this);
                if (reverted != null && !reverted.isEmpty()) {
                    bridge.setServerBasePath(reverted);
                } else {
                    bridge.setServerAssetPath("public");
                }
            }, 20_000);
        }

        // No first screen after 30 s: let the OTA loader rescue this launch
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // This static flag is set elsewhere once the page shows its first screen.
            if (Ota.readyThisStart) return;
            Ota.rescue(getApplicationContext(),
                    "no first screen within 30 s");
        }, 30_000);

        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.getWebView(), true);

        addBackToAppButton();

        // A push tapped while the app was closed carries its route in the intent
        Push.openRoute(getIntent().getStringExtra(PushService.EXTRA_ROUTE));
        // The same intent handling is repeated in onNewIntent for pushes tapped while the app is
        // running.
        PushService.cancelFrom(this, getIntent());

        // Registered before the overlay's callback, so the overlay is asked first
        // (the most recently added enabled callback wins)
        roomBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                returnToApp();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, roomBack);
        notes = new NoteOverlay(this, findViewById(android.R.id.content));
        getOnBackPressedDispatcher().addCallback(this, notes.back);

        // Checks that the app's page still answers, then passes the back key on
        // to the callbacks registered before this one.
        OnBackPressedCallback webBack = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge.getWebView();
                // This is an array so the lambdas can set it. The JS callback and the delayed
                // check both run on the WebView's thread, so no locking is needed.
                boolean[] answered = {false};
                if (showingExternalPage(webView)) {
                    // External pages have no liveness hook
                    answered[0] = true;
                } else {
                    webView.evaluateJavascript(
                            "window.__wrAlive && window.__wrAlive()",
                            result -> answered[0] = true);
                }

                // Each back press posts its own check. The page is reloaded only if no answer came
                // within LIVENESS_MS.
                webView.postDelayed(() -> {
                    if (answered[0]) return;
                    Log.w("WrLiveness", "page JS did not answer the back key: reloading the app's page");
                    bridge.reload();
                }, LIVENESS_MS);

                // Disabling this callback lets the dispatcher reach the next enabled one: the
                // notes overlay, then roomBack, then the default finish. Re-enabling it means the
                // next press is checked again.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        };
        // Added last, so it is asked first on every back press.
        getOnBackPressedDispatcher().addCallback(this, webBack);

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView webView,
                    RenderProcessGoneDetail detail) {
                // true = handled; the screen is recreated instead of crashing
                Log.w("WrLiveness", "renderer gone: recreating the screen");
                recreate();
                return true;
            }

            @Override
            public void onPageStarted(WebView webView) {
                String current = webView.getUrl();
                if (current != null
                        && RoomNavigation.isRoomHost(Uri.parse(current).getHost())) {
                    Log.i(NoteOverlay.TAG, "room page started");
                }
                // Also run on page load, because the URL may change between start and finish.
                updateRoomState(webView);
            }

            @Override
            public void onPageLoaded(WebView webView) {
                updateRoomState(webView);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Push.openRoute(intent.getStringExtra(PushService.EXTRA_ROUTE));
        PushService.cancelFrom(this, intent);
    }

    /** True when the WebView shows a page outside the local bundle. */
    private boolean showingExternalPage(WebView webView) {
        String current = webView.getUrl();
        // A null URL counts as the local bundle.
        return current != null && !current.startsWith(bridge.getLocalUrl());
    }

    private void updateRoomState(WebView webView) {
        // Computed on the calling thread and applied on the UI thread.
        final boolean external = showingExternalPage(webView);
        runOnUiThread(() -> {
            if (!external) {
                RoomNavigation.useRoomAgent(webView, false);
            }
            backToApp.setVisibility(external ? View.VISIBLE : View.GONE);
            // On external pages, back returns to the app instead of leaving it.
            roomBack.setEnabled(external);
            String current = webView.getUrl();
            // Notes show only on external pages whose host is a room host.
            notes.setRoomShown(external && current != null
                    && RoomNavigation.isRoomHost(Uri.parse(current).getHost()));
        });
    }

    @Override
    public void onPause() {
        // Backgrounding must not lose the note draft
        if (notes != null) notes.save();
        super.onPause();
    }

    private void returnToApp() {
        WebView webView = bridge.getWebView();
        // With no recorded return URL, the app goes back to the bundle's start page.
        String target = RoomNavigation.returnUrl != null
                ? RoomNavigation.returnUrl : bridge.getLocalUrl();
        webView.post(() -> webView.loadUrl(target));
    }

    /**
     * Example: 44 dp at density 2.75 gives 121 px.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private void addBackToAppButton() {
        ViewGroup root = findViewById(android.R.id.content);
        backToApp = new Button(this);
        backToApp.setText(R.string.back_to_app);
        backToApp.setAllCaps(false);
        backToApp.setTextColor(Color.WHITE);
        backToApp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        backToApp.setPadding(dp(18), 0, dp(18), 0);
        backToApp.setMinHeight(dp(44));
        // TextView min height and View minimum height are separate limits. Both are set so the
        // button never drops below 44 dp.
        backToApp.setMinimumHeight(dp(44));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.parseColor("#e615201b"));
        pill.setCornerRadius(dp(22));
        backToApp.setBackground(pill);
        backToApp.setElevation(dp(6));
        backToApp.setVisibility(View.GONE);
        backToApp.setOnClickListener(v -> returnToApp());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(44),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // This margin holds only until the first insets arrive and replace it.
        p.bottomMargin = dp(BACK_BUTTON_BOTTOM_DP);
        root.addView(backToApp, p);

        // Keep the button above the system bars
        ViewCompat.setOnApplyWindowInsetsListener(backToApp, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) view.getLayoutParams();
            // Example: a 48 px navigation bar plus 88 dp at density 2 (176 px) gives 224 px.
            lp.bottomMargin = bars.bottom + dp(BACK_BUTTON_BOTTOM_DP);
            view.setLayoutParams(lp);
            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });
    }
}
