/*
 * Lets an Android context switch the AltBeacon library to its model-specific distance calculator.
 * The context is stored when the object is built and handed to the calculator each time it is
 * installed.
 */
package com.branotia.beacon.core;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;

/**
 * 默认距离计算器
 */
public class DefaultDistanceCalcuator {
    /**
     * Used only as the calculator's context when the setter runs.
     */
    private Context mContext;

    public DefaultDistanceCalcuator(Context context) {
        this.mContext = context;
    }

    /**
     * Installs the model-specific distance calculator on Beacon. A null url downloads nothing and
     * uses the built-in model table.
     */
    public void setDefaultDistanceCalcuator(String remoteUpdateUrl) {
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(mContext, remoteUpdateUrl));
    }
}
