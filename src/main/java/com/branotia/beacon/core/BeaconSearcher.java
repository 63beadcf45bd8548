package com.branotia.beacon.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;

import com.branotia.beacon.listener.BeaconsListener;
import com.branotia.beacon.model.BranotiaBeacon;

import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.AltBeaconParser;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.service.ArmaRssiFilter;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

/**
 * 藍牙基站搜索器
 *
 */
public class BeaconSearcher {
    private static final String TAG = BeaconSearcher.class.getSimpleName();
    private Context mContext;
    private BeaconManager mBeaconManager;
    //基站所屬区域
    private final static Region ALL_VOLIAM_BEACONS_REGION = new Region("voliam", null, null, null);
    public final static int REQUEST_ENABLE_BT = 257;
    /**
     * 最近的基站
     */
    private NearestBeacon mNearestBeacon = new NearestBeacon();
    /**
     * 用户基站Listneer
     */
    private BeaconsListener beaconsListener;

    public void setNearestBeaconListener(BeaconsListener beaconsListener) {
        this.beaconsListener = beaconsListener;
    }

    /**
     * Returns one shared searcher until closeSearcher clears it. The context passed on later calls
     * is ignored.
     */
    public static BeaconSearcher getInstance(Context context) {
        if (instance == null) {
            synchronized (BeaconSearcher.class) {
                if (instance == null) {
                    instance = new BeaconSearcher(context);
                }
            }
        }
        return instance;
    }

    private static BeaconSearcher instance;

