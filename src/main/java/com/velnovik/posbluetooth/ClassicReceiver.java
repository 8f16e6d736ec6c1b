/*
 * Runs an RFCOMM server that serves one client at a time on a daemon thread, reading a single
 * newline-terminated request of at most 45 bytes and writing back one ASCII reply. Each connection
 * first asks the listener, on the handler's thread, whether a window is open, and a negative
 * answer gets BUSY without any read. Listener calls go through the handler with a five-second
 * wait, and a 15-second delayed task closes a stalled socket. close may be called from another
 * thread: it sets the flag and closes the current client and the server socket so that a blocked
 * accept returns.
 */
package com.velnovik.posbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class ClassicReceiver {
    /**
     * UUID under which the RFCOMM service record is registered; a peer must connect with this same
     * value.
     */
    static final String SERVICE = "9d421003-8c21-4a6f-9a6a-9bb0d02f8310";

    interface Listener {
        /**
         * Returns the epoch to pass to receive, or a negative value to refuse the connection with
         * BUSY.
         */
        int window();

        /**
         * Gets the epoch that window returned for this connection and the raw request bytes,
         * including any trailing newline.
         */
        Reply receive(int epoch, byte[] request);

        /**
         * Posted to the handler only when accept throws while the receiver is still open; the
         * listening loop has already ended by then.
         */
        void failed();
    }

    static final class Reply {
        final String text;
        /**
         * Posted to the handler only after text has been written and flushed; may be null.
         */
        final Runnable delivered;

        Reply(String text, Runnable delivered) {
            this.text = text;
            this.delivered = delivered;
        }
    }

    private final Handler handler;

    private final Listener listener;

    private final BluetoothServerSocket server;

    /**
     * volatile because close sets it on the caller's thread while the listening thread reads it.
     */
    private volatile boolean closed;

    /**
     * Socket being served, guarded by this; close uses it to break a blocking read.
     */
    private BluetoothSocket client;

    ClassicReceiver(BluetoothAdapter adapter, Handler handler, Listener listener) throws IOException {
        this.handler = handler;
        this.listener = listener;
        server = adapter.listenUsingRfcommWithServiceRecord("POS Payments", UUID.fromString(SERVICE));
    }

    void start() {
        Thread thread = new Thread(this::listen, "pos-rfcomm");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Blocks up to five seconds for the result; on timeout or failure the task is cancelled
     * without interrupting, so it does not run if it has not started, and the exception reaches
     * listen's catch, which drops the connection.
     */
    private <T> T onMain(final Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<T>(action);
        handler.post(task);

        try {
            return task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            task.cancel(false);
            throw e;
        }
    }

    private void listen() {
        while (!closed) {
            final BluetoothSocket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                if (!closed) {
                    handler.post(listener::failed);
                }
                return;
            }

            // Synchronized with close, so a socket accepted after close has run is closed here
            // instead of being left open.
            synchronized (this) {
                if (closed) {
                    closeSocket(socket);
                    return;
                }
                client = socket;
            }

            final Runnable timeout = () -> closeSocket(socket);
            // If the exchange takes longer than 15 seconds, closing the socket makes the blocked
            // read or write throw.
            handler.postDelayed(timeout, 15000);
            try {
                int epoch = onMain(listener::window);
                Reply reply;
                if (epoch >= 0) {
                    // Stops after the first newline or at 45 bytes; a frame of 44 characters plus
                    // its newline fills it exactly, and one with no newline is passed on
                    // truncated.
                    ByteArrayOutputStream request = new ByteArrayOutputStream(45);
                    while (request.size() < 45) {
                        int value = socket.getInputStream().read();
                        // read returns -1 when the peer closes before finishing the request.
                        if (value < 0) throw new IOException("Incomplete request");
                        request.write(value);
                        if (value == '\n') break;
                    }

                    byte[] payload = request.toByteArray();
                    reply = onMain(() -> listener.receive(epoch, payload));
                } else {
                    // No window is open, so the client is answered without its request being read.
                    reply = new Reply("BUSY\n", null);
                }
                socket.getOutputStream().write(reply.text.getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                // Runs only if the reply bytes were flushed without an exception.
                if (reply.delivered != null) handler.post(reply.delivered);
            } catch (Exception ignored) {
            } finally {
                // Cancels the timer and releases the socket whatever the outcome; client is
                // cleared only while it still refers to this socket.
                handler.removeCallbacks(timeout);
                closeSocket(socket);
                synchronized (this) {
                    if (client == socket) client = null;
                }
            }
        }
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Setting closed before closing the server socket means the accept failure this causes does
     * not post failed.
     */
    synchronized void close() {
        closed = true;
        if (client != null) closeSocket(client);
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
