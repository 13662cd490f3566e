/*
 * Runs the indoor positioning module. start builds the position engine, processor and step tracker
 * once, starts step listening, then drives Bluetooth LE scanning from a main-looper handler. Each
 * scan result is parsed as an iBeacon, Eddystone UID or Eddystone TLM frame. Accepted beacon ids
 * update last-seen times and are sent to the processor as observations, while TLM frames update
 * battery levels. Configuration may arrive before or after start; it is stored and pushed into
 * live components when they exist. flushData sends the collected monitoring data to the core and
 * clears the maps, which are guarded by this object's lock.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

/**
 * Indoor positioning module: scans iBeacon and Eddystone beacons in cycles, counts steps and feeds
 * both to the position engine.
 */
public final class IPSModule implements Module {
    /**
     * Key for looking up manufacturer-specific data in a scan record; iBeacon frames are read from
     * that data.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * Service UUID whose service data carries the Eddystone frames; byte 0 of that data is the
     * frame type compared against the two constants below.
     */
    private static final ParcelUuid EDDYSTONE_SERVICE =
            ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    private static final byte EDDYSTONE_UID_FRAME = 0x00;
    private static final byte EDDYSTONE_TLM_FRAME = 0x20;

    /**
     * Bound to the main looper, so scanCycle always runs on the main thread, and stop can remove
     * its pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MonitoringInfo monitoringInfo = new MonitoringInfo();
    /**
     * Beacon id to the time it was last seen; read by getMonitoringInfo and emptied by flushData.
     */
    private final Map<String, Long> lastSeenById = new HashMap<>();
    /**
     * Holds at most one battery reading per beacon id; a newer TLM frame replaces the older entry.
     */
    private final Map<String, BeaconBatteryLevel> batteryLevelById = new HashMap<>();
    /**
     * Maps a device address to the beacon id last decoded from it, so that TLM frames, which carry
     * no id, can be attributed to a beacon.
     */
    private final Map<String, String> idByAddress = new HashMap<>();

