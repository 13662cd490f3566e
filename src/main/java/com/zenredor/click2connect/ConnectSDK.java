package com.zenredor.click2connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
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

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//----------------------------------------------------------------------------------------------------------------------
// ConnectSDK is the implementation of the Click To Connect protocol.
//
public class ConnectSDK {
  // CONSTANT SETTINGS
  public static final int API_ENDPOINT_PRODUCTION = 0;
  public static final int API_ENDPOINT_DEV1 = 1;
  public static final int RF_SCAN_FILTER_ALL = 0;
  public static final int RF_SCAN_FILTER_CONNECTSAT = 1;



  // CONNECT SETTINGS
  private static final int BT_MFCR_ID = 0x063E;
  /**
   * Any protocol version other than 2 selects the version 1 layouts for advertisements and
   * connection records.
   */
  private static final int CONNECT_DEFAULT_PROTOCOL_VERSION = 2;
  private static final long DEFAULT_RF_SCAN_BATCH_INTERVAL_MS = 5000;
  private static final long DEFAULT_RF_SCAN_SEND_INTERVAL_MS = 10000;
  private static final long DEFAULT_BEACON_CHECK_INTERVAL_MS = 1000;
  private static final boolean DEFAULT_RF_SCAN_ENABLED = true;
  private static final int DEFAULT_RF_SCAN_FILTER = RF_SCAN_FILTER_CONNECTSAT;



  // CONNECT CONSTANTS
  private static final int CONNECT_ADVERTISEMENT_DEVICE_TYP_POS = 0;
  private static final int CONNECT_ADVERTISEMENT_CONNECTION_COUNT_POS = 1;
  private static final int CONNECT_ADVERTISEMENT_v2_CONNECTION_COUNT_POS = 2;
  private static final int CONNECT_ADVERTISEMENT_LENGTH = 9;
  private static final int CONNECT_ADVERTISEMENT_v2_LENGTH = 10;
  private static final int CONNECT_CONNECTION_LENGTH = 10;
  private static final int CONNECT_CONNECTION_v2_LENGTH = 11;
  private static final byte CONNECT_CONNECTION_TYPE_SINGLECLICK = 0x01;
  private static final byte CONNECT_CONNECTION_TYPE_DOUBLECLICK = 0x02;
  private static final byte CONNECT_DEVICE_TYPE_QUIETZONE = 0x01;
  private static final byte CONNECT_DEVICE_TYPE_BEACON = 0x02;
  private static final byte CONNECT_DEVICE_TYPE_CONNECT = 0x03;

  // BLE GATT SERVICE, CHARACTERISTICS AND DESCRIPTOR
  private static final UUID BT_GATT_SERVICE_UUID = UUID.fromString("66060001-c4d7-4c29-8f6b-60da20052147");
  private static final UUID BT_RX_CHARACTERISTIC_UUID = UUID.fromString("66060002-c4d7-4c29-8f6b-60da20052147");
  private static final UUID BT_TX_CHARACTERISTIC_UUID = UUID.fromString("66060003-c4d7-4c29-8f6b-60da20052147");
  private static final UUID BT_CCCD_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  // API ENDPOINTS (network check host, login, connections, rf samples)
  // The system properties point the client at another server (the stand-in in stubs/click2connect, in runs and tests).
  private static final String[] API_URLS_PROD = {System.getProperty("zenredor.connect.host", "prod-api.example"),
    System.getProperty("zenredor.connect.api", "https://prod-api.example") + "/beacons",
    System.getProperty("zenredor.connect.api", "https://prod-api.example") + "/beacons/connections",
    System.getProperty("zenredor.connect.telemetry", "https://prod-telemetry.example") + "/telemetry/rfsamples"};
  private static final String[] API_URLS_DEV1 = {System.getProperty("zenredor.connect.host.dev", "dev-api.example"),
    System.getProperty("zenredor.connect.api.dev", "https://dev-api.example") + "/beacons",
    System.getProperty("zenredor.connect.api.dev", "https://dev-api.example") + "/beacons/connections",
    System.getProperty("zenredor.connect.telemetry.dev", "https://dev-telemetry.example") + "/telemetry/rfsamples"};


  // STATE MACHINE CONSTANTS
  private static final int STATEMACHINE_NETWORK_CHECK = 0;
  private static final int STATEMACHINE_API_LOGIN = 1;
  private static final int STATEMACHINE_IDLE = 2;
  private static final int STATEMACHINE_BLE_SCANNING = 3;
  private static final int STATEMACHINE_BLE_DISCOVERED = 4;
  private static final int STATEMACHINE_BLE_CONNECTING = 5;
  private static final int STATEMACHINE_BLE_CONNECTED = 6;
  private static final int STATEMACHINE_BLE_DOWNLOADING = 7;
  private static final int STATEMACHINE_API_CONNECTIONS_UPLOADING = 8;
  private static final int STATEMACHINE_API_CONNECTIONS_UPLOADED = 9;
  private static final int STATEMACHINE_API_RFSAMPLES_UPLOAD = 10;
  private static final int STATEMACHINE_API_RFSAMPLES_UPLOADING = 11;
  private static final int STATEMACHINE_BLE_CLEARING = 12;


  // CONNECT API's
  private static final int CONNECT_NETWORK_CHECK = 0;
  private static final int CONNECT_API_LOGIN = 1;
  private static final int CONNECT_API_CONNECT = 2;
  private static final int CONNECT_API_RFSAMPLES = 3;


  // STATIC TIME-OUT SETTINGS FOR VARIOUS STATES
  private static final long TIMEOUT_INTERVAL_NETWORK_CHECK = 60000;   // NETWORK CHECK INTERVAL (1 Minute)
  private static final long TIMEOUT_INTERVAL_LOGIN = 5000;            // API CALL TIME-OUT (5 Seconds) 
  private static final long TIMEOUT_INTERVAL_BLE_SCAN = 10000;        // BLE SCANNER TIME-OUT (10 Seconds)
  private static final long TIMEOUT_INTERVAL_BLE_CONNECTION = 2500;   // BLE CONNECTION TIME-OUT (2.50 Seconds)
  private static final long TIMEOUT_INTERVAL_BLE_DOWNLOAD = 5000;     // BLE DOWNLOAD TIME-OUT (5 Seconds)
  private static final long TIMEOUT_INTERVAL_API_UPLOAD = 5000;       // API CALL TIME-OUT (5 Seconds)
  private static final long TIMEOUT_INTERVAL_BLE_CLEARING = 500;      // BLE CLEARING TIME (1/2 Second)


  // PRIVATE VARIABLES
  private long _sdkInterval;
  private Context _context;
  private String _userID;
  private String _userToken;
  private String[] _apiURLs;