    private BeaconSearcher(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // singleton.
        this.mContext = context.getApplicationContext();
        this.mBeaconManager = BeaconManager.getInstanceForApplication(this.mContext);

        // Matches only frames whose bytes 2-3 equal 0215. It reads a 16-byte identifier at bytes
        // 4-19, two 2-byte identifiers at 20-21 and 22-23, and the power byte at 24.
        this.mBeaconManager.getBeaconParsers().add(new AltBeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        new DefaultDistanceCalcuator(this.mContext).setDefaultDistanceCalcuator(null);

        // Notifiers are attached before any bind, so every monitor or range event already has a
        // handler.
        this.mBeaconManager.setMonitorNotifier(mMonitorNotifier);
        this.mBeaconManager.setRangeNotifier(mRangeNotifier);

    }


    //设定基站服务
    BeaconConsumer mBeaconConsumer = new BeaconConsumer() {
        @Override
        public void onBeaconServiceConnect() {
            try {
                //开始搜索指定区域基站,区域定义 见 ALL_VOLIAM_BEACONS_REGION属性
                mBeaconManager.startMonitoringBeaconsInRegion(ALL_VOLIAM_BEACONS_REGION);
            } catch (RemoteException e) {
                LogManager.d(TAG, "RemoteException:" + e.toString());
            }

        }

        @Override
        public Context getApplicationContext() {
            return mContext.getApplicationContext();
        }

        @Override
        public void unbindService(
                ServiceConnection connection) {
            mContext.unbindService(connection);

        }

        @Override
        public boolean bindService(Intent intent,
                                   ServiceConnection connection, int flags) {

            return mContext.bindService(intent, connection, flags);
        }
    };

    //领域内捕捉基站
    RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            boolean isSwitch = true;
            boolean isRefresh = true;
            List<BranotiaBeacon> personLocateBeacons = mNearestBeacon.getPersonLocateBeacons(beacons);
            List<BranotiaBeacon> exhibitLocateBeacons = mNearestBeacon.getExhibitLocateBeacons();
            // Status 0 sets both flags, 1 keeps only refresh, and 2 clears both. Any other value
            // leaves both true.
            switch (mNearestBeacon.getStatus()) {
                case 0:
                    isSwitch = true;
                    isRefresh = true;
                    break;
                case 1:
                    isSwitch = false;
                    isRefresh = true;
                    break;
                case 2:
                    isSwitch = false;
                    isRefresh = false;
                    break;
            }
            // Nothing is delivered for a null or empty person list, or while no listener is set.
            if (beaconsListener != null && personLocateBeacons != null && personLocateBeacons.size() > 0) {
                // The person list goes out first, then the exhibit list together with the flags.
                beaconsListener.getBeacons(personLocateBeacons);
                beaconsListener.getBeacons(isSwitch, isRefresh, exhibitLocateBeacons);
            }
        }
    };

    //进入或退出领域
    MonitorNotifier mMonitorNotifier = new MonitorNotifier() {

        @Override
        public void didEnterRegion(Region region) {
            LogManager.d(TAG, "didEnterRegion()," + "region uniqueId= " + region.getUniqueId());
            try {
                // Ranging runs only while inside the region; didExitRegion stops it.
                mBeaconManager.startRangingBeaconsInRegion(ALL_VOLIAM_BEACONS_REGION);
            } catch (RemoteException e) {
                LogManager.d(TAG, "RemoteException:" + e.toString());
            }
        }

        @Override
        public void didExitRegion(Region region) {
            LogManager.d(TAG, "didExitRegion()," + "region uniqueId= " + region.getUniqueId());
            try {
                mBeaconManager.stopRangingBeaconsInRegion(ALL_VOLIAM_BEACONS_REGION);
            } catch (RemoteException e) {
                LogManager.d(TAG, "RemoteException:" + e.toString());
            }
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            // Every state other than INSIDE is logged as outside.
            LogManager.d(TAG, "didDetermineStateForRegion() ," + "region uniqueId= " + region.getUniqueId() + " state=" + (state == MonitorNotifier.INSIDE ? "inside" : "outside"));
        }
    };


    /**************************************************公開接口************************************************************/
    public void openSearcher() {
        // Binding is asynchronous, so monitoring begins in onBeaconServiceConnect, not here.
        mBeaconManager.bind(mBeaconConsumer);
    }

    public void closeSearcher() {
        mBeaconManager.unbind(mBeaconConsumer);
        // The next getInstance call builds a fresh searcher.
        instance = null;
    }


    /**
     * Sets the duration of each scan cycle in the foreground
     */
    public void setForegroundScanPeriod(long p) {
        mBeaconManager.setForegroundScanPeriod(p);
        try {
            // updateScanPeriods pushes the new value to a running scan. On a RemoteException the
            // stored period has still changed.
            mBeaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            LogManager.d(TAG, "RemoteException:" + e.toString());
        }
    }

    /**
     * Sets the time between the end of a scan cycle and the start of the next scan cycle in the foreground
     */
    public void setForegroundBetweenScanPeriod(long p) {
        mBeaconManager.setForegroundBetweenScanPeriod(p);
        try {
            // The value is stored first, then pushed, as in setForegroundScanPeriod.
            mBeaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            LogManager.d(TAG, "RemoteException:" + e.toString());
        }
    }

    /**
     * Sets the duration of each scan cycle in the background
     */
    public void setBackgroundScanPeriod(long p) {
        mBeaconManager.setBackgroundScanPeriod(p);
        try {
            mBeaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            LogManager.d(TAG, "RemoteException:" + e.toString());
        }
    }

    /**
     *
     * Sets the time between the end of a scan cycle and the start of the next scan cycle in the background
     */
    public void setBackgroundBetweenScanPeriod(long p) {
        mBeaconManager.setBackgroundBetweenScanPeriod(p);
        try {
            mBeaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            LogManager.d(TAG, "RemoteException:" + e.toString());
        }
    }

    /**
     * Sets whether the library is primarily operating in the background or foreground.
     *
     * @param backgroundMode true if you are primarily in the background
     */
    public void setBackgroundMode(boolean backgroundMode) {
        mBeaconManager.setBackgroundMode(backgroundMode);

    }

    /**
     * 检测ble是否可用
     *
     * @return boolean
     */
    @SuppressLint("InlinedApi")
    public boolean checkBLEEnable() throws BleNotAvailableException {
        try {
            // Returns false when Bluetooth LE exists but is switched off. It throws only when the
            // device lacks it.
            return mBeaconManager.checkAvailability();
        } catch (BleNotAvailableException e) {
            // Replaces the library's exception with one carrying a fixed message.
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
    }

    /**
     * 开启ble
     * 需要 API 18 (Build.VERSION_CODES.JELLY_BEAN_MR2)
     */
    public void enableBluetooth() {
        // BluetoothManager needs API 18, so on older releases this returns without touching
        // Bluetooth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)
                mContext.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
        // Switches the adapter on without asking the user and needs the BLUETOOTH_ADMIN
        // permission. The returned result is ignored. A device without Bluetooth has no adapter.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }

    }

    /**
     * Sets and overrides the RSSI filter implementation used to estimate proximity of
     * a Beacon when it is seen by a Beacon Scanner.
     *
     * @param rssiFilterImplClass class that implements the RSSI Filter
     */
    public static void setRssiFilterImplClass(Class rssiFilterImplClass) {
        // This is a static, library-wide setting, independent of any searcher instance.
        BeaconManager.setRssiFilterImplClass(rssiFilterImplClass);
    }

    /**
     * Sets the default value for the RSSI ARMA filter speed.
     */
    public static void setDEFAULT_ARMA_SPEED(double newArmaSpeed) {
        ArmaRssiFilter.setDEFAULT_ARMA_SPEED(newArmaSpeed);
    }

    /**
     * Sets the default expiration time for the Running Average filter.
     */
    public static void setSampleExpirationMilliseconds(long newExpirationMilliseconds) {
        RunningAverageRssiFilter.setSampleExpirationMilliseconds(newExpirationMilliseconds);
    }


}
