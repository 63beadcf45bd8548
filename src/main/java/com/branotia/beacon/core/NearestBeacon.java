/*
 * Turns one ranging cycle's beacons into BranotiaBeacon copies sorted nearest first, and compares
 * them with the list kept from the previous cycle. The comparison yields a status that callers
 * read after each call. getPersonLocateBeacons must run before getStatus and
 * getExhibitLocateBeacons mean anything, and an empty cycle leaves both as they were.
 */
package com.branotia.beacon.core;

import com.branotia.beacon.model.BranotiaBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * 最近的基站
 */
public class NearestBeacon {
    /**
     * 展品定位基站, kept from earlier cycles
     */
    private List<BranotiaBeacon> exhibitLocateBeacons = new ArrayList<BranotiaBeacon>();
    /**
     * 0: the nearest beacon switched, 1: the list refreshed, 2: nothing changed
     */
    private int status = 0;

    /**
     * Returns the beacons nearest first and updates the exhibit list and the status. Null or empty
     * input returns an empty list and changes nothing else.
     */
    public List<BranotiaBeacon> getPersonLocateBeacons(Collection<Beacon> beacons) {
        List<BranotiaBeacon> personLocateBeacons = new ArrayList<BranotiaBeacon>();
        if (beacons == null || beacons.isEmpty()) {
            return personLocateBeacons;
        }
        for (Beacon beacon : beacons) {
            personLocateBeacons.add(new BranotiaBeacon(beacon));
        }
        // Collections.sort is stable, so beacons at exactly equal distances keep the order the
        // collection gave them.
        Collections.sort(personLocateBeacons, new Comparator<BranotiaBeacon>() {
            @Override
            public int compare(BranotiaBeacon a, BranotiaBeacon b) {
                return Double.compare(a.getDistance(), b.getDistance());
            }
        });
        // BranotiaBeacon.equals ignores distance, so only a different nearest beacon gives 0. For
        // example, a kept list with minors 1,2,3 followed by 1,3,2 passes this test and falls
        // through to the next one.
        if (exhibitLocateBeacons.isEmpty() || !exhibitLocateBeacons.get(0).equals(personLocateBeacons.get(0))) {
            status = 0;
        } else if (!exhibitLocateBeacons.equals(personLocateBeacons)) {
            status = 1;
        } else {
            status = 2;
        }
        if (status != 2) {
            // A separate copy is kept, so changes the caller makes to the returned list never
            // alter the next comparison.
            exhibitLocateBeacons = new ArrayList<BranotiaBeacon>(personLocateBeacons);
        }
        return personLocateBeacons;
    }

    /**
     * Returns the stored list itself. Later calls replace it with a new list rather than changing
     * it.
     */
    public List<BranotiaBeacon> getExhibitLocateBeacons() {
        return exhibitLocateBeacons;
    }

    public int getStatus() {
        return status;
    }
}
