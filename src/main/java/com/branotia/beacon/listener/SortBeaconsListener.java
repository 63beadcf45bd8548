/*
 * Single-method callback interface that delivers a beacon list together with the isShow and
 * isRefresh flags.
 */
package com.branotia.beacon.listener;

import com.branotia.beacon.model.BranotiaBeacon;

import java.util.List;

public interface SortBeaconsListener {
    /**
     * 基站排序
     */
    void getSortBeacons(boolean isShow,boolean isRefresh,List<BranotiaBeacon> beaconList);
}
