/*
 * Feeds BeaconParser a hand-built scan record and broken copies of it, checking the decoded fields
 * and the all-null record.
 */
package beaconparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import beaconrecord.BeaconRecord;

public class BeaconParserTest {
    /** A flags AD structure, then an iBeacon frame: major 0x8001, minor 0xFFFE, power -59. */
    public static final byte[] IBEACON = {
        0x02, 0x01, 0x06,
        0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
        (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
        (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
        (byte) 0x80, 0x01, (byte) 0xFF, (byte) 0xFE, (byte) 0xC5,
        0x00, 0x00
    };

    @Test
    public void parsesTheIBeaconFrame() {
        BeaconRecord record = new BeaconParser().parse(IBEACON);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", record.getUuid());
        // 0x8001 and 0xFFFE are read unsigned; the power byte 0xC5 is signed, hence -59.
        assertEquals("32769", record.getMajor());
        assertEquals("65534", record.getMinor());
        assertEquals(-59, record.getTxPower());
    }

    @Test
    public void returnsAnEmptyRecordForOtherData() {
        byte[] otherMaker = IBEACON.clone();
        // Index 5 is the first prefix byte after the frame's length and type bytes.
        otherMaker[5] = 0x06;
        byte[] zeroLengthFirst = IBEACON.clone();
        // A zero length ends the walk before the frame is reached.
        zeroLengthFirst[0] = 0x00;
        // A copy of 29 bytes ends just before the power byte at index 29, so the bounds check
        // rejects the frame; the empty array never enters the loop.
        for (byte[] scanRecord : new byte[][] {otherMaker, zeroLengthFirst, new byte[0], Arrays.copyOf(IBEACON, 29)}) {
            BeaconRecord record = new BeaconParser().parse(scanRecord);
            assertNull(record.getUuid());
            assertNull(record.getMajor());
            assertNull(record.getMinor());
            assertEquals(0, record.getTxPower());
        }
    }
}
