/*
 * Robolectric tests for BeaconSearcher, run against the real AltBeacon BeaconManager and a locally
 * built BeaconService. setUp takes the shared searcher and tearDown closes it, which also drops
 * the instance, so the next test gets a freshly configured searcher. Tests that need a bound
 * service call open() first. Notifier tests call the manager's registered notifiers directly
 * instead of scanning.
 */
package com.branotia.beacon.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.branotia.beacon.listener.BeaconsListener;
import com.branotia.beacon.model.BranotiaBeacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.ArmaRssiFilter;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconSearcherTest {
    /**
     * With all identifiers null, the region matches any beacon. Its equality is what the
     * monitored-region and ranged-region checks rely on.
     */
    private static final Region REGION = new Region("voliam", null, null, null);
    private Application app;
    private BeaconSearcher searcher;
    private BeaconManager manager;
    private BeaconService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BLE support and the location permission are granted before the searcher is obtained, so
        // its setup and later bind find them present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        searcher = BeaconSearcher.getInstance(app);
        manager = BeaconManager.getInstanceForApplication(app);
    }

    @After
    public void tearDown() {
        searcher.closeSearcher();
    }

    /**
     * Builds a real BeaconService and routes bindService to its binder. Idling the main looper
     * then lets the bind callback, and whatever the searcher starts in it, actually run.
     */
    private void open() {
        service = Robolectric.buildService(BeaconService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeaconService.class), service.onBind(null));
        searcher.openSearcher();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getInstanceSharesOneConfiguredSearcher() {
        assertSame(searcher, BeaconSearcher.getInstance(app));
        boolean iBeacon = false;
        for (BeaconParser parser : manager.getBeaconParsers()) {
            // 0x0215 is the iBeacon type code, so this checks that an iBeacon layout was
            // registered among the manager's parsers.
            iBeacon |= parser.getMatchingBeaconTypeCode() == 0x0215;
        }
        assertTrue(iBeacon);
        assertTrue(Beacon.getDistanceCalculator() instanceof ModelSpecificDistanceCalculator);
        assertSame(searcher.mMonitorNotifier, manager.getMonitoringNotifier());
        assertSame(searcher.mRangeNotifier, manager.getRangingNotifier());
    }

    @Test
    public void openSearcherBindsAndMonitorsTheRegion() {
        open();
        assertTrue(manager.isBound(searcher.mBeaconConsumer));
        assertTrue(manager.getMonitoredRegions().contains(REGION));
    }

    @Test
    public void monitorNotifierFollowsTheRegion() {
        open();
        // The verbose logger makes BeaconSearcher's messages reach ShadowLog, so the state message
        // can be checked.
        LogManager.setLogger(Loggers.verboseLogger());
        MonitorNotifier notifier = manager.getMonitoringNotifier();
        notifier.didEnterRegion(REGION);
        assertTrue(manager.getRangedRegions().contains(REGION));
        notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, REGION);
        assertTrue(ShadowLog.getLogsForTag("BeaconSearcher").get(1).msg.endsWith("state=inside"));
        notifier.didExitRegion(REGION);
        assertFalse(manager.getRangedRegions().contains(REGION));
    }

    @Test
    public void rangeNotifierDeliversPersonThenExhibitLists() {
        final List<String> calls = new ArrayList<String>();
        searcher.setNearestBeaconListener(new BeaconsListener() {
            @Override
            public void getNearestBeacon(Beacon beacon) {
            }

            @Override
            public void getBeacons(List<BranotiaBeacon> beaconList) {
                calls.add("person " + minors(beaconList));
            }

            @Override
            public void getBeacons(boolean isSwitch, boolean isRefresh, List<BranotiaBeacon> beaconList) {
                calls.add(isSwitch + " " + isRefresh + " " + minors(beaconList));
            }
        });
        RangeNotifier notifier = manager.getRangingNotifier();
        // All beacons share txPower -59, so a stronger rssi means a shorter distance: -50, -60 and
        // -70 give minors 1,2,3 in that order. With nothing kept yet, the status is 0, reported as
        // switch and refresh both true.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(3, -70), beacon(1, -50), beacon(2, -60)), REGION);
        // Same beacons in a new arrival order sort to 1,2,3 again, so the status is 2 and both
        // flags are false.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(2, -60), beacon(3, -70), beacon(1, -50)), REGION);
        // Minor 2 drops to -75, below minor 3 at -70, giving 1,3,2. The nearest is unchanged, so
        // only the refresh flag is true.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -50), beacon(2, -75), beacon(3, -70)), REGION);
        // Minor 3 at -40 becomes nearest, giving 3,1, so the nearest switches.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -50), beacon(3, -40)), REGION);
        // An empty cycle adds no entries to the expected list, so neither listener method is
        // called for it.
        notifier.didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), REGION);
        assertEquals(Arrays.asList("person 123", "true true 123", "person 123", "false false 123",
                "person 132", "false true 132", "person 31", "true true 31"), calls);
        // Ranging with no listener set only has to complete without throwing.
        searcher.setNearestBeaconListener(null);
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -50)), REGION);
    }

    private static Beacon beacon(int minor, int rssi) {
        // Every test beacon shares id1 and id2, so beacons differ only by minor, and minors() can
        // tell them apart.
        return new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("7")
                .setId3(String.valueOf(minor)).setRssi(rssi).setTxPower(-59).build();
    }

    /**
     * Concatenates the minors in list order, for example "132", so the expected strings show the
     * sort order.
     */
    private static String minors(List<BranotiaBeacon> beaconList) {
        String minors = "";
        for (BranotiaBeacon beacon : beaconList) {
            minors += beacon.getMinor();
        }
        return minors;
    }

    @Test
    public void closeSearcherUnbindsAndDropsTheInstance() {
        open();
        searcher.closeSearcher();
        assertFalse(manager.isBound(searcher.mBeaconConsumer));
        // The old instance is read before the assignment, so the comparison is against the new
        // one, and tearDown then closes that new instance.
        assertNotSame(searcher, searcher = BeaconSearcher.getInstance(app));
    }

    @Test
    public void scanTimingReachesTheManagerAndTheRunningScan() {
        // Before binding the push fails, but the stored value is kept and used once bound.
        searcher.setForegroundScanPeriod(1100);
        open();
        searcher.setForegroundBetweenScanPeriod(100);
        searcher.setBackgroundScanPeriod(2200);
        searcher.setBackgroundBetweenScanPeriod(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the running service's scanner by reflection, to prove the periods reached the
        // actual scan and not just the manager.
        Object scanner = ReflectionHelpers.getField(service, "mCycledScanner");
        assertEquals(1100L, (long) ReflectionHelpers.getField(scanner, "mScanPeriod"));
        assertEquals(100L, (long) ReflectionHelpers.getField(scanner, "mBetweenScanPeriod"));
        // Switching to background makes the scanner pick up the background pair, 2200 and 5000,
        // after the looper runs.
        searcher.setBackgroundMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2200L, (long) ReflectionHelpers.getField(scanner, "mScanPeriod"));
        assertEquals(5000L, (long) ReflectionHelpers.getField(scanner, "mBetweenScanPeriod"));
    }

    @Test
    public void checkBLEEnableFollowsTheAdapter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        assertTrue(searcher.checkBLEEnable());
        shadowOf(adapter).setEnabled(false);
        assertFalse(searcher.checkBLEEnable());
        // Without the LE feature, the check throws instead of returning false.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        try {
            searcher.checkBLEEnable();
            fail();
        } catch (BleNotAvailableException e) {
            assertEquals("Bluetooth LE not supported by this device", e.getMessage());
        }
    }

    @Test
    public void enableBluetoothSwitchesTheAdapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        searcher.enableBluetooth();
        assertTrue(adapter.isEnabled());
        // With Bluetooth unsupported, the second call only has to return without an exception.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        searcher.enableBluetooth();
    }

    @Test
    public void rssiFilterSettingsAreLibraryWide() {
        // These setters change static, library-wide state, which persists for other tests in the
        // same JVM.
        BeaconSearcher.setRssiFilterImplClass(ArmaRssiFilter.class);
        assertSame(ArmaRssiFilter.class, BeaconManager.getRssiFilterImplClass());
        BeaconSearcher.setDEFAULT_ARMA_SPEED(0.3);
        ArmaRssiFilter filter = new ArmaRssiFilter();
        filter.addMeasurement(-50);
        filter.addMeasurement(-60);
        // With speed 0.3, the second sample moves the estimate from -50 by 0.3 × (-50 − (-60)) =
        // 3, giving -53.
        assertEquals(-53, filter.calculateRssi(), 0.001);
        BeaconSearcher.setSampleExpirationMilliseconds(5000);
        assertEquals(5000L, (long) ReflectionHelpers.getStaticField(RunningAverageRssiFilter.class, "sampleExpirationMilliseconds"));
        // Puts the running-average filter class back so later tests start from it.
        BeaconSearcher.setRssiFilterImplClass(RunningAverageRssiFilter.class);
    }
}