    private Settings settings;
    private Beacons beacons;
    private Surfaces surfaces;
    private Core core;
    private TimeHandler timeHandler;
    private PositionEngine positionEngine;
    private PositionProcessor processor;
    private StepTracker stepTracker;
    private BluetoothLeScanner scanner;
    private boolean started = false;
    /**
     * Tracks whether a scan is active. scanCycle toggles on it, and stop only calls stopScan while
     * it is true.
     */
    private boolean scanning = false;
    /**
     * Counter attached to each observation; it wraps from Integer.MAX_VALUE back to 0.
     */
    private int observationSequence = 0;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }
    };

    // Scans for the settings' on time, pauses for their off time; scans all along without them
    private final Runnable scanCycle = new Runnable() {
        @Override
        public void run() {
            // Missing settings or missing values count as 0, which turns off cycling.
            long onTime = settings == null || settings.getBluetoothCycleOnTime() == null
                    ? 0 : settings.getBluetoothCycleOnTime();
            long offTime = settings == null || settings.getBluetoothCycleOffTime() == null
                    ? 0 : settings.getBluetoothCycleOffTime();
            // Stopping reschedules a restart after the off time. For on 4000 and off 1000, a scan
            // runs 4000 ms, pauses 1000 ms, then starts again.
            if (scanning) {
                scanner.stopScan(scanCallback);
                scanning = false;
                handler.postDelayed(this, offTime);
            } else {
                scanner.startScan(null, new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                scanning = true;
                // The next stop is scheduled only when both times are positive. Otherwise the scan
                // started here runs until stop is called.
                if (onTime > 0 && offTime > 0) {
                    handler.postDelayed(this, onTime);
                }
            }
        }
    };

    @Override
    public String getName() {
        return BuildConfig.decode("");
    }

    @Override
    public String start(Context context, TimeHandler timeHandler, Core core) {
        // The engine and its dependents are built on the first successful start only. Later starts
        // reuse them with the core and time handler captured the first time.
        if (positionEngine == null) {
            try {
                positionEngine = new PositionEngine(timeHandler,
                        settings == null ? null : settings.getStartingTx());
            } catch (NativeLoadException | UnsatisfiedLinkError e) {
                // A non-null return is the failure message; null means the module started.
                return "Unable to load the position engine";
            }
            this.core = core;
            this.timeHandler = timeHandler;
            processor = new PositionProcessor(core, positionEngine, timeHandler, surfaces);
            stepTracker = new StepTracker((SensorManager) context.getSystemService(Context.SENSOR_SERVICE),
                    timeHandler, core.getEventManager(), processor);
            // Beacons or settings that were transferred before start are applied here to the newly
            // built components.
            if (beacons != null) {
                positionEngine.setBeacons(beacons);
            }
            if (settings != null) {
                processor.applySettings(settings);
            }
        }

        // Step tracking starts before the scanner check, so steps keep being tracked even when the
        // Bluetooth LE message below is returned.
        started = true;
        stepTracker.startListening();

        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter or the scanner may be absent on the device; either case ends start with a
        // message.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return "Bluetooth LE scanning is not available";
        }
        // The first run starts the scan, because scanning is false at that point.
        handler.post(scanCycle);
        return null;
    }

    @Override
    public void stop() {
        // Ignores stop when the module is not started, so a repeated stop does nothing.
        if (!started) {
            return;
        }
        started = false;
        // Removes pending cycle posts first, so the cycle cannot restart the scan after it has
        // been stopped.
        handler.removeCallbacks(scanCycle);
        if (scanning) {
            scanner.stopScan(scanCallback);
            scanning = false;
        }
        stepTracker.stopListening();
    }

    @Override
    public void heartbeat() {
        if (started) {
            // Gives the step tracker a chance to restart itself, but only while the module is
            // running.
            stepTracker.restartIfIdle();
        }
    }

    @Override
    public void transferConfig(Transferable config, boolean isDefault) {
        // Each config is stored even before start, and is forwarded right away only when the
        // receiving component already exists.
        if (config instanceof Settings) {
            settings = (Settings) config;
            if (processor != null) {
                processor.applySettings(settings);
            }
        } else if (config instanceof Beacons) {
            beacons = (Beacons) config;
            if (positionEngine != null) {
                positionEngine.setBeacons(beacons);
            }
        } else if (config instanceof Surfaces) {
            surfaces = (Surfaces) config;
            if (processor != null) {
                processor.setSurfaces(surfaces);
            }
        }
    }

    @Override
    public synchronized MonitoringInfo getMonitoringInfo() {
        // Rebuilds both lists from the maps on each call and returns the same shared
        // MonitoringInfo instance.
        List<BeaconLastSeen> beaconsLastSeen = new ArrayList<>();
        for (Map.Entry<String, Long> entry : lastSeenById.entrySet()) {
            beaconsLastSeen.add(new BeaconLastSeen(entry.getKey(), entry.getValue()));
        }
        monitoringInfo.setBeaconsLastSeen(beaconsLastSeen);
        monitoringInfo.setBeaconBatteryLevels(new ArrayList<>(batteryLevelById.values()));
        return monitoringInfo;
    }

    // Hands the collected monitoring data to the core and starts afresh
    @Override
    public void flushData() {
        // Before a successful start there is no core to send to, so nothing is flushed or cleared.
        if (core == null) {
            return;
        }
        MonitoringInfo info = getMonitoringInfo();
        core.sendBeaconLastSeen(info.getBeaconsLastSeen());
        core.sendBeaconBatteryLevels(info.getBeaconBatteryLevels());
        // Clearing idByAddress as well means TLM frames are ignored until a UID or iBeacon frame
        // from that address is seen again.
        synchronized (this) {
            lastSeenById.clear();
            batteryLevelById.clear();
            idByAddress.clear();
        }
    }

    private synchronized void handleScanResult(ScanResult result) {
        // Results without a scan record are dropped.
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        long now = timeHandler.getCurrentTime();
        String id = null;

        byte[] iBeacon = record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        byte[] eddystone = record.getServiceData(EDDYSTONE_SERVICE);
        // An iBeacon frame needs at least 22 bytes and the two-byte header checked here; the id
        // covers bytes 2 to 21, which is 40 hex characters.
        if (iBeacon != null && iBeacon.length >= 22 && iBeacon[0] == 0x02 && iBeacon[1] == 0x15) {
            // proximity UUID, major, minor
            if (isListed(settings == null ? null : settings.getBeaconUUIDs(), hex(iBeacon, 2, 18))) {
                id = hex(iBeacon, 2, 22);
            }
        } else if (eddystone != null && eddystone.length >= 18 && eddystone[0] == EDDYSTONE_UID_FRAME) {
            // namespace, instance
            if (isListed(settings == null ? null : settings.getBeaconNIDs(), hex(eddystone, 2, 12))) {
                id = hex(eddystone, 2, 18);
            }
        } else if (eddystone != null && eddystone.length >= 4 && eddystone[0] == EDDYSTONE_TLM_FRAME) {
            // telemetry comes from the address of a beacon seen before; battery in mV, 0 if unknown
            String beaconId = idByAddress.get(address);
            // Big-endian 16-bit read: bytes 0x0B and 0xB8 give 0x0BB8, which is 3000 mV. The &
            // 0xFF keeps sign extension from corrupting the value.
            int millivolts = ((eddystone[2] & 0xFF) << 8) | (eddystone[3] & 0xFF);
            // A reading is stored only for an address already mapped to an id and for a nonzero
            // voltage.
            if (beaconId != null && millivolts > 0) {
                BeaconBatteryLevel level = new BeaconBatteryLevel(beaconId);
                level.setLevel(millivolts);
                level.setTimestamp(now);
                batteryLevelById.put(beaconId, level);
            }
        }
        // Frames that are filtered out, unrecognised, or telemetry-only end here, so they never
        // reach the processor.
        if (id == null) {
            return;
        }

        idByAddress.put(address, id);
        lastSeenById.put(id, now);
        monitoringInfo.setLatestBt(now);
        // Converts the scan's nanosecond timestamp to observation time, and records the handling
        // time, the RSSI and the current sequence number.
        processor.handleBluetoothObservation(new BluetoothObservation(id,
                timeHandler.getObservationTime(result.getTimestampNanos()), now, result.getRssi(),
                observationSequence));
        // Wraps to 0 instead of overflowing to a negative value.
        observationSequence = observationSequence == Integer.MAX_VALUE ? 0 : observationSequence + 1;
    }

    // An empty or missing list accepts every value
    private static boolean isListed(List<String> values, String hexValue) {
        if (values == null || values.isEmpty()) {
            return true;
        }
        for (String value : values) {
            // Dashes are removed and case is ignored, so a configured "AB-CD" matches the hex
            // value "abcd".
            if (value.replace("-", "").equalsIgnoreCase(hexValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns lowercase hex for bytes from index from up to but not including to; for example a
     * byte of 0xA5 yields "a5".
     */
    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            // Both nibbles are masked with 0xF, so negative bytes do not produce sign-extended
            // digits.
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
