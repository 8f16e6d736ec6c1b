/*
 * Robolectric tests of the PosBluetooth plugin's receive window, driven through App and the
 * servers HostShadows captures. A test opens a window, usually with code 123456, then plays a
 * remote peer either over RFCOMM, writing into and reading from the shadow socket's streams, or
 * over BLE, raising write requests on the captured GATT server. They check the page's answers, the
 * line replies and GATT statuses a peer gets, the 800 ms before an identifier reaches the page,
 * the limit of three bad frames, and how suspend, cancel and pause treat the open servers.
 */
package com.velnovik.posbluetooth;

import static android.bluetooth.BluetoothGatt.GATT_FAILURE;
import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import com.velnovik.appturepay.sandbox.App;
import com.velnovik.appturepay.sandbox.HostShadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PosBluetoothTest {
    /**
     * Mixed case; answers report it lower-cased.
     */
    private static final String HEX = "0123456789ABCDEF0123456789abcdef";
    /**
     * A full 45-byte frame with the fixed code.
     */
    private static final String FRAME = "POS1 123456 " + HEX + "\n";
    private static final String RECEIVED = "OK {\"cancelled\":false,\"identifier\":\"0123456789abcdef0123456789abcdef\"}";
    /**
     * The first answer of every window; the receive callback stays open for a later result.
     */
    private static final String READY = "OK {\"ready\":true,\"ble\":true,\"classic\":true,\"code\":\"123456\",\"deviceName\":\"DefaultBluetoothDeviceName\"}";
    private static final String CANCELLED = "OK {\"cancelled\":true}";
    /**
     * The last answer of a window closed after three bad frames.
     */
    private static final String TOO_MANY = "ERROR \"Invalid connection code or request. Open Bluetooth receiving again.\"";

    private final App app = new App();
    /**
     * Two remote devices to play separate BLE writers.
     */
    private final BluetoothDevice first = device("00:11:22:33:44:55");
    private final BluetoothDevice second = device("66:77:88:99:AA:BB");

    private BluetoothDevice device(String address) {
        return app.main.get().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
    }

    private App.Call receive(String args) throws Exception {
        return app.exec("PosBluetooth", "receive", args);
    }

    private App.Call ready() throws Exception {
        app.allowAll();
        app.bluetoothOn();
        // A fixed code so frames can name it; a window opened without a code picks six random
        // digits.
        App.Call receive = receive("[{\"code\":\"123456\"}]");
        assertEquals(List.of(READY), receive.answers);
        return receive;
    }

    /** A peer connects over RFCOMM and sends request; returns the receiver's reply. */
    private String rfcomm(String request) throws Exception {
        // Each call connects first anew to the socket the plugin listens on.
        BluetoothSocket socket = shadowOf(HostShadows.rfcommServer).deviceConnected(first);
        shadowOf(socket).getInputStreamFeeder().write(request.getBytes(US_ASCII));
        // Where the plugin's writes to the socket come out.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Each round drains every byte available until the reply ends in a newline; no newline
        // within 5 s fails the test.
        assertTrue(app.await(() -> {
            try {
                while (in.available() > 0) reply.write(in.read());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return reply.toString(US_ASCII).endsWith("\n");
        }, 0));
        return reply.toString(US_ASCII);
    }

    /** A peer writes value to the request characteristic; returns the GATT status it gets. */
    private int write(BluetoothDevice device, String value) throws Exception {
        // Looked up on the server the plugin opened, by the protocol's UUIDs.
        BluetoothGattCharacteristic request = HostShadows.gattServer.getService(UUID.fromString(HandoffProtocol.SERVICE))
                .getCharacteristic(UUID.fromString(HandoffProtocol.REQUEST));
        HostShadows.GattServer server = Shadow.extract(HostShadows.gattServer);
        // Not a prepared write, needing a response, at offset 0, so the plugin answers through
        // sendResponse and its status is logged.
        server.notifyOnCharacteristicWriteRequest(device, 7, request, false, true, 0, value.getBytes(US_ASCII));
        app.await(() -> true, 0);
        // The last logged status, which is this write's once the plugin has answered within the
        // round.
        return server.statuses.get(server.statuses.size() - 1);
    }

    private static void assertReceivedAfter800Millis(App.Call receive) {
        // At 799 ms the result is still held back; one more millisecond releases it, so the delay
        // is 800 ms of looper time.
        ShadowLooper.idleMainLooper(799, MILLISECONDS);
        assertEquals(READY, receive.last());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertEquals(RECEIVED, receive.last());
    }

    @Test
    public void receiveChecks() throws Exception {
        app.allowAll();
        // Bluetooth is still off, so the code is checked before Bluetooth.
        assertEquals("ERROR \"Invalid connection code.\"", receive("[{\"code\":\"12345\"}]").last());
        assertEquals("ERROR \"Turn on Bluetooth and try again.\"", receive("[]").last());
        app.bluetoothOn();
        // No code given: the plugin picks six digits and reports them in ready.
        assertTrue(receive("[]").last().matches("OK \\{\"ready\":true,\"ble\":true,\"classic\":true,\"code\":\"[0-9]{6}\",.*"));
        // The first window is still open, so a second receive is refused.
        assertEquals("ERROR \"A Bluetooth receive window is already open.\"", receive("[]").last());
    }

    @Test
    public void permissionPromptKeepsTheWindowAndDenialAnswersAnError() throws Exception {
        // Bluetooth on but nothing granted, so receive asks for the two permissions.
        app.bluetoothOn();
        App.Call receive = receive("[{\"code\":\"123456\"}]");
        ShadowActivity.PermissionsRequest request = shadowOf(app.main.get()).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT),
                List.of(request.requestedPermissions));
        // Paused while the dialog shows; the window survives this pause, as the later denial
        // answer shows.
        app.main.pause();
        app.await(() -> true, 0);
        // Advertise granted but connect denied: one denial is enough for the error.
        app.main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        app.await(() -> true, 0);
        assertEquals(List.of("ERROR \"Allow Nearby devices permission to receive a POS transaction.\""), receive.answers);
    }

    @Test
    public void rfcommHandoff() throws Exception {
        App.Call receive = ready();
        // The first bad frame gets INVALID and leaves the window open.
        assertEquals("INVALID\n", rfcomm("POS1 654321 " + HEX + "\n"));
        // The peer gets the identifier at once; the page gets it 800 ms later.
        assertEquals("OK 0123456789abcdef0123456789abcdef\n", rfcomm(FRAME));
        assertReceivedAfter800Millis(receive);
    }

    @Test
    public void rfcommThirdBadFrameEndsTheWindow() throws Exception {
        App.Call receive = ready();
        // 45 bytes, a frame's length, but ending in 0 instead of a newline, so each of the three
        // is invalid.
        for (int i = 0; i < 3; i++) assertEquals("INVALID\n", rfcomm("POS1 123456 " + HEX + "0"));
        // Gives the looper 100 ms for the closing answer after the third reply.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(List.of(READY, TOO_MANY), receive.answers);
    }

    @Test
    public void bleHandoffInFragmentsFromTheFirstWriterOnly() throws Exception {
        App.Call receive = ready();
        // The first 12 bytes of a frame: held, and first becomes the writer.
        assertEquals(GATT_SUCCESS, write(first, "POS1 123456 "));
        // Refused while first holds a partial frame, though this is a whole frame.
        assertEquals(GATT_FAILURE, write(second, FRAME));
        // Once the first writer disconnects, its partial frame is dropped and another may write.
        shadowOf(HostShadows.gattServer).notifyDisconnection(first);
        app.await(() -> true, 0);
        // 20 then 25 bytes: a frame split across two writes still decodes.
        assertEquals(GATT_SUCCESS, write(second, FRAME.substring(0, 20)));
        assertEquals(GATT_SUCCESS, write(second, FRAME.substring(20)));
        assertReceivedAfter800Millis(receive);
    }

    @Test
    public void bleThirdRejectedFrameEndsTheWindow() throws Exception {
        App.Call receive = ready();
        // A whole frame with the wrong code each time; the third closes the window within write's
        // own round.
        for (int i = 0; i < 3; i++) assertEquals(GATT_FAILURE, write(first, "POS1 654321 " + HEX + "\n"));
        assertEquals(List.of(READY, TOO_MANY), receive.answers);
    }

    @Test
    public void suspendKeepsTheTransportsForTheSameCode() throws Exception {
        App.Call receive = ready();
        // Kept to show that the next receive reuses the same servers.
        BluetoothGattServer gatt = HostShadows.gattServer;
        BluetoothServerSocket classic = HostShadows.rfcommServer;
        // suspend answers OK and ends the pending receive as cancelled.
        assertEquals("OK \"OK\"", app.exec("PosBluetooth", "suspend", "[]").last());
        assertEquals(CANCELLED, receive.last());
        // The RFCOMM server still accepts a peer, which gets BUSY while no window is open.
        assertEquals("BUSY\n", rfcomm(FRAME));

        // The same code reopens the window on the kept servers.
        assertEquals(List.of(READY), receive("[{\"code\":\"123456\"}]").answers);
        assertSame(gatt, HostShadows.gattServer);
        assertFalse(shadowOf(gatt).isClosed());
        assertSame(classic, HostShadows.rfcommServer);
        assertEquals("OK 0123456789abcdef0123456789abcdef\n", rfcomm(FRAME));
    }

    @Test
    public void cancelAndPauseTearDown() throws Exception {
        App.Call receive = ready();
        assertEquals("OK \"OK\"", app.exec("PosBluetooth", "cancel", "[]").last());
        assertEquals(CANCELLED, receive.last());
        // cancel, unlike suspend, closes the GATT server.
        assertTrue(shadowOf(HostShadows.gattServer).isClosed());

        receive = receive("[{\"code\":\"123456\"}]");
        assertEquals(List.of(READY), receive.answers);
        // A pause with no permission prompt ends the window and closes the servers.
        app.main.pause();
        app.await(() -> true, 0);
        assertEquals(CANCELLED, receive.last());
        assertTrue(shadowOf(HostShadows.gattServer).isClosed());
    }
}
