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
     * BeaconSearcher passes its refresh flag as the second argument here.
     */
    void getBeacons(boolean isSwitch,boolean isAnim,List<BranotiaBeacon> beaconList);

}
