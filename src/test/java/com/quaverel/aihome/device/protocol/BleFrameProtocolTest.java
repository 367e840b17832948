/*
 * Checks BleGattMessageBuilder and BleGattMessageParser against each other. A long text splits
 * into frames whose payloads parse back and join into the text again. A frame with one changed
 * bit, a five-byte frame, or a frame with a different first byte all parse to null. An ack frame
 * keeps its sequence number and passes the CRC16 check.
 */
package com.quaverel.aihome.device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaverel.aihome.device.protocol.message.BleGattAckMessage;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class BleFrameProtocolTest {
    @Test
    public void longMessageSplitsInto235ByteFramesThatParseBack() {
        StringBuilder sb = new StringBuilder();
        // The text is 500 letters cycling a to z, so the joined payload can be compared with it
        // exactly.
        for (int i = 0; i < 500; i++) sb.append((char) ('a' + i % 26));
        List<byte[]> frames = BleGattMessageBuilder.buildNormalMessage(sb.toString());
        // Each payload holds at most 235 bytes, so 500 bytes need 3 frames: 235 + 235 + 30.
        assertEquals(3, frames.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        int[] lengths = {235, 235, 30};
        for (int i = 0; i < frames.size(); i++) {
            BleGattNormalMessage m = (BleGattNormalMessage) BleGattMessageParser.parse(frames.get(i));
            assertEquals(lengths[i], m.getData().length);
            // total 3 in bits 1..3, index in bits 4..7, bit 0 set
            assertEquals((byte) (3 << 1 | 1 | (i + 1) << 4), m.getFragmentation());
            joined.write(m.getData(), 0, m.getData().length);
        }
        assertEquals(sb.toString(), joined.toString());
    }

    @Test
    public void corruptShortAndUnknownFramesAreRejected() {
        byte[] frame = BleGattMessageBuilder.buildNormalMessage("hello").get(0);
        // Flipping one bit after the frame is built makes it fail the parser's check, and parse
        // returns null.
        frame[5] ^= 0x01;
        assertNull(BleGattMessageParser.parse(frame));
        // Five bytes are too few to make a frame.
        assertNull(BleGattMessageParser.parse(new byte[]{(byte) 0xAB, 1, 3, 0, 0}));
        byte[] unknown = BleGattMessageBuilder.buildNormalMessage("hello").get(0);
        // Only the first byte changes, and that alone makes the frame unknown to the parser.
        unknown[0] = 0x11;
        assertNull(BleGattMessageParser.parse(unknown));
    }

    @Test
    public void ackIsReadBack() {
        // An ack for sequence 7 with data 0 parses back to exactly the same bytes.
        byte[] ack = BleGattMessageBuilder.buildAckMessage(0, (byte) 7);
        BleGattAckMessage parsed = (BleGattAckMessage) BleGattMessageParser.parse(ack);
        assertEquals(7, parsed.getSeqNumber());
        assertEquals(0, parsed.getData());
        assertArrayEquals(ack, parsed.getMessage());
        assertTrue(CRC16Util.checkCrc16(ack));
    }
}
