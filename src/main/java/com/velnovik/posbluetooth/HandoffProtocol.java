package com.velnovik.posbluetooth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Implements the tiny POS-to-POS Bluetooth frame used to hand off an identifier.
 *
 * Each valid transaction is transmitted as: POS1 <code> <identifier>\n.
 */
public final class HandoffProtocol {
    public static final String SERVICE = "9d421001-8c21-4a6f-9a6a-9bb0d02f8310";
    public static final String REQUEST = "9d421002-8c21-4a6f-9a6a-9bb0d02f8310";

    /**
     * Holds fragments until a newline arrives. The length check keeps it at 45 characters or
     * fewer.
     */
    private final StringBuilder buffer = new StringBuilder();
    private final String code;

    public HandoffProtocol(String connectionCode) {
        if (!connectionCode.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("Invalid connection code.");
        }

        code = connectionCode;
    }

    public void reset() {
        buffer.setLength(0);
    }

    /**
     * Returns an identifier only after a complete, correctly authenticated and
     * terminated frame has been received. Partial frames are accepted so BLE
     * writes can be fragmented; frames addressed to another receiver are not.
     */
    public String accept(byte[] value) {
        // Rejects empty writes and any write that would push the frame past 45 characters. The
        // partial frame is dropped too, so no stale prefix carries over.
        if (value == null || value.length == 0 || buffer.length() + value.length > 45) {
            reset();
            throw new IllegalArgumentException("Invalid handoff length.");
        }

        for (byte byteValue : value) {
            // Only printable ASCII and the newline terminator are allowed. Any other byte discards
            // the buffered partial frame.
            if (byteValue != '\n' && (byteValue < 32 || byteValue > 126)) {
                reset();
                throw new IllegalArgumentException("Invalid handoff encoding.");
            }
        }

        buffer.append(new String(value, StandardCharsets.US_ASCII));
        int terminator = buffer.indexOf("\n");
        if (terminator < 0) return null;

        String frame = buffer.toString();
        // Cleared before validation, so a rejected frame never leaks into the next one.
        reset();

        // The newline must be the last character. Layout: "POS1 " is 0-4, the code is 5-10, a
        // space is 11, the hex identifier is 12-43 and the newline is 44.
        if (terminator != frame.length() - 1
                || !frame.matches("POS1 [0-9]{6} [0-9a-fA-F]{32}\n")
                || !frame.substring(5, 11).equals(code)) {
            throw new IllegalArgumentException("Invalid handoff or connection code.");
        }

        /*
         * An ASCII lowercase conversion is deterministic here and does not
         * depend on the device's locale.
         */
        return frame.substring(12, 44).toLowerCase(Locale.ROOT);
    }
}
