/*
 * start registers a receiver for the retriever broadcast and asks Play services to watch for one
 * message. When the message arrives, the receiver stops listening and opens the consent screen.
 * The screen's result reaches consentResult, which pulls the first run of 4 to 8 digits out of the
 * text. The receiver field is the shared state: it is non-null only while a start is waiting.
 * stopListening clears it, so a second start, the message, a listening failure or the plugin's
 * destruction each end the wait.
 */
package com.evvilia.advisor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a one-time code through Play services' SMS User Consent: the user allows the app to read
 * one incoming message, and the page gets the message and its code.
 */
@CapacitorPlugin(name = "SmsConsent")
public class SmsConsent extends Plugin {
    /** A one-time code: the first run of 4 to 8 digits. */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    private BroadcastReceiver receiver;

    @PluginMethod
    public void start(PluginCall call) {
        stopListening();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                stopListening();
                Bundle extras = intent.getExtras();
                Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                Intent consent = extras == null ? null
                        : (Intent) extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS || consent == null) {
                    // A timeout from Play services rejects as "timeout"; any other status, or a
                    // missing consent intent, rejects as "no message".
                    call.reject(status != null && status.getStatusCode() == CommonStatusCodes.TIMEOUT
                            ? "timeout" : "no message");
                    return;
                }
                // The callback name must match the consentResult method below, which receives this
                // same call and settles it.
                startActivityForResult(call, consent, "consentResult");
            }
        };
        // The receiver is exported so Play services can deliver to it, but only senders holding
        // SmsRetriever.SEND_PERMISSION reach it.
        ContextCompat.registerReceiver(getContext(), receiver,
                new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION,
                null, ContextCompat.RECEIVER_EXPORTED);
        // A null sender number lets a message from any sender be offered.
        SmsRetriever.getClient(getContext()).startSmsUserConsent(null)
                .addOnFailureListener(e -> {
                    if (receiver == null) return; // the message came first
                    stopListening();
                    call.reject("cannot listen: " + e.getMessage());
                });
    }

    @ActivityCallback
    private void consentResult(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("denied");
            return;
        }
        String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        Matcher m = CODE.matcher(message == null ? "" : message);
        JSObject out = new JSObject();
        out.put("message", message);
        // The lookarounds reject digit runs inside longer numbers. In "Code 482913, valid 10 min"
        // the code is 482913, while a message whose only digits are a 9-digit run gives null.
        out.put("code", m.find() ? m.group() : null);
        call.resolve(out);
    }

    private void stopListening() {
        if (receiver == null) return;
        getContext().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    protected void handleOnDestroy() {
        stopListening();
    }
}
