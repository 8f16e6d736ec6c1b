/*
 * Cordova plugin that opens a receive window over Bluetooth Low Energy and, where possible,
 * RFCOMM, and resolves the JavaScript callback with a 32-hex-digit identifier once a frame
 * carrying the six-digit connection code arrives. Actions, permission results and Bluetooth
 * callbacks are all posted to the main-looper handler, so the fields are only touched on that
 * thread. epoch is bumped by each fresh setup and by finish, so callbacks from an earlier setup
 * are ignored. receiveEpoch is bumped per window and per completion, which lets the receivers
 * outlive a window that is reopened with the same code. ready sends progress results that keep the
 * callback open, and complete delivers the one final result.
 */
package com.velnovik.posbluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class PosBluetoothPlugin extends CordovaPlugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Callback of the open receive window; null means no window is open.
     */
    private CallbackContext pending;
    private AdvertiseCallback advertising;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothGattServer server;
    private ClassicReceiver classic;
    private String connectionCode;
    private String peer;
    private String deviceName;
    private HandoffProtocol protocol;
    /**
     * Set once a frame is taken or too many invalid frames arrive, so later requests are refused
     * until the next receive clears it.
     */
    private boolean accepted;
    /**
     * Set while the runtime permission request is in progress, so that onPause in that time does
     * not finish the window.
     */
    private boolean requestingPermissions;
    private boolean bleReady;
    /**
     * Rejected frames in the current window, shared by the BLE and classic paths; the third one
     * ends the window.
     */
    private int invalidFrames;
    /**
     * Setup generation, captured by each receiver, server and advertiser callback and compared
     * before acting.
     */
    private int epoch;
    /**
     * Window generation, checked by delayed completions so that a completion scheduled for an
     * earlier window does nothing.
     */
    private int receiveEpoch;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("receive".equals(action)) {
            handler.post(() -> {
                if (pending != null) {
                    callbackContext.error("A Bluetooth receive window is already open.");
                    return;
                }

                JSONObject options = args.optJSONObject(0);
                // An absent or null code option leaves requestedCode null, and a random code is
                // generated below.
                String requestedCode = options == null || options.isNull("code") ? null : options.optString("code", null);
                if (requestedCode != null && !requestedCode.matches("[0-9]{6}")) {
                    callbackContext.error("Invalid connection code.");
                    return;
                }

                // Reuse needs a running receiver and the same explicit code; for example, a
                // suspended window reopened with 123456 skips teardown, the permission check and
                // advertising, and only resends ready.
                boolean reuse = (classic != null || bleReady) && requestedCode != null && requestedCode.equals(connectionCode);
                // With no window open this still bumps epoch and stops any receivers; complete
                // then returns early because pending is null.
                if (!reuse) finish(null, null);

                // nextInt(1000000) yields 0 to 999999, zero-padded to six digits, so 42 becomes
                // 000042 and matches the code pattern.
                connectionCode = requestedCode == null
                        ? String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000))
                        : requestedCode;

                pending = callbackContext;
                receiveEpoch++;
                accepted = false;
                invalidFrames = 0;
                protocol = new HandoffProtocol(connectionCode);
                peer = null;

                if (reuse) {
                    try {
                        BluetoothManager manager = (BluetoothManager) cordova.getActivity()
                                .getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                        if (adapter == null || !adapter.isEnabled()) {
                            finish(null, "Turn on Bluetooth and try again.");
                            return;
                        }

                        ready(epoch);
                        return;
                    } catch (SecurityException e) {
                        finish(null, "Bluetooth permission is no longer available.");
                        return;
                    }
                }

                // Fresh setup generation; callbacks still arriving from any closed server or
                // advertiser now fail their epoch check.
                epoch++;

                // On API 31 and later both Nearby devices permissions are needed at runtime; start
                // then runs from onRequestPermissionResult instead.
                if (Build.VERSION.SDK_INT >= 31
                        && (!cordova.hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                        || !cordova.hasPermission(Manifest.permission.BLUETOOTH_CONNECT))) {
                    requestingPermissions = true;
                    cordova.requestPermissions(this, 41, new String[]{
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT
                    });
                    return;
                }

                start();
            });
            return true;
        }

        if ("suspend".equals(action)) {
            handler.post(() -> {
                // Resolves the window as cancelled but leaves the receivers running and epoch
                // unchanged, so the same code can reuse them.
                complete(null, null);
                callbackContext.success();
            });
            return true;
        }

        if ("cancel".equals(action)) {
            handler.post(() -> {
                finish(null, null);
                callbackContext.success();
            });
            return true;
        }

        // false tells Cordova the action is not handled.
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grants) {
        handler.post(() -> {
            if (requestCode != 41) return;

            requestingPermissions = false;
            // The window may have been cancelled while the dialog was up, in which case nothing is
            // started.
            if (pending == null) return;

            // Anything other than one result per requested permission counts as a refusal.
            if (grants.length != 2) {
                finish(null, "Bluetooth permission was not granted.");
                return;
            }

            for (int result : grants) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    finish(null, "Allow Nearby devices permission to receive a POS transaction.");
                    return;
                }
            }

            start();
        });
    }

    /**
     * Classic setup is optional: if it fails, BLE setup continues. Readiness is reported later,
     * when advertising starts, or at once through bleUnavailable when BLE fails but classic runs.
     */
    private void start() {
        try {
            BluetoothManager manager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                finish(null, "Turn on Bluetooth and try again.");
                return;
            }

            // Lets the listener methods tell whether this classic receiver still belongs to the
            // current setup.
            int classicAttempt = epoch;
            deviceName = adapter.getName();
            try {
                classic = new ClassicReceiver(adapter, handler, new ClassicReceiver.Listener() {
                    @Override
                    public int window() {
                        // receiveEpoch is handed back to receive, so a window replaced while the
                        // request was being read is detected.
                        return classicAttempt == epoch && pending != null && !accepted
                                ? receiveEpoch
                                : -1;
                    }

                    @Override
                    public ClassicReceiver.Reply receive(int requestedEpoch, byte[] value) {
                        if (classicAttempt != epoch || requestedEpoch != receiveEpoch || pending == null || accepted) {
                            return new ClassicReceiver.Reply("BUSY\n", null);
                        }
                        try {
                            // A fresh parser per connection, as each RFCOMM request is read whole;
                            // a null result means no newline arrived within 45 bytes and counts as
                            // invalid.
                            String identifier = new HandoffProtocol(connectionCode).accept(value);
                            if (identifier == null) throw new IllegalArgumentException();

                            // Later requests are refused at once; the delayed completion runs only
                            // if neither the setup nor the window changed in the 800 ms.
                            accepted = true;
                            handler.postDelayed(() -> {
                                if (classicAttempt == epoch && requestedEpoch == receiveEpoch && pending != null) {
                                    complete(identifier, null);
                                }
                            }, 800);
                            return new ClassicReceiver.Reply("OK " + identifier + "\n", null);
                        } catch (IllegalArgumentException e) {
                            // On the third invalid frame, e.g. after two earlier wrong codes,
                            // input is blocked and the window ends with an error 100 ms later,
                            // while this client still gets INVALID.
                            if (++invalidFrames >= 3) {
                                accepted = true;
                                handler.postDelayed(() -> {
                                    if (classicAttempt == epoch && requestedEpoch == receiveEpoch) {
                                        finish(null, "Invalid connection code or request. Open Bluetooth receiving again.");
                                    }
                                }, 100);
                            }
                            return new ClassicReceiver.Reply("INVALID\n", null);
                        }
                    }

                    @Override
                    public void failed() {
                        if (classicAttempt != epoch) return;
                        // The accept loop has ended, so the receiver is dropped; if BLE is up the
                        // window stays open and ready now reports classic as false.
                        if (classic != null) classic.close();
                        classic = null;
                        if (bleReady) {
                            ready(epoch);
                        } else {
                            finish(null, "Bluetooth receiving stopped. Switch receiving off and on to reconnect.");
                        }
                    }
                });
                classic.start();
            } catch (IOException | SecurityException e) {
                classic = null;
            }
            advertiser = adapter.getBluetoothLeAdvertiser();
            // Without multiple-advertisement support or an advertiser, BLE is given up;
            // bleUnavailable keeps the window open if classic is running.
            if (!adapter.isMultipleAdvertisementSupported() || advertiser == null) {
                bleUnavailable("This device cannot receive POS transactions over Bluetooth. Use an app link instead.");
                return;
            }

            // Fresh BLE parser for this setup; it buffers fragments across writes from the one
            // peer.
            protocol = new HandoffProtocol(connectionCode);

            final int attempt = epoch;
            // GATT callbacks arrive off the main thread, so each is posted to the handler and
            // checked against attempt there.
            server = manager.openGattServer(cordova.getActivity(), new BluetoothGattServerCallback() {
                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    handler.post(() -> {
                        if (attempt != epoch || pending == null) return;
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            bleUnavailable("Unable to start Bluetooth receiving.");
                            return;
                        }

                        advertise(attempt);
                    });
                }

                @Override
                public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                    handler.post(() -> {
                        // Only a disconnect during an open, not yet accepted setup matters; it
                        // frees the peer slot and drops any partial frame so another device can
                        // write.
                        if (attempt != epoch || server == null || accepted || newState != BluetoothProfile.STATE_DISCONNECTED) {
                            return;
                        }

                        try {
                            if (device.getAddress().equals(peer)) {
                                peer = null;
                                protocol.reset();
                            }
                        } catch (SecurityException e) {
                            finish(null, "Bluetooth permission is no longer available.");
                        }
                    });
                }

                @Override
                public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId,
                                                         final BluetoothGattCharacteristic characteristic,
                                                         final boolean preparedWrite, final boolean responseNeeded,
                                                         final int offset, final byte[] value) {
                    handler.post(() -> write(attempt, device, requestId, characteristic, preparedWrite, responseNeeded, offset, value));
                }
            });

            if (server == null) {
                bleUnavailable("Unable to open the Bluetooth receiver.");
                return;
            }

            BluetoothGattService service = new BluetoothGattService(UUID.fromString(HandoffProtocol.SERVICE),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // One write-only characteristic carries request frames; addService finishes
            // asynchronously in onServiceAdded, which then starts advertising.
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(HandoffProtocol.REQUEST),
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            if (!server.addService(service)) {
                bleUnavailable("Unable to register the Bluetooth receiver.");
                return;
            }

            deviceName = adapter.getName();
        } catch (RuntimeException e) {
            // Catches SecurityException and other runtime failures from the adapter and GATT
            // calls.
            bleUnavailable("Unable to start Bluetooth receiving. Check Bluetooth and Nearby devices permissions.");
        }
    }

    /**
     * Tears down advertising and the GATT server; if classic is running the window stays open and
     * ready reports ble as false, otherwise the window ends with message.
     */
    private void bleUnavailable(String message) {
        try {
            if (advertiser != null && advertising != null) advertiser.stopAdvertising(advertising);
        } catch (RuntimeException ignored) {
        }

        try {
            if (server != null) server.close();
        } catch (RuntimeException ignored) {
        }

        server = null;
        advertiser = null;
        advertising = null;
        bleReady = false;
        if (classic != null) {
            ready(epoch);
        } else {
            finish(null, message);
        }
    }

    /**
     * Sends a non-final OK result with keep-callback set, so the same callback can still get the
     * final result from complete; stale attempts are ignored.
     */
    private void ready(int attempt) {
        if (attempt != epoch || pending == null) return;
        try {
            JSONObject result = new JSONObject();
            result.put("ready", true);
            result.put("ble", bleReady);
            result.put("classic", classic != null);
            result.put("code", connectionCode);
            result.put("deviceName", deviceName == null ? "Android receiver" : deviceName);
            PluginResult report = new PluginResult(PluginResult.Status.OK, result);
            report.setKeepCallback(true);
            pending.sendPluginResult(report);
        } catch (Exception e) {
            finish(null, "Unable to start Bluetooth receiving.");
        }
    }

    /**
     * Puts the service UUID in the advertisement and the device name in the scan response, with no
     * timeout; success marks BLE ready and reports it.
     */
    private void advertise(final int attempt) {
        try {
            advertising = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    handler.post(() -> {
                        if (attempt != epoch || pending == null) return;
                        bleReady = true;
                        ready(attempt);
                    });
                }

                @Override
                public void onStartFailure(int errorCode) {
                    handler.post(() -> {
                        if (attempt != epoch) return;
                        bleUnavailable("Unable to advertise the Bluetooth receiver (" + errorCode + ").");
                    });
                }
            };

            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setConnectable(true)
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTimeout(0)
                    .build();
            AdvertiseData packet = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(UUID.fromString(HandoffProtocol.SERVICE)))
                    .build();
            AdvertiseData scanResponse = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .build();
            advertiser.startAdvertising(settings, packet, scanResponse, advertising);
        } catch (RuntimeException e) {
            bleUnavailable("Unable to advertise the Bluetooth receiver.");
        }
    }

    private void write(int attempt, BluetoothDevice device, int requestId,
                       BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                       boolean responseNeeded, int offset, byte[] value) {
        // Writes for a closed or replaced setup get no response at all.
        if (attempt != epoch || server == null) return;

        // Any write not taken as a request, such as a prepared write, a nonzero offset or another
        // characteristic, is answered with failure.
        int status = BluetoothGatt.GATT_FAILURE;
        String identifier = null;
        try {
            // Only plain writes that need a response are taken; the first writer becomes peer, and
            // other devices are refused until it disconnects.
            boolean request = !accepted && pending != null && !preparedWrite && responseNeeded && offset == 0
                    && characteristic.getUuid().toString().equals(HandoffProtocol.REQUEST)
                    && (peer == null || peer.equals(device.getAddress()));

            if (request) {
                peer = device.getAddress();
                identifier = protocol.accept(value);
                status = BluetoothGatt.GATT_SUCCESS;
            }
        } catch (IllegalArgumentException e) {
            // The parser has already cleared its buffer, and the status stays failure.
            invalidFrames++;
        } catch (SecurityException e) {
            finish(null, "Bluetooth permission is no longer available.");
            return;
        }

        try {
            // The response goes out before the window may be finished below.
            if (responseNeeded) server.sendResponse(device, requestId, status, 0, null);
        } catch (RuntimeException e) {
            finish(null, "The Bluetooth connection was interrupted.");
            return;
        }

        // The count is shared with classic requests, so two bad RFCOMM requests followed by one
        // bad BLE write end the window.
        if (invalidFrames >= 3) {
            finish(null, "Invalid connection code or request. Open Bluetooth receiving again.");
            return;
        }

        // The frame is complete, so later writes are refused and the result is delivered 800 ms
        // later if neither epoch has changed.
        if (identifier != null) {
            accepted = true;
            final int receiveAttempt = receiveEpoch;
            final String transactionIdentifier = identifier;
            handler.postDelayed(() -> {
                if (attempt == epoch && receiveAttempt == receiveEpoch && pending != null) {
                    complete(transactionIdentifier, null);
                }
            }, 800);
        }
    }

    /**
     * Full teardown: bumping epoch first voids every callback and delayed task of this setup, then
     * classic, advertising and the GATT server are stopped before the window is resolved.
     */
    private void finish(String identifier, String failure) {
        epoch++;
        requestingPermissions = false;
        if (classic != null) classic.close();
        classic = null;
        bleReady = false;
        try {
            if (advertiser != null && advertising != null) {
                advertiser.stopAdvertising(advertising);
            }
        } catch (RuntimeException ignored) {
        }

        try {
            if (server != null) server.close();
        } catch (RuntimeException ignored) {
        }

        server = null;
        advertiser = null;
        advertising = null;
        protocol = null;
        peer = null;
        complete(identifier, failure);
    }

    /**
     * Resolves the window without touching the receivers; bumping receiveEpoch and setting
     * accepted turn any in-flight request or delayed completion into a no-op. With no window open
     * it only resets state, and a success without an identifier reports cancelled as true.
     */
    private void complete(String identifier, String failure) {
        CallbackContext callback = pending;
        pending = null;
        receiveEpoch++;
        accepted = true;
        peer = null;

        if (protocol != null) protocol.reset();

        if (callback == null) return;
        if (failure != null) {
            callback.error(failure);
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("cancelled", identifier == null);
            if (identifier != null) result.put("identifier", identifier);
            callback.success(result);
        } catch (Exception e) {
            callback.error("Unable to open the received transaction.");
        }
    }

    /**
     * Leaving the app ends the window unless a permission request is in progress.
     */
    @Override
    public void onPause(boolean multitasking) {
        handler.post(() -> {
            if (!requestingPermissions) {
                finish(null, null);
            }
        });
    }

    @Override
    public void onReset() {
        // The plugin is being reset, so everything is torn down and any open window resolves as
        // cancelled.
        handler.post(() -> finish(null, null));
    }

    @Override
    public void onDestroy() {
        // Destruction tears down both receivers and resolves any open window as cancelled.
        handler.post(() -> finish(null, null));
    }
}
