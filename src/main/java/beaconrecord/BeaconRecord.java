/*
 * Immutable value holder filled once by its constructor and read through getters; BeaconParser
 * fills it with the UUID string, major and minor as decimal strings, and the signed power byte as
 * an int.
 */
package beaconrecord;

/**
 * One parsed advertisement. The strings are null and txPower is 0 when it held no iBeacon frame.
 */
public class BeaconRecord {
    private final String uuid;
    private final String major;
    private final String minor;
    private final int txPower;

    public BeaconRecord(String uuid, String major, String minor, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getMajor() {
        return this.major;
    }

    public String getMinor() {
        return this.minor;
    }

    public int getTxPower() {
        return this.txPower;
    }
}
