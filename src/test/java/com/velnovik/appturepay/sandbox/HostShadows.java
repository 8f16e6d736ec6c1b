/*
 * Robolectric shadows that let the sandbox start and let tests play a Bluetooth peer. One returns
 * a do-nothing service-worker controller so Cordova's web view can start without a WebView
 * provider. Two extend Robolectric's Bluetooth shadows: when the plugin listens on RFCOMM or adds
 * a GATT service, they publish the server in a static field and behave closer to a device. Tests
 * read rfcommServer and gattServer after the plugin has opened them and drive the peer side
 * through their shadows.
 */
package com.velnovik.appturepay.sandbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothServerSocket;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * What a device does and Robolectric's shadows leave out, named in robolectric.properties. The
 * last RFCOMM server socket and GATT server that the app opened are kept for a peer to reach.
 */
public final class HostShadows {
    /**
     * Replaced on every listen call; null until the plugin first listens.
     */
    public static BluetoothServerSocket rfcommServer;
    /**
     * The framework object, not the shadow; tests reach the shadow with Shadow.extract.
     */
    public static BluetoothGattServer gattServer;

    private HostShadows() {
    }

    /** Robolectric has no WebView provider; Cordova only sets a client on the controller. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // A null settings object, so only a caller that never asks for settings can
                    // use this controller.
                    return null;
                }

                // The client is dropped, so no service-worker request ever reaches one.
                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Kept so a test can connect a peer to it with deviceConnected and read its streams.
            return rfcommServer = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        /** The GATT status of each response, which the peer sees and the shadow does not keep. */
        public final List<Integer> statuses = new ArrayList<>();

        /**
         * The framework object this shadow backs, published as gattServer.
         */
        @RealObject
        private BluetoothGattServer real;

        /** The real stack answers addService with onServiceAdded, on another thread. */
        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            // Published before the service is added, so a test that awaits afterwards finds the
            // server that holds it.
            gattServer = real;
            boolean added = super.addService(service);
            // Posted, not called inline, so the plugin gets onServiceAdded only after addService
            // returns, and only when a test runs the main looper.
            new Handler(Looper.getMainLooper()).post(
                    () -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
            return added;
        }

        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            // Logged before delegating, even if the shadow's send returns false; tests read the
            // last entry after each write.
            statuses.add(status);
            return super.sendResponse(device, requestId, status, offset, value);
        }
    }
}