  private int _protocolVersion;
  private HashSet _associatedBeacons;
  private String _defaultBeacon;
  private String _macOverrideAddress;
  private boolean _rfScanEnabled;
  private long _rfScanBatchInterval;
  private long _rfScanSendInterval;
  private int _rfScanFilter;

  // PRIVATE BLE VARIABLES
  private BluetoothAdapter _bluetoothAdapter;
  private BluetoothLeAdvertiser _bluetoothAdvertiser;
  private BluetoothDevice _bluetoothDevice;
  private BluetoothGatt _bluetoothGatt;
  private BluetoothGattCharacteristic _txCharacteristic, _rxCharacteristic;
  private BluetoothGattDescriptor _cccdDescriptor;
  private String _activeBeacon;
  private rfSampleBatch _activeRFScanBatch;
  private rfSampleBatches _pendingRFScanBatches;

  // PRIVATE BLE CONNECT VARIABLES
  private byte[] _bleReceiveBuffer;
  private int _bleReceiveBufferPos;
  private int _bleDownloadCount;

  // PRIVATE THREADS
  private Handler _runHandler = new Handler();

  // PRIVATE STATES
  private int _machineState = STATEMACHINE_IDLE;
  private long _machineNextInterval;
  private long _rfScanNextBatch;
  private long _rfScanNextSend;
  private boolean _isRunning;
  private boolean _isNetworkAvailable;
  private boolean _isBLEScanning;


  // CONNECT SDK CLASS PROPERTIES
  public ConnectSDK(Context context, String userID, String userToken) {
    _listener = null;
    _context = context;
    _userID = userID;
    _userToken = userToken;
    _protocolVersion = CONNECT_DEFAULT_PROTOCOL_VERSION;
    _apiURLs = API_URLS_PROD;
    _macOverrideAddress = "";
    _associatedBeacons = new HashSet();
    _defaultBeacon = "";
    _activeBeacon = "";

    _sdkInterval = DEFAULT_BEACON_CHECK_INTERVAL_MS;

    // INITIALIZE RF SCANNER
    _activeRFScanBatch = null;
    _pendingRFScanBatches = new rfSampleBatches();
    _rfScanEnabled = DEFAULT_RF_SCAN_ENABLED;
    _rfScanBatchInterval = DEFAULT_RF_SCAN_BATCH_INTERVAL_MS;
    _rfScanSendInterval = DEFAULT_RF_SCAN_SEND_INTERVAL_MS;
    _rfScanFilter = DEFAULT_RF_SCAN_FILTER;
  }

  // Set the event listener
  public void setListener(ConnectListener listener) {
    _listener = listener;
  }

  // Get and Set SDK Check Interval Property
  public void setSDKInterval(long interval){
    _sdkInterval = interval;
  }
  public long getSDKInterval(){
    return(_sdkInterval);
  }

  // Get and Set Connect Protocol Version Property
  public void setConnectProtocolVersion(int version){
    _protocolVersion = version;
  }
  public int getConnectProtocolVersion(){
    return(_protocolVersion);
  }

  // Get and Set Connect API's Endpoint Property
  public void setAPIEndpoint(int endpoint){
    // Any value other than API_ENDPOINT_DEV1 selects production.
    if (endpoint == API_ENDPOINT_DEV1)
      _apiURLs = API_URLS_DEV1;
    else
      _apiURLs = API_URLS_PROD;
  }
  public int getAPIEndpoint(){
    // This compares array references, which works because only the two constant arrays are ever
    // assigned.
    return((_apiURLs == API_URLS_DEV1 ? API_ENDPOINT_DEV1 :API_ENDPOINT_PRODUCTION));
  }

  // Get and Set RF Scan Feature Enabled Flag
  public void setRFScanEnabled(boolean enabled){
    _rfScanEnabled = enabled;
  }
  public boolean getRFScanEnabled(){
    return(_rfScanEnabled);
  }

  // Get and Set Scanner Sample Batch Dumping Interval
  public void setRFScanBatchInterval(long interval){
    _rfScanBatchInterval = interval;
  }
  public long getRFScanBatchInterval(){
    return(_rfScanBatchInterval);
  }

  // Get and Set Scanner Sample Batch Sending Interval
  public void setRFScanSendInterval(long interval){
    _rfScanSendInterval = interval;
  }
  public long getRFScanSendInterval(){
    return(_rfScanSendInterval);
  }

  // Get and Set the RF Sample Processing Filter Method
  public void setRFScanFilter(int filter){
    _rfScanFilter = filter;
  }
  public int getRFScanFilter(){
    return(_rfScanFilter);
  }



  // When overriding the default Beacon Address, this needs to be set BEFORE starting
  public boolean overrideConnectMACAddress(String overrideMacAddress){
    boolean returnValue = false;
    // Returns false while running; the override is read when the login result arrives.
    if (!_isRunning){
      _macOverrideAddress = overrideMacAddress;
      returnValue = true;
    }
    return(returnValue);
  }


