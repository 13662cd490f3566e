/*
 * Runs a polling state machine on an Android Handler. It checks that the API host name resolves,
 * logs in over HTTP to learn the Bluetooth address of the beacon tied to an event, and scans for
 * that beacon. When the beacon's manufacturer data reports pending connections, it connects over
 * GATT, assembles a record buffer from notifications, uploads the records with an HTTP PUT and
 * then writes a clear request back to the beacon. A 100 ms tick in `runnable` acts on
 * `_machineState` once `_machineNextInterval` has passed. Scan, GATT and AsyncTask callbacks move
 * the machine through setStateMachine and share the buffer, address and network-availability
 * fields. Callers configure the setters first, then call start() to begin ticking and stop() to
 * end it.
 */
package com.zenredor.click2connect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Click2ConnectSDK {
    /**
     * Endpoint selector passed to setAPIEndpoint; the three background tasks use the dev base URL
     * only when the value equals API_ENDPOINT_DEV1, and any other value, including out-of-range
     * ones, selects production.
     */
    public static final int API_ENDPOINT_PRODUCTION = 0;
    public static final int API_ENDPOINT_DEV1 = 1;

    // The system properties point the client at another server (the stand-in in stubs/click2connect, in runs and tests).
    private static final String TIL_API_ENDPOINT_PROD = System.getProperty("zenredor.click2connect.api", "https://api.connectplatform.example");
    /**
     * Base URL used when `_apiEndPoint` is API_ENDPOINT_DEV1; the network check strips its scheme
     * to get a host name unless a host property is set.
     */
    private static final String TIL_API_ENDPOINT_DEV = System.getProperty("zenredor.click2connect.api.dev", "https://apidev1.connectplatform.example");

    /**
     * Service that holds the RX characteristic, which receives request bytes, and the TX
     * characteristic, which is subscribed for notifications and read after each write.
     */
    private static final UUID TIL_C2C_GATT_SERVICE_UUID = UUID.fromString("66060001-c4d7-4c29-8f6b-60da20052147");
    private static final UUID TIL_C2C_RX_CHARACTERISTIC_UUID = UUID.fromString("66060002-c4d7-4c29-8f6b-60da20052147");
    private static final UUID TIL_C2C_TX_CHARACTERISTIC_UUID = UUID.fromString("66060003-c4d7-4c29-8f6b-60da20052147");
    /**
     * Descriptor on the TX characteristic that onServicesDiscovered writes with
     * ENABLE_NOTIFICATION_VALUE.
     */
    private static final UUID TIL_C2C_CCCD_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Manufacturer ID whose data in a scan record is copied into `_bleReceiveBuffer` and checked
     * in the BLE_DISCOVERED tick.
     */
    private static final int TIL_MFCR_ID = 0x063E;

    /**
     * setStateMachine gives each state a deadline, and the tick acts on the current state only
     * once that deadline has passed; waiting states treat it as a timeout, while states 4, 6 and 9
     * get deadline 0 so they are handled on the next tick.
     */
    private static final int STATEMACHINE_NETWORK_CHECK = 0;
    private static final int STATEMACHINE_API_LOGIN = 1;
    private static final int STATEMACHINE_IDLE = 2;
    private static final int STATEMACHINE_BLE_SCANNING = 3;
    private static final int STATEMACHINE_BLE_DISCOVERED = 4;
    private static final int STATEMACHINE_BLE_CONNECTING = 5;
    private static final int STATEMACHINE_BLE_CONNECTED = 6;
    private static final int STATEMACHINE_BLE_DOWNLOADING = 7;
    private static final int STATEMACHINE_API_UPLOADING = 8;
    private static final int STATEMACHINE_API_UPLOADED = 9;
    private static final int STATEMACHINE_BLE_CLEARING = 10;

    /**
     * A connection is attempted only when the advertisement has at least 3 bytes, byte 0 equals
     * 0x03 and byte 1 read unsigned is above zero; each downloaded record is 10 bytes long.
     */
    private static final int TIL_C2C_MIN_ADVERTISEMENT_LENGTH = 3;
    private static final int TIL_C2C_ADVERTISEMENT_MSG_TYP_POS = 0;
    private static final int TIL_C2C_ADVERTISEMENT_CONNECTION_COUNT_POS = 1;
    private static final int TIL_C2C_ADVERTISEMENT_MSG_ENABLED = 0x03;
    private static final int TIL_C2C_CONNECTION_LENGTH = 10;

    /**
     * Type codes that tell _apiListener which background task completed.
     */
    private static final int TIL_API_NETWORK = 0;
    private static final int TIL_API_LOGIN = 1;
    private static final int TIL_API_CONNECT = 2;

    /**
     * Per-state deadlines in milliseconds; the login and upload values also serve as HTTP connect
     * and read timeouts.
     */
    private static final long TIMEOUT_INTERVAL_NETWORK_CHECK = 60000L;
    private static final long TIMEOUT_INTERVAL_LOGIN = 5000L;
    private static final long TIMEOUT_INTERVAL_BLE_SCAN = 10000L;
    private static final long TIMEOUT_INTERVAL_BLE_CONNECTION = 2500L;
    private static final long TIMEOUT_INTERVAL_BLE_DOWNLOAD = 5000L;
    private static final long TIMEOUT_INTERVAL_API_UPLOAD = 5000L;
    private static final long TIMEOUT_INTERVAL_BLE_CLEARING = 500L;

    /**
     * Default wait spent in IDLE before the next scan or network check; replaced by
     * setSDKInterval.
     */
    private static final long DEFAULT_BEACON_CHECK_INTERVAL_MS = 5000L;

    /**
     * onStarted and onError come from start(), onStopped from stop(), and onConnectionsDownloaded
     * from a 204 upload response, carrying the number of 10-byte records uploaded.
     */
    public interface Click2ConnectListener {
        void onStarted();
        void onStopped();
        void onConnectionsDownloaded(int count);
        void onError(Exception e);
    }

    /**
     * result is the tag address string on login success, the response code on upload success, a
     * message string on login or upload failure, and null for the network check.
     */
    private interface APIListener {
        void onAPIComplete(int type, boolean success, Object result);
    }

    private Context _context;
    private Click2ConnectListener _listener = null;
    private String _account;
    /**
     * Colon-separated beacon address set by a successful login; while it is empty, a successful
     * network check starts a login instead of returning to IDLE.
     */
    private String _c2cMACAddress = "";
    /**
     * When non-empty this replaces the address from the next successful login; it can only be set
     * while the SDK is stopped.
     */
    private String _c2cOverrideMACAddress = "";
    private UUID _eventID;
    private String _APPLICATIONID;
    private String _AUTHENTICATIONTOKEN;
    private int _apiEndPoint;
    private long _sdkInterval;

    /**
     * The no-argument Handler binds to the constructing thread's looper, so the tick and the GATT
     * work posted below run on that thread.
     */
    private Handler _runHandler = new Handler();

    /**
     * 2 is STATEMACHINE_IDLE.
     */
    private int _machineState = 2; // Default: Idle
    /**
     * Absolute wall-clock deadline in milliseconds; 0 means the current state is handled on the
     * next tick.
     */
    private long _machineNextInterval;
    /**
     * Holds the advertisement's manufacturer data after a scan result, then, once
     * downloadConnections nulls it, the download payload sized from the first notification's
     * header.
     */
    private byte[] _bleReceiveBuffer = null;
    /**
     * Next write index into the download payload; the download is complete when it reaches the
     * buffer length.
     */
    private int _bleReceiveBufferPos = 0;
    /**
     * Number of whole 10-byte records in the last completed download, reported by
     * onConnectionsDownloaded.
     */
    private int _bleDownloadCount = 0;

    private BluetoothAdapter _bluetoothAdapter;
    private BluetoothLeAdvertiser _bluetoothAdvertiser;
    private BluetoothGatt _click2ConnectGatt;
    private BluetoothDevice _click2ConnectDevice;
    private BluetoothGattCharacteristic _RXCharacteristic;
    private BluetoothGattCharacteristic _TXCharacteristic;
    private BluetoothGattDescriptor _CCCDDescriptor;

    /**
     * `_isRunning` gates both the tick's work and its rescheduling.
     */
    private boolean _isRunning = false;
    /**
     * Every API completion overwrites this with its success flag, so a failed login or upload also
     * sends the next IDLE tick to a network check instead of a scan.
     */
    private boolean _isNetworkAvailable = false;
    /**
     * Lets startBLEScan and stopBLEScan skip registering or unregistering the scan callback twice.
     */
    private boolean _isBLEScanning = false;

    /**
     * Only stores its arguments and the production and 5000 ms defaults; nothing touches Bluetooth
     * or the network until start().
     */
    public Click2ConnectSDK(Context context, String account, UUID eventID, String APPLICATIONID, String AUTHENTICATIONTOKEN) {
        this._context = context;
        this._account = account;
        this._eventID = eventID;
        this._APPLICATIONID = APPLICATIONID;
        this._AUTHENTICATIONTOKEN = AUTHENTICATIONTOKEN;
        this._apiEndPoint = API_ENDPOINT_PRODUCTION;
        this._sdkInterval = DEFAULT_BEACON_CHECK_INTERVAL_MS;
    }

    public void setListener(Click2ConnectListener listener) {
        this._listener = listener;
    }

    /**
     * The interval is read only when IDLE is entered, so a change takes effect at the next
     * transition to IDLE.
     */
    public void setSDKInterval(long interval) {
        this._sdkInterval = interval;
    }

    public long getSDKInterval() {
        return this._sdkInterval;
    }

    public void setAPIEndpoint(int endpoint) {
        this._apiEndPoint = endpoint;
    }

    public int getAPIEndpoint() {
        return this._apiEndPoint;
    }

    /**
     * Returns false without changing anything while running; the override is applied only when the
     * next login succeeds, since the login handler copies it.
     */
    public boolean overrideClick2ConnectMACAddress(String macAddress) {
        if (!this._isRunning) {
            this._c2cOverrideMACAddress = macAddress;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in this order: adapter enabled, at least one of the coarse or fine location
     * permissions, then INTERNET; the first failure goes to onError and start returns false.
     * getDefaultAdapter returns null on devices without Bluetooth, and the resulting
     * NullPointerException is reported the same way.
     */
    public boolean start() {
        try {
            this._bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!this._bluetoothAdapter.isEnabled()) {
                throw new Exception("Bluetooth Adapter is not enabled.");
            } else if (ContextCompat.checkSelfPermission(this._context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this._context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("BLE Scan Permission is not granted.");
            } else if (ContextCompat.checkSelfPermission(this._context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("Internet Permission is not granted.");
            } else {
                this._isRunning = true;
                // Entering IDLE here means the first network check or scan waits one full
                // `_sdkInterval`.
                setStateMachine(STATEMACHINE_IDLE);
                _runHandler.post(runnable);

                if (this._listener != null)
                    this._listener.onStarted();
            }
        } catch (Exception e) {
            if (this._listener != null)
                this._listener.onError(e);
        }
        return this._isRunning;
    }

    /**
     * The flag is cleared first so that the tick's finally block stops rescheduling; bleDisconnect
     * then closes any GATT client and leaves the state at IDLE for a later start(). onStopped
     * fires even when the SDK was not running.
     */
    public void stop() {
        this._isRunning = false;
        if (_isBLEScanning)
            stopBLEScan();

        bleDisconnect();

        if (this._listener != null)
            this._listener.onStopped();
    }

    /**
     * Every transition goes through here so that the deadline always matches the state. For
     * example, entering BLE_SCANNING at time 1000 sets 11000, and the scan is stopped on the first
     * tick at or after 11000 unless a scan result moves the state first.
     */
    private void setStateMachine(int newState) {
        this._machineState = newState;

        switch (newState) {
            case STATEMACHINE_NETWORK_CHECK:
                this._machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_NETWORK_CHECK;
                break;
            case STATEMACHINE_API_LOGIN:
                this._machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_LOGIN;
                break;
            case STATEMACHINE_IDLE:
                this._machineNextInterval = System.currentTimeMillis() + this._sdkInterval;
                break;
            case STATEMACHINE_BLE_SCANNING:
                this._machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_SCAN;
                break;
            case STATEMACHINE_BLE_DISCOVERED:
                // Trigger start of BLE connection immediately after it is identified
                this._machineNextInterval = 0;
                break;
            case STATEMACHINE_BLE_CONNECTING:
                this._machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_CONNECTION;
                break;
            case STATEMACHINE_BLE_CONNECTED:
                // Trigger start of BLE downloading immediately after connection established
                this._machineNextInterval = 0;
                break;
            case STATEMACHINE_BLE_DOWNLOADING:
                this._machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_DOWNLOAD;
                break;
            case STATEMACHINE_API_UPLOADING:
                this._machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_API_UPLOAD;
                break;
            case STATEMACHINE_API_UPLOADED:
                // Trigger start of BLE clearing immediately after uploading completed
                this._machineNextInterval = 0;
                break;
            case STATEMACHINE_BLE_CLEARING:
                this._machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_CLEARING;
                break;
        }
    }

    /**
     * Tick: it acts only when running and past the deadline, handles one state and schedules
     * itself again 100 ms later.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                if (_isRunning && System.currentTimeMillis() >= _machineNextInterval) {
                    switch (_machineState) {
                        // Reaching the deadline here means the background task did not report in
                        // time; IDLE retries after `_sdkInterval`.
                        case STATEMACHINE_NETWORK_CHECK:
                        case STATEMACHINE_API_LOGIN:
                            setStateMachine(STATEMACHINE_IDLE);
                            break;
                        case STATEMACHINE_IDLE:

                            // Clears leftover advertisement or download bytes so that the next
                            // scan result and the next download start from empty.
                            resetReceiveBuffer();

                            // `_isNetworkAvailable` reflects the outcome of the last completed API
                            // call of any type.
                            if (_isNetworkAvailable) {
                                // Start scanning for Click to Connect devices
                                if (startBLEScan())
                                    setStateMachine(STATEMACHINE_BLE_SCANNING);
                                else
                                    setStateMachine(STATEMACHINE_IDLE);
                            } else {
                                // If NW is not available, perform network check
                                __tilNetworkCheck tilNetworkCheck = new __tilNetworkCheck(_apiEndPoint);
                                // The listener must be set before execute(), because onPostExecute
                                // calls it unconditionally.
                                tilNetworkCheck.setListener(_apiListener);
                                tilNetworkCheck.execute();
                                setStateMachine(STATEMACHINE_NETWORK_CHECK);
                            }
                            break;
                        // No matching advertisement arrived within the 10 s scan window.
                        case STATEMACHINE_BLE_SCANNING:
                            stopBLEScan();
                            setStateMachine(STATEMACHINE_IDLE);
                            break;
                        // In the first three of these states, reaching the deadline means the step
                        // stalled, and bleDisconnect returns to IDLE. For BLE_CLEARING, the 500 ms
                        // deadline is the normal end of a cycle: the connection is closed after
                        // the clear request has had time to go out.
                        case STATEMACHINE_BLE_CLEARING:
                        case STATEMACHINE_API_UPLOADING:
                        case STATEMACHINE_BLE_DOWNLOADING:
                        case STATEMACHINE_BLE_CONNECTING:
                            bleDisconnect();
                            break;
                        // The clear request is written only after the upload got 204, and then the
                        // connection stays open for the BLE_CLEARING window.
                        case STATEMACHINE_API_UPLOADED:
                            resetReceiveBuffer();
                            clearConnections();
                            setStateMachine(STATEMACHINE_BLE_CLEARING);
                            break;
                        case STATEMACHINE_BLE_DISCOVERED:
                            // The scan is stopped before the buffer is checked, because results
                            // that keep arriving would overwrite `_bleReceiveBuffer`.
                            stopBLEScan();

                            // Only attempt BLE Connection if the number of connections is more than zero
                            if (_bleReceiveBuffer != null && _bleReceiveBuffer.length >= TIL_C2C_MIN_ADVERTISEMENT_LENGTH) {
                                // Masking with 0xFF keeps counts from 128 to 255 positive. For
                                // example, data {0x03, 0x05, …} proceeds to connect, while {0x03,
                                // 0x00, …} or a 2-byte array returns to IDLE.
                                if (_bleReceiveBuffer[TIL_C2C_ADVERTISEMENT_MSG_TYP_POS] == TIL_C2C_ADVERTISEMENT_MSG_ENABLED && (_bleReceiveBuffer[TIL_C2C_ADVERTISEMENT_CONNECTION_COUNT_POS] & 0xFF) > 0) {
                                    // A failed connect call goes through bleDisconnect, which also
                                    // resets the state to IDLE.
                                    if (bleStartConnection())
                                        setStateMachine(STATEMACHINE_BLE_CONNECTING);
                                    else
                                        bleDisconnect();
                                } else
                                    setStateMachine(STATEMACHINE_IDLE);
                            } else
                                setStateMachine(STATEMACHINE_IDLE);
                            break;
                        // CONNECTED is entered only after the CCCD write completes, so
                        // notifications are enabled before the download request is written.
                        case STATEMACHINE_BLE_CONNECTED:
                            if (downloadConnections())
                                setStateMachine(STATEMACHINE_BLE_DOWNLOADING);
                            else
                                bleDisconnect();
                            break;
                    }
                }
            } finally {
                // Rescheduling sits in finally so that it happens on every run that finds
                // `_isRunning` true, including one whose step throws.
                if (_isRunning) {
                    _runHandler.postDelayed(runnable, 100L);
                }
            }
        }
    };

    /**
     * Shared by all three tasks and called from their onPostExecute on the main thread; it turns
     * task outcomes into state transitions.
     */
    private APIListener _apiListener = new APIListener() {
        @Override
        public void onAPIComplete(int type, boolean success, Object result) {
            _isNetworkAvailable = success;
            switch (type) {
                case TIL_API_NETWORK:
                    // A login happens only while no beacon address is known; once an address is
                    // set, a successful network check just returns to IDLE and the next IDLE tick
                    // scans.
                    if (_isNetworkAvailable && _c2cMACAddress.length() <= 0) {
                        // Network check succeeded and login is not yet done, therefore log in
                        setStateMachine(STATEMACHINE_API_LOGIN);
                        __tilLogin tilLogin = new __tilLogin(_account, _eventID, _APPLICATIONID, _AUTHENTICATIONTOKEN, _apiEndPoint);
                        tilLogin.setListener(_apiListener);
                        tilLogin.execute();
                    } else {
                        setStateMachine(STATEMACHINE_IDLE);
                    }
                    break;
                case TIL_API_LOGIN:
                    if (success) {
                        // Example: "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6:" after a colon is
                        // added behind every pair, and substring(0, 17) drops the trailing colon.
                        // The login task reports success only for addresses of at least 12
                        // characters. On failure the state stays API_LOGIN until its 5 s deadline
                        // returns it to IDLE.
                        _c2cMACAddress = result.toString().replaceAll("(.{2})", "$1:").substring(0, 17);

                        // Override Click2Connect Beacon MAC address if initialized
                        if (_c2cOverrideMACAddress.length() > 0) {
                            _c2cMACAddress = _c2cOverrideMACAddress;
                            Toast.makeText(_context, "WARNING...CLICK2CONNECT BEACON ADDRESS IS OVERRIDDEN", Toast.LENGTH_LONG).show();
                        }
                        setStateMachine(STATEMACHINE_IDLE);
                    }
                    break;
                case TIL_API_CONNECT:
                    if (success) {
                        // A result that arrives after the upload deadline has already moved the
                        // machine on is ignored; a failed upload changes no state, and the 5 s
                        // deadline then disconnects.
                        if (_machineState == STATEMACHINE_API_UPLOADING) {
                            // Fire onConnectionsDownloaded Event
                            if (_listener != null)
                                _listener.onConnectionsDownloaded(_bleDownloadCount);

                            setStateMachine(STATEMACHINE_API_UPLOADED);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The filter matches only the beacon's exact address, so only that device produces results.
     * The method returns true if a scan is already running, and any Throwable from obtaining the
     * scanner or building the filter leaves the flag false, so it returns false.
     */
    private boolean startBLEScan() {
        boolean bleScanStarted = false;

        try {
            if (!_isBLEScanning) {
                BluetoothLeScanner bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();

                // Create Scan Settings
                ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
                // Low-latency mode with a report delay of 0 delivers each match at once through
                // onScanResult instead of batching results.
                scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                scanSettingBuilder.setReportDelay(0);

                // Create Scan Filters
                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                scanFilterBuilder.setDeviceAddress(_c2cMACAddress);

                Vector<ScanFilter> scanFilters = new Vector<>();
                scanFilters.add(scanFilterBuilder.build());

                bluetoothLeScanner.startScan(scanFilters, scanSettingBuilder.build(),_bleScanCallback);
                _isBLEScanning = true;
            }
        } catch(Throwable e) {
            //Do Nothing!!!
        } finally {
            bleScanStarted = _isBLEScanning;
        }

        return bleScanStarted;
    }

    /**
     * The flag is cleared in finally, so a failing stopScan still lets the next startBLEScan
     * register again.
     */
    private void stopBLEScan() {
        try {
            if (_isBLEScanning) {
                BluetoothLeScanner bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(_bleScanCallback);
                }
            }
        } finally {
            _isBLEScanning = false;
        }
    }

    /**
     * autoConnect false requests a direct connection, and all results arrive through
     * `_gattCallback`. A true return only means the call did not throw; whether the link comes up
     * is decided by the callbacks or by the 2.5 s CONNECTING deadline.
     */
    private boolean bleStartConnection() {
        boolean bleConnectionStarted = false;

        try {
            _click2ConnectDevice = _bluetoothAdapter.getRemoteDevice(_c2cMACAddress);
            _click2ConnectGatt = _click2ConnectDevice.connectGatt(_context, false, _gattCallback);

            bleConnectionStarted = true;
        } catch (Throwable e) {
            //Do Nothing!!!
        }

        return bleConnectionStarted;
    }

    /**
     * Every failure path and stop() end here, so each cycle returns to IDLE and waits
     * `_sdkInterval` before the next scan.
     */
    private void bleDisconnect() {
        if (_click2ConnectGatt != null) {
            _click2ConnectGatt.close();
        }
        _click2ConnectDevice = null;
        setStateMachine(STATEMACHINE_IDLE);
    }

    /**
     * Callback chain: connected, then service discovery, then notification subscription, then the
     * descriptor write completes and the state becomes CONNECTED. The download request write then
     * triggers a TX read, and notifications are assembled into the payload.
     */
    private BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Only connect events are handled; disconnects are left to the state deadlines.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _click2ConnectGatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Handled on the tick thread, and only while this connection is still being set up.
            _runHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The checks discard callbacks from an earlier GATT client or ones that
                        // arrive after the CONNECTING deadline. A missing service, characteristic
                        // or descriptor throws inside this try, so the state stays CONNECTING
                        // until its deadline disconnects.
                        if (status == BluetoothGatt.GATT_SUCCESS && gatt == _click2ConnectGatt && _machineState == STATEMACHINE_BLE_CONNECTING) {
                            BluetoothGattService gattService = gatt.getService(TIL_C2C_GATT_SERVICE_UUID);
                            _RXCharacteristic = gattService.getCharacteristic(TIL_C2C_RX_CHARACTERISTIC_UUID);
                            _TXCharacteristic = gattService.getCharacteristic(TIL_C2C_TX_CHARACTERISTIC_UUID);

                            // Both the local notification flag and the descriptor write are needed
                            // before the peripheral sends TX notifications.
                            _click2ConnectGatt.setCharacteristicNotification(_TXCharacteristic, true);
                            _CCCDDescriptor = _TXCharacteristic.getDescriptor(TIL_C2C_CCCD_DESCRIPTOR_UUID);
                            _CCCDDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            _click2ConnectGatt.writeDescriptor(_CCCDDescriptor);
                        }
                    } catch (Throwable e) {
                        //Do Nothing!!!
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The download request is written only once the CCCD write has completed.
            _runHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The write status is not checked; entering CONNECTED sets deadline 0, so the
                    // next tick calls downloadConnections.
                    if (gatt == _click2ConnectGatt && _machineState == STATEMACHINE_BLE_CONNECTING)
                        setStateMachine(STATEMACHINE_BLE_CONNECTED);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Issues a read of TX after every characteristic write, whether it was the download
            // request or the clear request.
            _click2ConnectGatt.readCharacteristic(_TXCharacteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] receivedBytes = characteristic.getValue();
            // A notification without a value is dropped without changing the buffer position.
            if (receivedBytes == null)
                return;
            hexDump("On Data Received", receivedBytes);

            // A null buffer marks the first packet, because downloadConnections nulls the buffer.
            // Its 3-byte header holds a little-endian length in bytes 0 and 1, and byte 2 is
            // skipped; the payload is that length minus one. Example: 0x15 0x00 gives length 21
            // and a 20-byte buffer, a 20-byte first packet supplies 17 bytes and the next packet
            // supplies the last 3.
            if (_bleReceiveBuffer == null) {
                if (receivedBytes.length < 3)
                    return;

                // The two length bytes are swapped because ByteBuffer reads big-endian by default.
                // getShort is signed, so lengths of 0x8000 and above come out negative and are
                // rejected together with 0.
                byte[] providedLength = new byte[2];
                providedLength[1] = receivedBytes[0];
                providedLength[0] = receivedBytes[1];
                short providedLengthInt = ByteBuffer.wrap(providedLength).getShort();
                if (providedLengthInt < 1)
                    return;

                _bleReceiveBuffer = new byte[providedLengthInt - 1];
                // The copy is clamped so it never writes past the buffer end; any surplus bytes in
                // the packet are dropped.
                int copyLength = Math.min(receivedBytes.length - 3, Math.max(0, _bleReceiveBuffer.length - _bleReceiveBufferPos));
                if (copyLength > 0) {
                    System.arraycopy(receivedBytes, 3, _bleReceiveBuffer, _bleReceiveBufferPos, copyLength);
                    _bleReceiveBufferPos += copyLength;
                }
            } else {
                // Packets after the first carry payload only, with no header.
                int copyLength = Math.min(receivedBytes.length, Math.max(0, _bleReceiveBuffer.length - _bleReceiveBufferPos));
                if (copyLength > 0) {
                    System.arraycopy(receivedBytes, 0, _bleReceiveBuffer, _bleReceiveBufferPos, copyLength);
                    _bleReceiveBufferPos += copyLength;
                }
            }

            //Indicator that the downloading has come to an end
            if (_bleReceiveBufferPos >= _bleReceiveBuffer.length) {
                long currTime = System.currentTimeMillis();
                hexDump("On Response Received", _bleReceiveBuffer);

                // Integer division ignores a trailing partial record; for example, 25 payload
                // bytes give 2 records.
                _bleDownloadCount = _bleReceiveBuffer.length / TIL_C2C_CONNECTION_LENGTH;

                int bufPos = 0;
                int connections = _bleDownloadCount;
                StringBuilder sb = new StringBuilder();
                // Each record holds a big-endian int of seconds in bytes 0 to 3, subtracted from
                // the current time to get an epoch-millisecond timestamp, and bytes 4 to 9 printed
                // in reverse order as 12 hex digits. Example: 30 seconds gives currTime minus
                // 30000, and each entry is written as "time,HEX|".
                for (int ctr = 0; ctr < connections; ctr++) {
                    byte[] uValues = new byte[4];
                    uValues[3] = _bleReceiveBuffer[bufPos + 3];
                    uValues[2] = _bleReceiveBuffer[bufPos + 2];
                    uValues[1] = _bleReceiveBuffer[bufPos + 1];
                    uValues[0] = _bleReceiveBuffer[bufPos + 0];
                    int uValInt = ByteBuffer.wrap(uValues).getInt();

                    sb.append(String.format("%s,%s|",
                            String.valueOf(currTime - (uValInt * 1000L)),
                            String.format("%02X%02X%02X%02X%02X%02X", _bleReceiveBuffer[bufPos + 9], _bleReceiveBuffer[bufPos + 8], _bleReceiveBuffer[bufPos + 7], _bleReceiveBuffer[bufPos + 6], _bleReceiveBuffer[bufPos + 5], _bleReceiveBuffer[bufPos + 4])
                    ));

                    bufPos += TIL_C2C_CONNECTION_LENGTH;
                }

                // The state is set before the task starts so that _apiListener's API_UPLOADING
                // check matches when the response arrives.
                setStateMachine(STATEMACHINE_API_UPLOADING);

                //Start uploading data
                __tilConnections tilConnections = new __tilConnections(sb.toString(), _c2cMACAddress, _eventID, _APPLICATIONID, _AUTHENTICATIONTOKEN, _apiEndPoint);
                tilConnections.setListener(_apiListener);
                tilConnections.execute();
            } //End of calculating all data received so far
        }
    };

    private ScanCallback _bleScanCallback = new ScanCallback(){
        @Override
        public void onScanResult(int callbackType, ScanResult result){
            // getManufacturerSpecificData returns null when the record lacks this ID, and the
            // DISCOVERED tick then returns to IDLE. Scanning continues until that tick stops it,
            // so later results overwrite the buffer.
            _bleReceiveBuffer = result.getScanRecord().getManufacturerSpecificData(TIL_MFCR_ID);
            setStateMachine(STATEMACHINE_BLE_DISCOVERED);
        }
    };

    /**
     * Runs only in CONNECTED. The receive fields are reset so that the first notification is
     * parsed as a header. It returns true once the write has been issued, and the caller
     * disconnects on false.
     */
    private boolean downloadConnections() {
        boolean success = false;

        try {
            if (_machineState == STATEMACHINE_BLE_CONNECTED) {
                _bleReceiveBuffer = null;
                _bleReceiveBufferPos = 0;
                byte[] downloadRequest = new byte[]{0x01, 0x00, 0x02};
                _RXCharacteristic.setValue(downloadRequest);
                _click2ConnectGatt.writeCharacteristic(_RXCharacteristic);
                success = true;
            }
        } catch (Throwable e) {
            //Do Nothing Here!!!
        }

        return success;
    }

    /**
     * Runs only in API_UPLOADED; the write's outcome is not checked, and the BLE_CLEARING deadline
     * then closes the connection.
     */
    private void clearConnections() {
        if (_machineState == STATEMACHINE_API_UPLOADED) {
            byte[] clearRequest = new byte[]{0x01, 0x00, 0x03};
            _RXCharacteristic.setValue(clearRequest);
            _click2ConnectGatt.writeCharacteristic(_RXCharacteristic);
        }
    }

    /**
     * Also zeroes `_bleDownloadCount`, so no count is carried into the next cycle.
     */
    private void resetReceiveBuffer() {
        _bleReceiveBuffer = null;
        _bleReceiveBufferPos = 0;
        _bleDownloadCount = 0;
    }

    /**
     * Prints to standard output; for example, bytes {0x0A, 0xFF} print as "desc: 0x0A 0xFF ".
     */
    private void hexDump(String description, byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s: ", description));
        for (byte element : bytes) {
            sb.append(String.format("0x%02X ", element));
        }
        System.out.println(sb.toString());
    }

    /**
     * Checks the network by resolving the API host name in the background; success means getByName
     * returned without throwing.
     */
    private class __tilNetworkCheck extends AsyncTask<Void, Void, Boolean> {
        private APIListener _listener;
        private int _endPoint;

        public __tilNetworkCheck(int endPoint){
            this._endPoint = endPoint;
        }

        public void setListener(APIListener listener) {
            this._listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;

            try {
                InetAddress ipAddr;
                if (this._endPoint == API_ENDPOINT_DEV1)
                    ipAddr = InetAddress.getByName(System.getProperty("zenredor.click2connect.host.dev", TIL_API_ENDPOINT_DEV.replace("http://", "").replace("https://", "")));
                else
                    ipAddr = InetAddress.getByName(System.getProperty("zenredor.click2connect.host", TIL_API_ENDPOINT_PROD.replace("http://", "").replace("https://", "")));

                if (!ipAddr.equals(""))
                    success = true;
            } catch (Throwable e) {
                //Ignore the default handling of the exception
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reports the result together with a null payload, since the network check carries no
            // data.
            this._listener.onAPIComplete(TIL_API_NETWORK, result, null);
        }
    }

    /**
     * Fetches the account's event details with a GET request that sends the credentials as
     * headers, then searches the JSON for this event's tag address.
     */
    private class __tilLogin extends AsyncTask<Void, Void, JSONObject> {
        private APIListener _listener;
        private final String TIL_API_LOGIN_URL = "%s/click2connect/login/v2?username=%s";
        private String _account;
        private UUID _eventID;
        private String _APPLICATIONID;
        private String _AUTHENTICATIONTOKEN;
        private int _endPoint;

        public __tilLogin(String account, UUID eventID, String APPLICATIONID, String AUTHENTICATIONTOKEN, int endPoint) {
            this._account = account;
            this._eventID = eventID;
            this._APPLICATIONID = APPLICATIONID;
            this._AUTHENTICATIONTOKEN = AUTHENTICATIONTOKEN;
            this._endPoint = endPoint;
        }

        public void setListener(APIListener listener) {
            this._listener = listener;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            BufferedReader bufferedReader = null;
            StringBuffer sb = new StringBuffer();
            JSONObject tagInformation = null;
            try {
                String baseUrl;
                if (this._endPoint == API_ENDPOINT_DEV1)
                    baseUrl = TIL_API_ENDPOINT_DEV;
                else
                    baseUrl = TIL_API_ENDPOINT_PROD;

                // The account is URL-encoded in UTF-8 so that characters such as '&' or spaces
                // cannot break the query string.
                URL url = new URL(String.format(TIL_API_LOGIN_URL, baseUrl, URLEncoder.encode(this._account, "UTF-8")));
                // Wraps the connection for Firebase Performance Monitoring before the timeouts and
                // headers are set.
                URLConnection con = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                con.setConnectTimeout((int) TIMEOUT_INTERVAL_LOGIN);
                con.setReadTimeout((int) TIMEOUT_INTERVAL_LOGIN);
                con.setRequestProperty("APPLICATIONID", this._APPLICATIONID);
                con.setRequestProperty("AUTHENTICATIONTOKEN", this._AUTHENTICATIONTOKEN);

                // An HTTP error status makes getInputStream throw; the exception is caught and the
                // task returns null, which counts as a failed login.
                bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null)
                    sb.append(line);

                // Any exception, including a body that is not a JSON object, leaves tagInformation
                // null.
                tagInformation = new JSONObject(sb.toString());
            } catch (Exception e) {
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }

            return tagInformation;
        }

        /**
         * Walks resultGroups, then metrics with key "event_details", then their values, looking
         * for an eventID equal to the event UUID's string form. A match whose tagAddress is
         * shorter than 12 characters leaves found false and only ends that values loop, so the
         * search continues in later metrics and groups.
         */
        @Override
        protected void onPostExecute(JSONObject tagInformation) {
            Boolean found = false;
            String tagAddress = "";

            if (tagInformation != null) {
                try {
                    //Extract the proper information from the JSONObject that is retrieved
                    JSONArray resultGroups = tagInformation.getJSONArray("resultGroups");
                    for (int i = 0; i < resultGroups.length(); i++) {
                        JSONArray metricGroup = resultGroups.getJSONObject(i).getJSONArray("metrics");
                        for (int j = 0; j < metricGroup.length(); j++) {
                            String metricKey = metricGroup.getJSONObject(j).getString("key");
                            if (metricKey.equals("event_details")) {
                                JSONArray eventDetailsArray = metricGroup.getJSONObject(j).getJSONArray("values");
                                for (int k = 0; k < eventDetailsArray.length(); k++) {
                                    JSONObject eventDetails = eventDetailsArray.getJSONObject(k);
                                    if (eventDetails.getString("eventID").equals(this._eventID.toString())) {
                                        tagAddress = eventDetails.getString("tagAddress");
                                        found = tagAddress.length() >= 12;
                                        break;
                                    }
                                }
                            }

                            //If the tag is found, break out of the metrics
                            if (found)
                                break;
                        }

                        //If the tag is found, break out of the result groups
                        if (found)
                            break;
                    }
                } catch (JSONException e) {
                    // Ignore errors here
                }
            }

            if (found) {
                this._listener.onAPIComplete(TIL_API_LOGIN, true, tagAddress);
            } else {
                // _apiListener ignores this failure message and only records the network flag as
                // false.
                this._listener.onAPIComplete(TIL_API_LOGIN, false, String.format("Login failed for account %s", this._account));
            }
        }
    }

    /**
     * Uploads the records with a PUT whose data all sits in the URL: the event UUID in the path,
     * the colon-free beacon address as initiator and the records string as-is.
     */
    private class __tilConnections extends AsyncTask<Void, Void, Integer> {
        private APIListener _listener;
        private final String TIL_API_CONNECTIONS_URL = "%s/click2connect/v2/connect/%s?initiator=%s&records=%s";
        private String _connections;
        private String _beaconMACAddress;
        private UUID _eventID;
        private String _APPLICATIONID;
        private String _AUTHENTICATIONTOKEN;
        private int _endPoint;

        public __tilConnections(String connections, String beaconMACAddress, UUID eventID, String APPLICATIONID, String AUTHENTICATIONTOKEN, int endPoint) {
            this._connections = connections;
            // Example: "A1:B2:C3:D4:E5:F6" becomes "A1B2C3D4E5F6".
            this._beaconMACAddress = beaconMACAddress.replace(":", "");
            this._eventID = eventID;
            this._APPLICATIONID = APPLICATIONID;
            this._AUTHENTICATIONTOKEN = AUTHENTICATIONTOKEN;
            this._endPoint = endPoint;
        }

        public void setListener(APIListener listener) {
            this._listener = listener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Response code stays 0 when the request fails
            int responseCode = 0;
            try {
                String baseUrl;
                if (this._endPoint == API_ENDPOINT_DEV1)
                    baseUrl = TIL_API_ENDPOINT_DEV;
                else
                    baseUrl = TIL_API_ENDPOINT_PROD;

                URL url = new URL(String.format(TIL_API_CONNECTIONS_URL, baseUrl, this._eventID, this._beaconMACAddress, this._connections));
                HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                con.setConnectTimeout((int) TIMEOUT_INTERVAL_API_UPLOAD);
                con.setReadTimeout((int) TIMEOUT_INTERVAL_API_UPLOAD);
                con.setRequestProperty("APPLICATIONID", this._APPLICATIONID);
                con.setRequestProperty("AUTHENTICATIONTOKEN", this._AUTHENTICATIONTOKEN);
                con.setRequestMethod("PUT");

                // getResponseCode sends the request, which has no body, and waits for the status
                // line.
                responseCode = con.getResponseCode();
            } catch (Exception e) {
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Only 204 counts as success; any other status, including 200 and the 0 left by an
            // exception, is reported as a failure.
            if (responseCode == 204) {
                this._listener.onAPIComplete(TIL_API_CONNECT, true, responseCode);
            } else {
                this._listener.onAPIComplete(TIL_API_CONNECT, false, String.format("Upload Connections failed with response code %d", responseCode));
            }
        }
    }
}
