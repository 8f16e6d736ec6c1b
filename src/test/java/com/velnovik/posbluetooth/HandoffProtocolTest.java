/*
 * Unit tests of HandoffProtocol's frame parser, run without Android. A frame is POS1, the
 * six-digit code and 32 hex digits, split by spaces and ended by a newline, 45 bytes in all.
 * accept keeps a partial frame across calls, and any rejection drops it.
 */
package com.velnovik.posbluetooth;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HandoffProtocolTest {
    /**
     * Mixed case; accept returns it lower-cased.
     */
    private static final String HEX = "0123456789ABCDEF0123456789abcdef";
    private static final String LAYOUT = "Invalid handoff or connection code.";

    /**
     * One parser per test; its buffered partial frame carries from one step to the next.
     */
    private final HandoffProtocol protocol = new HandoffProtocol("123456");

    private void rejected(byte[] value, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> protocol.accept(value)).getMessage());
    }

    private void rejected(String value, String message) {
        rejected(value.getBytes(US_ASCII), message);
    }

    @Test
    public void rejectsBadLengthOrBytesAndDropsThePartialFrame() {
        rejected("", "Invalid handoff length.");
        // Held as a partial frame, with nothing thrown.
        protocol.accept("POS1 123456 ".getBytes(US_ASCII));
        // 12 held bytes plus 34 make 46, over the 45 of a frame, so a length error that also drops
        // what was held.
        rejected(HEX + "\n\n", "Invalid handoff length.");
        // Had the 12 bytes been kept, this would complete a valid frame; alone it is a layout
        // error.
        rejected(HEX + "\n", LAYOUT);
        protocol.accept("POS1 ".getBytes(US_ASCII));
        rejected(new byte[] {'1', 0x7f}, "Invalid handoff encoding.");
        // Starts at the code, showing the bad byte also dropped the held POS1.
        rejected("123456 " + HEX + "\n", LAYOUT);
        // A byte outside ASCII is an encoding error too.
        rejected(new byte[] {'1', (byte) 0xc3}, "Invalid handoff encoding.");
    }

    @Test
    public void rejectsAnotherLayoutOrCodeAndTakesTheNextFrameAfresh() {
        rejected("POS2 123456 " + HEX + "\n", LAYOUT);
        rejected("POS1 123456 " + HEX.substring(1) + "\n", LAYOUT);
        rejected("POS1 123456 " + HEX.replace('F', 'G') + "\n", LAYOUT);
        rejected("POS1 123456\n" + HEX + "\n", LAYOUT);
        // A wrong code gets the same message as a bad layout.
        rejected("POS1 654321 " + HEX + "\n", LAYOUT);
        // After five rejections, a whole frame in one write is accepted afresh.
        assertEquals("0123456789abcdef0123456789abcdef", protocol.accept(("POS1 123456 " + HEX + "\n").getBytes(US_ASCII)));
    }

    @Test
    public void connectionCodeIsSixDigits() {
        assertThrows(IllegalArgumentException.class, () -> new HandoffProtocol("12345"));
        // Six characters, one not a digit.
        assertThrows(IllegalArgumentException.class, () -> new HandoffProtocol("12345a"));
    }
}
