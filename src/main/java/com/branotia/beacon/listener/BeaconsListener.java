/*
 * Callback interface through which the beacon searcher hands ranged beacons to its user.
 */
package com.branotia.beacon.listener;

import com.branotia.beacon.model.BranotiaBeacon;

import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * 基站信息接口
 */

public interface BeaconsListener {
    void getNearestBeacon(Beacon beacon);
    void getBeacons(List<BranotiaBeacon> beaconList);
    /**
     * Called right after the list-only overload with exhibit beacons; status 0 sets both flags
     * true, status 1 only isRefresh, status 2 neither.
     */
    void getBeacons(boolean isSwitch,boolean isRefresh,List<BranotiaBeacon> beaconList);

}
