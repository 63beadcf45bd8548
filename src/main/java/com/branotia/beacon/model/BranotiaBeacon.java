/*
 * Holds the identity and distance of one sighted beacon, copied out of an AltBeacon Beacon when it
 * is built. Equality and hashing use only uuid, major and minor, so the same physical beacon
 * matches across ranging cycles even as its distance changes.
 */
package com.branotia.beacon.model;

import org.altbeacon.beacon.Beacon;

/**
 * 搜索到的基站
 */
public class BranotiaBeacon {
    private String uuid;
    private int major;
    private int minor;
    /**
     * 距离(米)
     */
    private double distance;

    /**
     * Takes a snapshot: later distance updates on the source Beacon do not reach this object. It
     * also assumes the beacon has three identifiers.
     */
    public BranotiaBeacon(Beacon beacon) {
        this.uuid = beacon.getId1().toString();
        this.major = beacon.getId2().toInt();
        this.minor = beacon.getId3().toInt();
        this.distance = beacon.getDistance();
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

    public double getDistance() {
        return distance;
    }

    /**
     * One physical beacon, whatever its distance.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BranotiaBeacon)) {
            return false;
        }
        BranotiaBeacon other = (BranotiaBeacon) o;
        return uuid.equals(other.uuid) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares and leaves distance out, so two readings of one
        // beacon hash alike.
        return (uuid.hashCode() * 31 + major) * 31 + minor;
    }
}
