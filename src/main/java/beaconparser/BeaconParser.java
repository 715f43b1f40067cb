/*
 * Walks a raw BLE scan record one AD structure at a time and decodes the first iBeacon frame into
 * a BeaconRecord; without one it returns an all-null record, never null.
 */
package beaconparser;

import java.nio.ByteBuffer;
import java.util.UUID;

import beaconrecord.BeaconRecord;

/**
 * Finds the iBeacon frame in a BLE advertisement: manufacturer-specific data (AD type 0xFF) that
 * starts 0x4C 0x00 0x02 0x15, then a 16-byte proximity UUID, 2-byte major, 2-byte minor (both
 * big-endian, unsigned) and 1 signed byte of measured power.
 */
public class BeaconParser {
    /**
     * Smallest length byte that can hold the frame: type 1, prefix 4, UUID 16, major and minor 4,
     * power 1.
     */
    private static final int FRAME_LENGTH = 26;

    public BeaconRecord parse(byte[] scanRecord) {
        // Each AD structure is a length byte, then that many bytes: a type byte and its data. A
        // zero length ends them.
        for (int i = 0; i < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xff) + 1) {
            int length = scanRecord[i] & 0xff;
            // The power byte sits at i + 26, so this bound keeps every read inside the array.
            if (length >= FRAME_LENGTH && i + FRAME_LENGTH < scanRecord.length
                    && (scanRecord[i + 1] & 0xff) == 0xFF && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
                    && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                ByteBuffer frame = ByteBuffer.wrap(scanRecord, i + 6, 21);
                String uuid = new UUID(frame.getLong(), frame.getLong()).toString();
                // Masking reads 0x8001 as 32769 rather than -32767.
                String major = String.valueOf(frame.getShort() & 0xffff);
                String minor = String.valueOf(frame.getShort() & 0xffff);
                return new BeaconRecord(uuid, major, minor, frame.get());
            }
        }
        return new BeaconRecord(null, null, null, 0);
    }
}
