/*
 * Exposes a Cordova "scan" action that opens PaymentQRActivity under a fresh random session id,
 * and a "cancel" action that closes it. Only one scan may be pending, tracked by scanCallback and
 * sessionId. The activity calls back into onScanResult, which checks the id and answers the stored
 * callback once with either an error object or a result object. Resuming, resetting and destroying
 * the plugin each cancel or drop any pending scan.
 */
package com.velnovik.paymentqr;

import android.content.Intent;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentQRPlugin extends CordovaPlugin {

    private CallbackContext scanCallback;
    private String sessionId;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // The work is posted to the UI thread and true is returned at once; the JavaScript
        // callback is answered later through onScanResult.
        if ("scan".equals(action)) {
            cordova.getActivity().runOnUiThread(() -> {
                if (scanCallback != null) {
                    callbackContext.error("A QR scanner is already open.");
                    return;
                }
                scanCallback = callbackContext;
                sessionId = UUID.randomUUID().toString();
                try {
                    Intent intent = new Intent(cordova.getActivity(), PaymentQRActivity.class);
                    intent.putExtra("sessionId", sessionId);
                    // Registered before the activity starts so its onCreate finds the session.
                    PaymentQRActivity.registerSession(sessionId, this);
                    cordova.getActivity().startActivity(intent);
                } catch (Exception error) {
                    // Undoes the registration and pending state so a later scan can start again.
                    PaymentQRActivity.clearSession(sessionId);
                    scanCallback = null;
                    sessionId = null;
                    callbackContext.error("Unable to open the QR scanner.");
                }
            });
            return true;
        }
        if ("cancel".equals(action)) {
            cordova.getActivity().runOnUiThread(() -> {
                PaymentQRActivity.cancelSession(sessionId);
                // Succeeds even when no scanner is open; with a null sessionId, cancelSession does
                // nothing.
                callbackContext.success();
            });
            return true;
        }
        return false;
    }

    void onScanResult(String resultSessionId, String value, String errorCode, String errorMessage) {
        // Results for an old or unknown session are dropped.
        if (scanCallback == null || sessionId == null || !sessionId.equals(resultSessionId)) return;
        CallbackContext callback = scanCallback;
        // Cleared before answering so no second result can be sent through the same callback.
        scanCallback = null;
        sessionId = null;
        try {
            if (errorMessage != null) {
                JSONObject error = new JSONObject();
                error.put("code", errorCode);
                error.put("message", errorMessage);
                callback.error(error);
            } else {
                JSONObject response = new JSONObject();
                // A success looks like {"cancelled": false, "text": value}; a cancel is
                // {"cancelled": true} with no text.
                response.put("cancelled", value == null);
                if (value != null) response.put("text", value);
                callback.success(response);
            }
        } catch (JSONException error) {
            callback.error("Unable to read the QR scan result.");
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        // When the host activity resumes while a scan is still pending, the scanner for that
        // session is asked to close.
        if (scanCallback != null) PaymentQRActivity.cancelSession(sessionId);
    }

    @Override
    public void onReset() {
        // Drops the pending callback without answering it: the session is cleared before the
        // scanner is closed, so its cancel reaches no one.
        cordova.getActivity().runOnUiThread(() -> {
            PaymentQRActivity.clearSession(sessionId);
            PaymentQRActivity.cancelSession(sessionId);
            scanCallback = null;
            sessionId = null;
        });
    }

    @Override
    public void onDestroy() {
        // Destroy uses the same teardown as reset.
        onReset();
    }
}
