/*
 * Models an iBeacon that is either built from API JSON through Builder or parsed from raw BLE
 * advertisement bytes. For a parsed beacon, the signal strength gives a distance rank and a
 * proximity. Identity is uuid, major and minor, with the uuid compared without regard to case, so
 * a scanned beacon and an API beacon can match as keys in sets and maps.
 */
package com.altario.beacon.model;

import android.bluetooth.BluetoothDevice;

import com.altario.beacon.Utils;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;

/**
 * An iBeacon: a store beacon from the proximity API (uuid, major, minor, maxProximity) or one seen in a
 * BLE scan (proximity and rank from its signal).
 */
public class Beacon {
    private String uuid;
    private int major;
    private int minor;
    /**
     * 4 means no proximity was estimated; isValid accepts only values below 4.
     */
    private int proximity = 4;
    private int maxProximity = 4;
    /**
     * A beacon with no measured signal keeps MAX_VALUE, the largest possible distance.
     */
    private double rank = Double.MAX_VALUE;

    /** Null unless the record is an iBeacon advertisement (Apple id 0x004C, type 0x02, length 0x15). */
    public static Beacon fromScanRecord(byte[] scanRecord, int rssi, BluetoothDevice device) {
        // The 25 bytes from i hold a 4-byte prefix, a 16-byte uuid, a 2-byte major, a 2-byte minor
        // and one signed tx power byte.
        for (int i = 0; scanRecord != null && i + 25 <= scanRecord.length; i++) {
            if (scanRecord[i] == 0x4C && scanRecord[i + 1] == 0x00 && scanRecord[i + 2] == 0x02 && scanRecord[i + 3] == 0x15) {
                Beacon beacon = new Beacon();
                String hex = Utils.toHexString(Arrays.copyOfRange(scanRecord, i + 4, i + 20));
                // The 32 hex digits are split 8-4-4-4-12 into the usual UUID form.
                beacon.uuid = String.format("%s-%s-%s-%s-%s", hex.substring(0, 8), hex.substring(8, 12),
                        hex.substring(12, 16), hex.substring(16, 20), hex.substring(20)).toUpperCase(Locale.US);
                // Read as big-endian unsigned: the bytes 0x01 0x02 give 258. Masking with 0xFF
                // stops bytes above 0x7F from sign-extending.
                beacon.major = (scanRecord[i + 20] & 0xFF) << 8 | (scanRecord[i + 21] & 0xFF);
                beacon.minor = (scanRecord[i + 22] & 0xFF) << 8 | (scanRecord[i + 23] & 0xFF);
                int txPower = scanRecord[i + 24];
                if (txPower != 0 && rssi != 0) {
                    // Estimated distance in metres from the calibrated power at 1 m.
                    double ratio = rssi * 1.0 / txPower;
                    // Example: with tx power -59 and rssi -59 the ratio is 1.0, so the rank is
                    // 0.89976 + 0.111 = 1.011, which is NEAR. With rssi -30 the ratio is about
                    // 0.508 and the rank about 0.0011, which is IMMEDIATE.
                    beacon.rank = ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
                    beacon.proximity = Utils.parseProximity(beacon.rank < 0.5 ? "IMMEDIATE" : beacon.rank < 4.0 ? "NEAR" : "FAR");
                }
                return beacon;
            }
        }
        return null;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getProximity() {
        return proximity;
    }

    public int getMaxProximity() {
        return maxProximity;
    }

    public double getRank() {
        return rank;
    }

    public boolean isValid() {
        return uuid != null && proximity < 4;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        // Equal only when this uuid is non-null; case is ignored, which matches hashCode, since it
        // upper-cases the uuid before hashing.
        return uuid != null && uuid.equalsIgnoreCase(other.uuid) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // Combines the uuid hash, major and minor in base 31; an int overflow simply wraps.
        return (uuid == null ? 0 : uuid.toUpperCase(Locale.US).hashCode()) * 31 * 31 + major * 31 + minor;
    }

    public static class Builder {
        private final Beacon beacon = new Beacon();

        public Builder(JsonObject json) {
            // Each key must be present: a missing key makes get return null, and the next call
            // then throws.
            beacon.uuid = json.get("uuid").getAsString();
            beacon.major = json.get("major").getAsInt();
            beacon.minor = json.get("minor").getAsInt();
            beacon.maxProximity = Utils.parseProximity(json.get("maxProximity").getAsString());
        }

        public Beacon build() {
            return beacon;
        }
    }
}