  //----------------------------------------------------------------------------------------------------------------------
  // start method to start the state machine
  public boolean start() {
    // Clearing the beacon set forces a login on the first network check. Either the coarse or the
    // fine location permission is enough. Any failure, including a device without a Bluetooth
    // adapter, goes to onError and leaves start() returning false.
    try {
      // clear the associated beacons
      _associatedBeacons = new HashSet();

      // make sure Bluetooth LE Adapter is enabled
      _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (!_bluetoothAdapter.isEnabled()) throw new Exception("Bluetooth Adapter is not enabled.");

      // make sure we have fine location or coarse permissions so we can scan for beacons
      if ((ContextCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
        (ContextCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        throw new Exception("BLE Scan Permission is not granted.");

      // make sure we have internet permission so we can connect with the api backend
      if (ContextCompat.checkSelfPermission(_context, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        throw new Exception("Internet Permission is not granted.");

      // When all permissions are present, start the state machine
      _isRunning = true;
      // Starting in idle means the first cycle runs one _sdkInterval after start.
      setStateMachine(STATEMACHINE_IDLE);

      // Launch the state machine loop
      _runHandler.post(runnable);

      // Trigger Started Listener, if set
      if (_listener != null)
        _listener.onStarted();


    } catch (Exception e) {
      if (_listener != null)
        _listener.onError(e);
    }
    return (_isRunning);
  }

  //----------------------------------------------------------------------------------------------------------------------
  // stop method to terminate the state machine
  public void stop() {
    // stop the state machine and signal that no updates will be sent
    _isRunning = false;

    if (_isBLEScanning)
      stopBLEScan();    //  make sure bluetooth scan is stopped when we stop the sdk

    // bleDisconnect also sets the state to idle, but the loop no longer processes it because
    // _isRunning is false.
    bleDisconnect();

    // trigger stopped event handler
    if (_listener != null)
      _listener.onStopped();
  }

  //----------------------------------------------------------------------------------------------------------------------
  // set the state machine state and the time at which it will next be processed
  private void setStateMachine(int machineState) {
    // Each state gets a deadline, and the loop acts on a state once the time reaches it. Waiting
    // states get their timeout, and reaching it counts as a timeout. A deadline of 0 means act on
    // the next tick. Callbacks change the state before the deadline is reached.
    _machineState = machineState;

    switch (_machineState) {
      case STATEMACHINE_NETWORK_CHECK:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_NETWORK_CHECK;
        break;

      case STATEMACHINE_API_LOGIN:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_LOGIN;
        break;

      case STATEMACHINE_IDLE:
        // setSDKInterval takes effect the next time idle is entered.
        _machineNextInterval = System.currentTimeMillis() + _sdkInterval;
        break;

      case STATEMACHINE_BLE_SCANNING:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_SCAN;
        break;

      case STATEMACHINE_BLE_DISCOVERED:
        _machineNextInterval = 0;
        break;

      case STATEMACHINE_BLE_CONNECTING:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_CONNECTION;
        break;

      case STATEMACHINE_BLE_CONNECTED:
        _machineNextInterval = 0;
        break;

      case STATEMACHINE_BLE_DOWNLOADING:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_DOWNLOAD;
        break;

      case STATEMACHINE_API_CONNECTIONS_UPLOADING:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_API_UPLOAD;
        break;

      case STATEMACHINE_API_CONNECTIONS_UPLOADED:
        _machineNextInterval = 0;
        break;

      case STATEMACHINE_API_RFSAMPLES_UPLOAD:
        _machineNextInterval = 0;
        break;

      case STATEMACHINE_API_RFSAMPLES_UPLOADING:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_API_UPLOAD;
        break;

      case STATEMACHINE_BLE_CLEARING:
        _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_CLEARING;
        break;


    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  // State machine loop, re-posted every 100ms while running
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      try {
        // The loop ticks every 100 ms; a state is handled only after its deadline has passed.
        if (_isRunning && System.currentTimeMillis() >= _machineNextInterval) {
          switch (_machineState) {
            case STATEMACHINE_NETWORK_CHECK:
            case STATEMACHINE_API_LOGIN:
            case STATEMACHINE_API_RFSAMPLES_UPLOADING:
              // time-out waiting for the api, go back to idle
              setStateMachine(STATEMACHINE_IDLE);
              break;

            case STATEMACHINE_IDLE:
              // Stale receive data and the active beacon are cleared before each cycle.
              resetReceiveBuffer();
              _activeBeacon = "";
              // Pending RF samples are sent first when the send time has passed; otherwise a scan
              // starts, and if it cannot start idle is retried.
              if (_isNetworkAvailable) {
                // send pending RF samples when due, otherwise scan for beacons
                if (_rfScanEnabled && (_pendingRFScanBatches.size() > 0) &&
                  (System.currentTimeMillis() >= _rfScanNextSend))
                  setStateMachine(STATEMACHINE_API_RFSAMPLES_UPLOAD);
                else if (startBLEScan())
                  setStateMachine(STATEMACHINE_BLE_SCANNING);
                else
                  setStateMachine(STATEMACHINE_IDLE);
              } else {
                // check the network before logging in
                __networkCheck networkCall = new __networkCheck(_apiURLs[CONNECT_NETWORK_CHECK]);
                networkCall.setListener(_apiListener);
                networkCall.execute();
                // The check gets a one minute deadline; its result callback normally moves the
                // state on sooner.
                setStateMachine(STATEMACHINE_NETWORK_CHECK);
              }
              break;

            case STATEMACHINE_BLE_SCANNING:
              // scan time-out
              stopBLEScan();
              setStateMachine(STATEMACHINE_IDLE);
              break;

            case STATEMACHINE_BLE_DISCOVERED:
              // Stopping the scan first keeps later scan results from changing _activeBeacon or
              // the state while connecting.
              stopBLEScan();
              if (bleStartConnection(_activeBeacon))
                setStateMachine(STATEMACHINE_BLE_CONNECTING);
              else
                bleDisconnect();
              break;

            case STATEMACHINE_BLE_CONNECTING:
            // Each of these deadlines ends in a disconnect, which returns to idle. For CLEARING
            // this is the normal end, after 500 ms given to the clear command.
            case STATEMACHINE_BLE_DOWNLOADING:
            case STATEMACHINE_API_CONNECTIONS_UPLOADING:
            case STATEMACHINE_BLE_CLEARING:
              // time-out or clearing done, drop the ble connection
              bleDisconnect();
              break;

            case STATEMACHINE_BLE_CONNECTED:
              if (downloadConnections())
                setStateMachine(STATEMACHINE_BLE_DOWNLOADING);
              else
                bleDisconnect();
              break;

            case STATEMACHINE_API_CONNECTIONS_UPLOADED:
              resetReceiveBuffer();
              // clearConnections checks that the state is still UPLOADED, so it must run before
              // the change to CLEARING.
              clearConnections();
              setStateMachine(STATEMACHINE_BLE_CLEARING);
              break;

            case STATEMACHINE_API_RFSAMPLES_UPLOAD:
              // The pending collection is passed by reference; the upload result handler clears it
              // after a success.
              __apiRFSamples apiCall = new __apiRFSamples(_apiURLs[CONNECT_API_RFSAMPLES], _userID, _userToken, _pendingRFScanBatches);
              apiCall.setListener(_apiListener);
              apiCall.execute();
              setStateMachine(STATEMACHINE_API_RFSAMPLES_UPLOADING);
              break;
          }
        }
      } catch (Exception e) {
        System.out.println("STATE_MACHINE.run() Exception: " + e.toString());
      } finally {
        // Exceptions above are only logged, so the loop continues. Reposting only while running
        // means stop() ends the loop after the current tick.
        if (_isRunning)
          _runHandler.postDelayed(runnable, 100);
      }
    }
  };

  //----------------------------------------------------------------------------------------------------------------------
  // Bluetooth Operations
  //----------------------------------------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------------------------------------
  // Start Scan Procedure for BLE Devices
  private boolean startBLEScan() {
    try {
      if (!_isBLEScanning) {
        BluetoothLeScanner leScanner = _bluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters = new Vector();

        ScanSettings.Builder scanSettings = new ScanSettings.Builder();
        scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettings.setReportDelay(0);

        ScanSettings scanSettingsX = scanSettings.build();
        leScanner.startScan(filters, scanSettingsX, _bleScanCallback);

        _isBLEScanning = true;
      }
    } catch (Exception e) {
      System.out.println("startBLEScan() Exception: " + e.toString());
    }

    return (_isBLEScanning);
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Stop Active Scan Procedure
  private void stopBLEScan() {
    try {
      if (_isBLEScanning) {
        BluetoothLeScanner leScanner = _bluetoothAdapter.getBluetoothLeScanner();
        leScanner.stopScan(_bleScanCallback);
      }
    } catch (Exception e) {
      System.out.println("stopBLEScan() Exception: " + e.toString());
    }

    _isBLEScanning = false;
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Connect to BLE Listener by MAC Address
  private boolean bleStartConnection(String macAddress) {
    boolean returnValue = false;

    try {
      _bluetoothDevice = _bluetoothAdapter.getRemoteDevice(macAddress);
      // autoConnect is false, so this is a direct attempt. The 2.5 s CONNECTING deadline covers
      // both the connection and service discovery.
      _bluetoothGatt = _bluetoothDevice.connectGatt(_context, false, _gattCallback);
      returnValue = true;
    } catch (Exception e) {
      System.out.println("bleStartConnection() Exception: " + e.toString());
    }

    return (returnValue);
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Disconnect BLE Procedure
  private void bleDisconnect() {
    // Every BLE failure or deadline ends here, and it always returns the machine to idle.
    if (_bluetoothGatt != null)
      _bluetoothGatt.close();

    _bluetoothDevice = null;
    setStateMachine(STATEMACHINE_IDLE);
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Send request to BLE Device to download the connections
  private boolean downloadConnections() {
    boolean returnValue = false;

    try {
      if (_machineState == STATEMACHINE_BLE_CONNECTED) {

        // clear the receive buffer 
        _bleReceiveBuffer = null;
        _bleReceiveBufferPos = 0;

        // send command to ble device to start download connections
        byte[] txData = new byte[]{0x01, 0x00, 0x02};
        // The command uses the same framing as responses: a two-byte little-endian length of 1,
        // then one command byte, where 0x02 requests the download. The buffer is nulled first so
        // the reply starts a new frame.
        _rxCharacteristic.setValue(txData);
        _bluetoothGatt.writeCharacteristic(_rxCharacteristic);
        returnValue = true;
      }
    } catch (Exception e) {
      System.out.println("downloadConnections() Exception: " + e.toString());
    }

    return (returnValue);
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Send request to BLE Device to clear the connections
  private void clearConnections() {
    if (_machineState == STATEMACHINE_API_CONNECTIONS_UPLOADED) {

      // send command to ble device to clear connections
      byte[] txData = new byte[]{0x01, 0x00, 0x03};
      // 0x03 clears the device's stored connections. It is sent only after the upload succeeded,
      // so unsent connections are not cleared here.
      _rxCharacteristic.setValue(txData);
      _bluetoothGatt.writeCharacteristic(_rxCharacteristic);
    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  private void resetReceiveBuffer() {
    // clear the receive buffer 
    _bleReceiveBuffer = null;
    _bleReceiveBufferPos = 0;
    _bleDownloadCount = 0;
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Convert a byte array to Hex syntax for review
  private void hexDump(String message, byte[] byteArray) {
    try {
      StringBuilder hs = new StringBuilder();
      hs.append(String.format("%s: ", message));
      for (byte b : byteArray) {
        hs.append(String.format("0x%02X ", b));
      }
      System.out.println(hs.toString());
    } catch (Exception e) {
      System.out.println("hexDump() Exception: " + e.toString());
    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Creating a rfSampleBatch Collection Object
  private class rfSampleBatches {
    public ArrayList<rfSampleBatch> Samples;

    public rfSampleBatches() {
      Samples = new ArrayList();
    }

    public void add(rfSampleBatch sampleBatch) {
      Samples.add(sampleBatch);
    }

    public void clear() {
      Samples.clear();
    }

    public int size() {
      return (Samples.size());
    }

    public int getTotalSampleCount() {
      return (Samples.stream().mapToInt(sb -> sb.getSampleCount()).sum());
    }

    /**
     * Batches are comma-joined; an empty collection gives "[]".
     */
    public String toJSON() {
      StringBuilder hs = new StringBuilder();
      for(rfSampleBatch sb : Samples){
        if(hs.length() > 0)
          hs.append(",");
        hs.append(sb.toJSON());
      }
      return(String.format("[%s]", hs));
    }
  }


  //----------------------------------------------------------------------------------------------------------------------
  // Creating a rfSample batch Object
  private class rfSampleBatch {
    public String HostAddress;
    public Long BatchTimestamp;
    public Map<String, rfSample> Samples;

    public rfSampleBatch(String hostAddress, Long batchTimestamp){
      HostAddress = hostAddress;
      BatchTimestamp = batchTimestamp;
      Samples = new Hashtable();
    }

    public int getSampleCount(){
      return(Samples.size());
    }

    /**
     * Keeps one sample per device per batch, the strongest seen. For example, -70 then -60 stores
     * -60 with the later timestamp, and a later -80 is ignored. An equal RSSI only refreshes the
     * timestamp.
     */
    public void addUpdateSample(String deviceAddress, int rssi, Long rfTimestamp){
      if(Samples.containsKey(deviceAddress)){
        // Only update the record if the RSSI Value is higher than what we have
        if(rssi >= Samples.get(deviceAddress).RSS){
          Samples.get(deviceAddress).RSS = rssi;
          Samples.get(deviceAddress).Timestamp = rfTimestamp;
        }
      }
      else {
        Samples.put(deviceAddress, new rfSample(deviceAddress, rssi, rfTimestamp));
      }
    }


    public String toJSON(){
      StringBuilder hs = new StringBuilder();
      for(rfSample sp : Samples.values()) {
        if(hs.length() > 0)
          hs.append(",");
        hs.append(sp.toJSON());
      }
      // Addresses are sent upper-case without colons, e.g. "aa:bb:cc:dd:ee:ff" becomes
      // "AABBCCDDEEFF".
      return(String.format("{\"HostAddress\":\"%s\",\"BatchTimestamp\":%s,\"Samples\":[%s]}",
        HostAddress.replaceAll(":", "").toUpperCase(),
        BatchTimestamp,
        hs));
    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Creating a rfSample record Object Contained within a Sample Batch 
  private class rfSample {
    public String DeviceAddress;
    int RSS;
    public Long Timestamp;

    public rfSample(String deviceAddress, int rssi, Long rfTimestamp){
      DeviceAddress = deviceAddress;
      RSS = rssi;
      Timestamp = rfTimestamp;
    }

    public String toJSON() {
      return(String.format("{\"DeviceAddress\":\"%s\",\"RSS\":%s,\"Timestamp\":%s}",
        DeviceAddress.replaceAll(":", "").toUpperCase(),
        RSS,
        Timestamp));
    }


  }


  //----------------------------------------------------------------------------------------------------------------------
  // Login to API Endpoint and fetch the associated beacons
  private class __tilLogin extends AsyncTask<Void, Void, JSONObject> {
    private String _url;
    private String _userID;
    private String _userToken;
    private APIListener _listener;

    public __tilLogin(String url, String userID, String userToken) {
      _url = url;
      _userID = userID;
      _userToken = userToken;
    }

    public void setListener(APIListener listener) {
      _listener = listener;
    }

    protected JSONObject doInBackground(Void... params) {
      StringBuffer buffer = new StringBuffer();
      BufferedReader bufferReader = null;
      JSONObject jObject = null;
      try {
        // Parse the the specified URL.
        URL apiUrl = new URL(_url);
        URLConnection apiURLConn = (URLConnection) FirebasePerfUrlConnection.instrument(apiUrl.openConnection());
        apiURLConn.setConnectTimeout((int) TIMEOUT_INTERVAL_LOGIN);
        apiURLConn.setReadTimeout((int) TIMEOUT_INTERVAL_LOGIN);

        // set the required headers.
        apiURLConn.setRequestProperty("X-Thing-Id", _userID);
        apiURLConn.setRequestProperty("X-Click-To-Connect-Id", _userToken);

        // trigger the request and access the returned data as a JSON Object.
        bufferReader = new BufferedReader(new InputStreamReader(apiURLConn.getInputStream()));
        String inputLine;

        while ((inputLine = bufferReader.readLine()) != null)
          buffer.append(inputLine);

        jObject = new JSONObject(buffer.toString());
      } catch (Exception e) {
      }
      finally {
        if (bufferReader != null) {
          try {
            bufferReader.close();
          } catch (IOException e) {
            // ignore failures closing the stream
          }
        }

      }

      // return the parsed JSONObject to the caller.
      return (jObject);
    }

    protected void onPostExecute(JSONObject callAPIResult) {
      // default to failure, but see if we can determine success
      Boolean success = false;
      if (callAPIResult != null) {
        try {
          JSONArray beaconArray = callAPIResult.getJSONArray("beacons");
          // Login counts as successful only when the response has a non-empty "beacons" array.
          success = beaconArray.length() > 0;
        } catch (JSONException e) {
        }
      }

      if (success)
        _listener.onAPIComplete(CONNECT_API_LOGIN, true, callAPIResult);
      else
        _listener.onAPIComplete(CONNECT_API_LOGIN, false, String.format("Login failed for account %s", _userID));
    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Upload Connections to API Endpoint
  private class __tilConnections extends AsyncTask<Void, Void, Integer> {
    private String _url;
    private String _userID;
    private String _userToken;
    private String _connections;
    private APIListener _listener;

    public __tilConnections(String url, String userID, String userToken, String connections) {
      _url = url;
      _userID = userID;
      _userToken = userToken;
      _connections = connections;
    }

    public void setListener(APIListener listener) {
      _listener = listener;
    }

    protected Integer doInBackground(Void... params) {
      // Any exception leaves 0, which onPostExecute reports as a failure.
      int responseCode = 0;
      try {
        URL apiUrl = new URL(_url);
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(apiUrl.openConnection());
        conn.setConnectTimeout((int) TIMEOUT_INTERVAL_API_UPLOAD);
        conn.setReadTimeout((int) TIMEOUT_INTERVAL_API_UPLOAD);

        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("X-Thing-Id", _userID);
        conn.setRequestProperty("X-Click-To-Connect-Id", _userToken);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        try (OutputStream os = conn.getOutputStream()) {
          byte[] input = _connections.getBytes("UTF-8");
          os.write(input, 0, input.length);
        }

        responseCode = conn.getResponseCode();
        conn.disconnect();
      } catch (Exception e) {
      }

      // return the HTTP response code to caller (0 on failure)
      return (Integer) responseCode;
    }

    /**
     * Other 2xx codes count as failures too.
     */
    protected void onPostExecute(Integer callAPIResult) {
      // success can either be HTTP Response Code 200 or 204
      if ((callAPIResult == 200) || (callAPIResult == 204))
        _listener.onAPIComplete(CONNECT_API_CONNECT, true, callAPIResult);

      // Failure
      else
        _listener.onAPIComplete(CONNECT_API_CONNECT, false, String.format("Upload Connections failed with response code %d", callAPIResult));
    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  // API Call to check network availability
  private class __networkCheck extends AsyncTask<Void, Void, Boolean> {
    private String _url;
    private APIListener _listener;

    public __networkCheck(String url) {
      _url = url;
    }

    public void setListener(APIListener listener) {
      _listener = listener;
    }

    protected Boolean doInBackground(Void... params) {
      Boolean networkAvailable = false;
      try {
        // host lookup throws an exception if no connectivity is present.
        InetAddress ipAddr = InetAddress.getByName(_url);
        networkAvailable = !ipAddr.equals("");
      } catch (Exception e) {
        System.out.println("__networkCheck().doInBackground() Exception: " + e.toString());
      }
      return (networkAvailable);
    }

    protected void onPostExecute(Boolean callNetworkResult) {
      _listener.onAPIComplete(CONNECT_NETWORK_CHECK, callNetworkResult, null);
    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  // Upload RF Samples to API Endpoint
  private class __apiRFSamples extends AsyncTask<Void, Void, Integer> {
    private String _url;
    private String _userID;
    private String _userToken;
    private rfSampleBatches _samples;
    private APIListener _listener;

    public __apiRFSamples(String url, String userID, String userToken, rfSampleBatches samples) {
      _url = url;
      _userID = userID;
      _userToken = userToken;
      _samples = samples;
    }

    public void setListener(APIListener listener) {
      _listener = listener;
    }

    protected Integer doInBackground(Void... params) {
      int responseCode = 0;
      try {
        URL apiUrl = new URL(_url);
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(apiUrl.openConnection());
        conn.setConnectTimeout((int) TIMEOUT_INTERVAL_API_UPLOAD);
        conn.setReadTimeout((int) TIMEOUT_INTERVAL_API_UPLOAD);

        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("X-Thing-Id", _userID);
        conn.setRequestProperty("X-Click-To-Connect-Id", _userToken);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        try (OutputStream os = conn.getOutputStream()) {
          byte[] input = _samples.toJSON().getBytes("UTF-8");
          os.write(input, 0, input.length);
        }

        responseCode = conn.getResponseCode();
        conn.disconnect();

      } catch (Exception e) {
      }

      // return the RF data record upload response code to caller (0 on failure)
      return (Integer) responseCode;
    }

    protected void onPostExecute(Integer callAPIResult) {
      // success can either be HTTP Response Code 200 or 204
      if ((callAPIResult == 204) || (callAPIResult == 200))
        _listener.onAPIComplete(CONNECT_API_RFSAMPLES, true, callAPIResult);

      // Failure
      else
        _listener.onAPIComplete(CONNECT_API_RFSAMPLES, false, String.format("Upload RFSamples failed with response code %d", callAPIResult));
    }
  }


  //----------------------------------------------------------------------------------------------------------------------
  // public interface for notifying handlers of bluetooth listener events.
  private ConnectListener _listener = null;

  public interface ConnectListener {
    void onStarted();

    void onStopped();

    void onError(Exception excp);

    void onConnected(Boolean outOfArea);

    void onConnectionsDownloaded(int count);

    void onRFSamplesCollected(int count);
  }

  // private interface for async task completion callbacks
  private interface APIListener {
    void onAPIComplete(int methodCode, boolean result, Object callResult);
  }

  // Handler for setting async task parse callback methods.
  private APIListener _apiListener = new APIListener() {
    public void onAPIComplete(int methodCode, boolean result, Object callResult) {
      // Every API result overwrites _isNetworkAvailable. A failed login or upload therefore also
      // sends the next idle tick back to the network check, and then to login if no beacons are
      // known.
      _isNetworkAvailable = result;

      switch (methodCode) {
        case CONNECT_NETWORK_CHECK:
          // see if we are in this method because we just started and have not yet logged in
          if (_isNetworkAvailable && (_associatedBeacons.size() <= 0)) {
            // set the state to login
            setStateMachine(STATEMACHINE_API_LOGIN);

            // The state is set to API_LOGIN before the call so its 5 s deadline covers the
            // request. Login runs only while the beacon set is empty, as after start(). With
            // beacons known, a successful check just returns to idle.
            __tilLogin apiCall = new __tilLogin(_apiURLs[CONNECT_API_LOGIN], _userID, _userToken);
            apiCall.setListener(_apiListener);
            apiCall.execute();
          }

          // setup for download state
          else
            setStateMachine(STATEMACHINE_IDLE);
          break;

        case CONNECT_API_LOGIN:
          if (result) {
            // The beacon set is rebuilt from scratch on every successful login.
            _associatedBeacons = new HashSet();

            try {
              JSONObject callResponse = new JSONObject(callResult.toString());

              // RF Scanner Enabled Configuration Setting
              if (callResponse.has("rfSamplingEnabled") &&
                !callResponse.isNull("rfSamplingEnabled"))
                _rfScanEnabled = callResponse.getBoolean("rfSamplingEnabled");

              // RF Scanner Batch Interval Configuration Setting
              if (callResponse.has("rfSamplingInterval") &&
                !callResponse.isNull("rfSamplingInterval")) {

                // Values under 1000 are read as seconds when 60 or less (30 becomes 30000 ms).
                // Values from 61 to 999 fall back to the 5000 ms default.
                _rfScanBatchInterval = callResponse.getLong("rfSamplingInterval");

                // catch interval update requests and assume short intervals we are seconds and not ms
                if (_rfScanBatchInterval < 1000)
                  _rfScanBatchInterval = (_rfScanBatchInterval <= 60 ? (_rfScanBatchInterval * 1000) : DEFAULT_RF_SCAN_BATCH_INTERVAL_MS);
              }

              // Enumerate the returned Beacons and select the most recent record as our active beacon
              SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
              // The pattern has no zone, so dates are read in the device time zone and parse
              // leaves a trailing "Z" unread. Only dates after this baseline can pick the default
              // beacon, and the latest date wins. A JSON or parse error ends the loop, keeping the
              // beacons added so far.
              Date defaultDate = formatter.parse("1970-01-01T00:00:00.000Z");
              JSONArray beaconArray = callResponse.getJSONArray("beacons");
              for (int i = 0; i < beaconArray.length(); i++) {
                // MACs are normalized to the form getAddress() uses, and any value that is not 12
                // characters without colons is skipped. Example: "aa:bb:cc:dd:ee:ff" →
                // "AABBCCDDEEFF" → "AA:BB:CC:DD:EE:FF:" → "AA:BB:CC:DD:EE:FF".
                String macAddress = beaconArray.getJSONObject(i).getString("macAddress").replace(":", "").toUpperCase();
                if (macAddress.length() == 12) {
                  macAddress = macAddress.replaceAll("(.{2})", "$1:");
                  macAddress = macAddress.substring(0, 17);
                  _associatedBeacons.add(macAddress);

                  // for the default beacon, select the most recently assigned beacon
                  String assignedAt = beaconArray.getJSONObject(i).getString("assignedAt");
                  Date compareDate = formatter.parse(assignedAt);
                  if (compareDate.compareTo(defaultDate) > 0) {
                    defaultDate = compareDate;
                    _defaultBeacon = macAddress;
                  }
                }
              }

              // when we have a User Beacon Override, add the override beacon address
              if (_macOverrideAddress.length() > 0){
                _associatedBeacons.add((_macOverrideAddress.toUpperCase()));
                _defaultBeacon = _macOverrideAddress.toUpperCase();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            } catch (ParseException e) {
              e.printStackTrace();
            }

            // If no beacon survived, the network flag is cleared so a later idle tick repeats the
            // check and login. The state stays API_LOGIN until its deadline. An existing sample
            // batch keeps its samples and only takes the new host address.
            if (_associatedBeacons.size() > 0) {
              // initialize a new batch for collecting scanned samples
              if(_activeRFScanBatch == null)
                _activeRFScanBatch = new rfSampleBatch(_defaultBeacon, System.currentTimeMillis());
              else
                _activeRFScanBatch.HostAddress = _defaultBeacon;

              // setup the next RF batch dump and send times
              _rfScanNextBatch = System.currentTimeMillis() + _rfScanBatchInterval;
              _rfScanNextSend = System.currentTimeMillis() + _rfScanSendInterval;

              // Fire Connection Listener when setup
              if (_listener != null)
                _listener.onConnected(_macOverrideAddress.length() > 0);

              setStateMachine(STATEMACHINE_IDLE);
            } else
              _isNetworkAvailable = false;
          }
          break;

        // Only a success that arrives while still UPLOADING advances the machine. A failure or
        // late reply leaves the state to its 5 s deadline, which disconnects without clearing the
        // device.
        case CONNECT_API_CONNECT:
          // clear connections when the upload connection request succeeded
          if (result && (_machineState == STATEMACHINE_API_CONNECTIONS_UPLOADING)) {
            // fire connections downloaded event
            if (_listener != null)
              _listener.onConnectionsDownloaded(_bleDownloadCount);

            // move on to clearing the connections on the device
            setStateMachine(STATEMACHINE_API_CONNECTIONS_UPLOADED);
          }
          break;

        // Samples are cleared only on success, so failed batches are resent at the next send time.
        // The send timer advances either way.
        case CONNECT_API_RFSAMPLES:
          if (result) {
            // fire event handler with pending sample count
            if (_listener != null)
              _listener.onRFSamplesCollected(_pendingRFScanBatches.getTotalSampleCount());

            // clear the samples
            _pendingRFScanBatches.clear();
          }

          // increment to the next RF Scan Sample Send Timer
          _rfScanNextSend = System.currentTimeMillis() + _rfScanSendInterval;
          setStateMachine(STATEMACHINE_IDLE);
          break;
      }
    }
  };


  //----------------------------------------------------------------------------------------------------------------------
  // class private scan callback method
  private ScanCallback _bleScanCallback = new ScanCallback() {
    // Runs for every advertisement. Batches rotate only here, so a batch closes on the first
    // result after its interval and only while a scan runs. Empty batches are not queued. Only
    // negative RSSI values are sampled. With RF_SCAN_FILTER_CONNECTSAT, only devices with
    // manufacturer data under BT_MFCR_ID are sampled.
    public void onScanResult(int callbackType, ScanResult result) {
      try {
        // Associated beacons are stored in colon-separated upper-case form so they match
        // getAddress() directly. Only they can trigger a download; every other device feeds RF
        // sampling.
        if (_associatedBeacons.contains(result.getDevice().getAddress())) {
          // The advertisement payload is held in the receive buffer field. downloadConnections
          // nulls it before the GATT download uses the field.
          _bleReceiveBuffer = result.getScanRecord().getManufacturerSpecificData(BT_MFCR_ID);

            // A download starts only when the manufacturer data has the exact length for the
            // protocol (10 bytes for version 2, 9 otherwise) and the connection count byte (index
            // 2 or 1) is non-zero. The count is read unsigned, so 0x80 counts as 128.
            if ((_bleReceiveBuffer != null) &&
              (_bleReceiveBuffer.length == (_protocolVersion == 2 ? CONNECT_ADVERTISEMENT_v2_LENGTH : CONNECT_ADVERTISEMENT_LENGTH)) &&
              (((int) _bleReceiveBuffer[(_protocolVersion == 2 ? CONNECT_ADVERTISEMENT_v2_CONNECTION_COUNT_POS : CONNECT_ADVERTISEMENT_CONNECTION_COUNT_POS)] & 0xff) > 0)) {
              _activeBeacon = result.getDevice().getAddress();
              // DISCOVERED has a deadline of 0, so the connection starts on the next 100 ms tick.
              setStateMachine(STATEMACHINE_BLE_DISCOVERED);
          }
        }
        else if(_rfScanEnabled) {
          // check the current RF Sample Batch Timer before sampling the scan recs.
          if (System.currentTimeMillis() >= _rfScanNextBatch) {
            // dump the current collected samples if any records present for sending
            if (_activeRFScanBatch.getSampleCount() > 0)
              _pendingRFScanBatches.add(_activeRFScanBatch);

            // refresh the RF Scan Batch Object
            _activeRFScanBatch = new rfSampleBatch(_defaultBeacon, System.currentTimeMillis());

            // Set the Batch Dump Timer
            _rfScanNextBatch = System.currentTimeMillis() + _rfScanBatchInterval;
          }

          // When scanning all connect devices, throw out anything that is NOT an Active Connect Beacon
          if ((result.getRssi() < 0) && ((_rfScanFilter == RF_SCAN_FILTER_ALL) ||
            (result.getScanRecord().getManufacturerSpecificData(BT_MFCR_ID) != null)))
            _activeRFScanBatch.addUpdateSample(result.getDevice().getAddress(), result.getRssi(), System.currentTimeMillis());
        }
      } catch (Exception e) {
        // Exceptions are logged and dropped so one bad result does not end later callbacks.
        System.out.println("ScanCallback().onScanResult() Exception: " + e.toString());
      }
    }
  };

  //----------------------------------------------------------------------------------------------------------------------
  // class private GATT callback method
  private BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Only the connected state is handled; a lost connection is left to the state deadline.
      if (newState == BluetoothGatt.STATE_CONNECTED)
        _bluetoothGatt.discoverServices();
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        BluetoothGattService service = gatt.getService(BT_GATT_SERVICE_UUID);

        // Setup app for reading from Beacon
        _rxCharacteristic = service.getCharacteristic(BT_RX_CHARACTERISTIC_UUID);
        _txCharacteristic = service.getCharacteristic(BT_TX_CHARACTERISTIC_UUID);

        // Notifications are enabled both locally and through the CCCD write, so device responses
        // arrive in onCharacteristicChanged.
        _bluetoothGatt.setCharacteristicNotification(_txCharacteristic, true);
        _cccdDescriptor = _txCharacteristic.getDescriptor(BT_CCCD_DESCRIPTOR_UUID);
        _cccdDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // CONNECTED is set once this write completes and has a deadline of 0, so the download
        // command follows on the next tick. If discovery fails, CONNECTING runs out its deadline
        // and disconnects.
        _bluetoothGatt.writeDescriptor(_cccdDescriptor);
      }
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      // move to next state now we have created the ble connection
      if (gatt == _bluetoothGatt && _machineState == STATEMACHINE_BLE_CONNECTING)
        setStateMachine(STATEMACHINE_BLE_CONNECTED);
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // After each write completes, the tx characteristic is read back.
      _bluetoothGatt.readCharacteristic(_txCharacteristic);
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
      // A frame can span several notifications. A null _bleReceiveBuffer means the next
      // notification starts a new frame, so the field must be nulled before each download command,
      // because the scan callback also stores advertisement data in it.
      byte[] rxBuffer = characteristic.getValue();
      if (rxBuffer == null)
        return;

      // dump the data received at this step
      hexDump("On Data Received", rxBuffer);

      // Handle the response by first checking to see if we are beginning a new response
      if (_bleReceiveBuffer == null) {
        // A first packet needs the two length bytes and the response code. A shorter one is
        // ignored, and the next packet is again treated as a frame start.
        if (rxBuffer.length < 3)
          return;

        // Decode the length of the frame from the first 2 bytes of the message (little endian)
        byte[] lenBuffer = {rxBuffer[1], rxBuffer[0]};
        // The length bytes are swapped above so the big-endian getShort reads them as
        // little-endian, e.g. 0x17 0x00 gives 23. The short is signed, so 0x8000 or more reads
        // negative and, like zero, is dropped below.
        short messageLen = ByteBuffer.wrap(lenBuffer).getShort();
        if (messageLen < 1)
          return;

        // size the message buffer property relative to the expected length (Total Byte - API - Status - LenBytes)
        _bleReceiveBuffer = new byte[messageLen - 1];
        _bleReceiveBufferPos = 0;

        // NOTE - First Three Bytes are [LEN](2), [RESP CODE] (1) - PAYLOAD LOADS BEYOND
        int copyLen = Math.min(rxBuffer.length - 3, _bleReceiveBuffer.length - _bleReceiveBufferPos);
        System.arraycopy(rxBuffer, 3, _bleReceiveBuffer, _bleReceiveBufferPos, copyLen);
        _bleReceiveBufferPos = _bleReceiveBufferPos + copyLen;
      } else {
        // save any additional bytes to the receive buffer 
        int copyLen = Math.max(0, Math.min(rxBuffer.length, _bleReceiveBuffer.length - _bleReceiveBufferPos));
        System.arraycopy(rxBuffer, 0, _bleReceiveBuffer, _bleReceiveBufferPos, copyLen);
        _bleReceiveBufferPos = _bleReceiveBufferPos + copyLen;
      }

      // once we hit the length, we can process the data
      if (_bleReceiveBufferPos >= _bleReceiveBuffer.length) {
        long timeStamp = System.currentTimeMillis();

        hexDump("On Response Received", _bleReceiveBuffer);

        // Records have a fixed size: 11 bytes for v2, 10 otherwise. Integer division drops
        // trailing bytes that do not fill a record, e.g. 25 bytes give two v2 records.
        _bleDownloadCount = _bleReceiveBuffer.length / (_protocolVersion == 2 ? CONNECT_CONNECTION_v2_LENGTH : CONNECT_CONNECTION_LENGTH);
        String connectionMessage;
        StringBuilder jsonRecord = new StringBuilder();
        jsonRecord.append("[");

        int msgStart = 0;
        byte msgConType;
        int msgConTypePos;
        for (int i = 0; i < _bleDownloadCount; i++) {
          if (_protocolVersion == 2) {
            // A v2 record is type (byte 0), age (bytes 1-4) and peer MAC (bytes 5-10). Once the
            // type is read, msgConTypePos becomes the offset of the age field: 1 for v2, 0 for v1,
            // where the record starts with the age.
            msgConTypePos = msgStart + 0;
            msgConType = _bleReceiveBuffer[msgConTypePos];
            msgConTypePos = 1;  // Message Decoder offset from 0
          }
          else {
            // This value is never CONNECT_CONNECTION_TYPE_DOUBLECLICK, so every v1 record is
            // uploaded as single-click.
            msgConType = CONNECT_DEVICE_TYPE_QUIETZONE;   // Connect protocol v1 carries no connection event type
            msgConTypePos = 0;  // Message Decoder offset from 0
          }
          connectionMessage = Byte.toString(msgConType);

          // The age is a 32-bit little-endian count of seconds, reversed here for ByteBuffer; e.g.
          // 0x3C 0x00 0x00 0x00 is 60 s.
          byte[] ageBytes = new byte[]{_bleReceiveBuffer[msgConTypePos + 3 + msgStart],
                                        _bleReceiveBuffer[msgConTypePos + 2 + msgStart],
                                        _bleReceiveBuffer[msgConTypePos + 1 + msgStart],
                                        _bleReceiveBuffer[msgConTypePos + 0 + msgStart]};
          // connectedAt is the local download time in ms minus the age, e.g. an age of 60 s gives
          // now - 60000. Multiplying by 1000L keeps the product in long range.
          String connectedAt = String.valueOf(timeStamp - (ByteBuffer.wrap(ageBytes).getInt() * 1000L));

          // The six MAC bytes come least significant first and are printed in reverse. Formatter
          // prints a negative Byte as its unsigned value, so each byte gives exactly two hex
          // digits. The result has no colons, matching fromMacAddress below.
          String connectedBeacon = String.format("%02X%02X%02X%02X%02X%02X",
            _bleReceiveBuffer[msgConTypePos + 9 + msgStart], _bleReceiveBuffer[msgConTypePos + 8 + msgStart], _bleReceiveBuffer[msgConTypePos + 7 + msgStart],
            _bleReceiveBuffer[msgConTypePos + 6 + msgStart], _bleReceiveBuffer[msgConTypePos + 5 + msgStart], _bleReceiveBuffer[msgConTypePos + 4 + msgStart]);
          System.out.println(String.format("Downloaded Connection from %s with %s (Type = %s, Age = %s)",
            _activeBeacon, connectedBeacon, connectionMessage, ByteBuffer.wrap(ageBytes).getInt()));

          if (jsonRecord.length() > 1)
            jsonRecord.append(",");
          // Only type 0x02 becomes double-click; any other type byte is sent as single-click.
          jsonRecord.append(String.format("{\"fromMacAddress\": \"%s\",\"toMacAddress\": \"%s\",\"action\": \"%s\",\"connectedAt\": %s}",
            _activeBeacon.replaceAll(":", "").toUpperCase(), connectedBeacon,
            (connectionMessage.equals(Byte.toString(CONNECT_CONNECTION_TYPE_DOUBLECLICK)) ? "double-click" : "single-click"),
            connectedAt));

          // Step to the next record using the same size that set _bleDownloadCount.
          msgStart = msgStart + (_protocolVersion == 2 ? CONNECT_CONNECTION_v2_LENGTH : CONNECT_CONNECTION_LENGTH);
        }
        // A frame that completes after the download deadline has already sent the machine to idle
        // is decoded but not uploaded.
        jsonRecord.append("]");

        // only upload when we started from a download state (STATEMACHINE_BLE_DOWNLOADING)
        if (_machineState == STATEMACHINE_BLE_DOWNLOADING) {
          // Change the state Machine to upload the connections
          setStateMachine(STATEMACHINE_API_CONNECTIONS_UPLOADING);

          // Create and start the API post to upload the Connection Records
          __tilConnections apiCall = new __tilConnections(_apiURLs[CONNECT_API_CONNECT], _userID, _userToken, jsonRecord.toString());
          apiCall.setListener(_apiListener);
          apiCall.execute();
        }
      }
    }
  };
}
