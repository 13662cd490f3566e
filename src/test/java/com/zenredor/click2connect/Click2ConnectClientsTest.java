/*
 * Runs both Bluetooth clients against one in-process ConnectServer: the Click2Connect delegate
 * that App sets up, and ConnectSDK as a standalone client. Each flow waits for the client to
 * register a scan, injects an advertisement, and accepts the client's GATT connection with a
 * service that has a write characteristic and a notifying one. After the download command arrives,
 * the test pushes framed replies through the GATT callback, then checks what the client writes
 * back and what the server stored. The server is static and shared by every test in the JVM, so
 * each test counts only the records added after its own snapshot.
 */
package com.zenredor.click2connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zenredor.App;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.models.ConfigCallResultApplication;
import com.zenredor.util.retrofit.models.UserLogged;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.click2connect.ConnectServer;

/**
 * Both Click2Connect clients against the stand-in server, with the test acting as the radio: it delivers the
 * advertisements to the scan callback and plays the beacon's GATT side on Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class Click2ConnectClientsTest {
    /**
     * The beacon's primary service, which the client finds through service discovery.
     */
    private static final UUID SERVICE = UUID.fromString("66060001-c4d7-4c29-8f6b-60da20052147");
    /**
     * Built as a write-only characteristic, the one the client writes its commands to.
     */
    private static final UUID RX = UUID.fromString("66060002-c4d7-4c29-8f6b-60da20052147");
    /**
     * Built with notify and read; the beacon's replies reach the client as notifications on it.
     */
    private static final UUID TX = UUID.fromString("66060003-c4d7-4c29-8f6b-60da20052147");
    /**
     * The standard Client Characteristic Configuration descriptor, attached to TX for the client's
     * notification setup.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The command the client writes before the beacon replies; connectAsBeacon waits for it.
     */
    private static final byte[] DOWNLOAD = {1, 0, 2};
    /**
     * The command a successful upload ends with; after a refused upload, DOWNLOAD stays the last
     * bytes written.
     */
    private static final byte[] CLEAR = {1, 0, 3};
    /**
     * Started once per JVM and kept for all tests; its lists of connections and samples only grow.
     */
    private static ConnectServer server;

    private BluetoothAdapter adapter;

    /** The clients read their hosts when their classes load, so the stand-in starts once, before that. */
    private static synchronized ConnectServer server() {
        // Only the first call starts the server and sets the system properties; later calls return
        // the same instance.
        if (server == null) {
            server = ConnectServer.start(0);
            // All three API properties point at the same server base URL.
            for (String api : new String[]{"zenredor.click2connect.api", "zenredor.connect.api", "zenredor.connect.telemetry"}) {
                System.setProperty(api, server.baseUrl());
            }
            System.setProperty("zenredor.click2connect.host", "127.0.0.1");
            System.setProperty("zenredor.connect.host", "127.0.0.1");
        }
        return server;
    }

    @Before
    public void setUp() {
        server();
        // Grants the location, internet and Bluetooth scan and connect permissions so the clients'
        // permission checks pass under Robolectric.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A signed-in user 101 whose metadata carries the click-to-connect id that the ConnectSDK
        // flow passes to its client.
        App.data.setUser(App.gson.fromJson("{\"id\":101,\"metadata\":{\"clickToConnectId\":\"c2c-101-7f3a\"}}", UserLogged.class));
    }

    @Test
    public void click2ConnectDelegateUploadsTheTagsConnectionsAndClearsTheTag() {
        // Snapshot of the shared server's connection count; this test checks only the entries
        // after it.
        int before = server.connections().size();
        // The property is turned on before the setup call and turned off only after the tag has
        // been cleared.
        setClick2ConnectEnabled(true);
        App.getInstance().setupClick2ConnectIfNeeded();

        // User 101's tag in the ITC 2019 event: two records, ages 30 s and 600 s, for the tags of users 102 and 103.
        BluetoothGatt gatt = connectAsBeacon("C2:C0:00:0A:01:01", new byte[]{3, 2, 0}, 20000);
        // Taken right after the download request. Each stored time is checked against now minus
        // the record's age, within 2 s.
        long now = System.currentTimeMillis();
        notifyBeacon(gatt, frame(0, 0, 0, 30, 2, 1, 0x0A, 0, 0xC0, 0xC2, 0, 0, 2, 0x58, 3, 1, 0x0A, 0, 0xC0, 0xC2));
        // Both records must be stored before the tag is expected to be cleared and closed.
        until(() -> server.connections().size() == before + 2, 3000);
        until(() -> shadowOf(gatt).isClosed(), 3000);
        // After the upload, the last bytes written to the tag are CLEAR.
        assertArrayEquals(CLEAR, shadowOf(gatt).getLatestWrittenBytes());
        // Logging out and turning the property off undo this test's setup for the other tests in
        // the JVM.
        App.getInstance().logout();
        setClick2ConnectEnabled(false);

        List<JsonObject> stored = server.connections().subList(before, before + 2);
        assertEquals("3ba9fb59-1417-4b1f-bb2d-a5edb74248e6", stored.get(0).get("event").getAsString());
        assertEquals("101", stored.get(0).get("fromUser").getAsString());
        assertEquals("102", stored.get(0).get("toUser").getAsString());
        assertEquals("103", stored.get(1).get("toUser").getAsString());
        // For example, with now at 1,000,000 ms the first record must lie between 968,000 and
        // 972,000 ms.
        assertEquals(now - 30000, stored.get(0).get("connectedAt").getAsLong(), 2000);
        assertEquals(now - 600000, stored.get(1).get("connectedAt").getAsLong(), 2000);
    }

    @Test
    public void connectSdkUploadsBeaconConnectionsAndRfSamples() {
        int before = server.connections().size();
        int samplesBefore = server.samples().size();
        // As MenuFragment.initClick2Connect starts it.
        ConnectSDK sdk = new ConnectSDK(App.getInstance(), App.getCurrentUserIdString(), App.data.getUser().getMetadata().getClickToConnectId());
        sdk.start();

        until(() -> !scanner().getScanCallbacks().isEmpty(), 5000);
        // Start of scanning, used below to wait past the 5 s batch interval.
        long scanning = System.currentTimeMillis();
        // This advertisement at -60 dBm is the RF sample checked later on the server.
        advertise("C2:C0:00:0A:01:02", -60, new byte[]{1});
        // Thing 101's most recently assigned beacon, advertising two connections (v2 layout).
        BluetoothGatt gatt = connectAsBeacon("C0:FF:EE:00:01:11", new byte[]{3, 0, 2, 0, 0, 0, 0, 0, 0, 0}, 1000);
        long now = System.currentTimeMillis();
        byte[] records = frame(1, 60, 0, 0, 0, 2, 1, 0, 0xEE, 0xFF, 0xC0, 2, 5, 0, 0, 0, 3, 1, 0x0A, 0, 0xC0, 0xC2);
        // The reply arrives in two notifications.
        notifyBeacon(gatt, Arrays.copyOf(records, 12));
        notifyBeacon(gatt, Arrays.copyOfRange(records, 12, records.length));
        until(() -> server.connections().size() == before + 2, 3000);
        until(() -> shadowOf(gatt).isClosed(), 3000);
        assertArrayEquals(CLEAR, shadowOf(gatt).getLatestWrittenBytes());

        // A sample seen after the 5 s batch interval closes the first batch, which is sent at the next due idle.
        until(() -> System.currentTimeMillis() - scanning > 5100 && !scanner().getScanCallbacks().isEmpty(), 10000);
        advertise("C2:C0:00:0A:01:03", -70, new byte[]{1});
        // Allows up to 15 s for the closed batch to be sent.
        until(() -> server.samples().size() > samplesBefore, 15000);
        sdk.stop();

        List<JsonObject> stored = server.connections().subList(before, before + 2);
        assertEquals("C0FFEE000111", stored.get(0).get("from").getAsString());
        assertEquals("C0FFEE000102", stored.get(0).get("to").getAsString());
        assertEquals("single-click", stored.get(0).get("action").getAsString());
        assertEquals(now - 60000, stored.get(0).get("connectedAt").getAsLong(), 2000);
        assertEquals("C2C0000A0103", stored.get(1).get("to").getAsString());
        assertEquals("double-click", stored.get(1).get("action").getAsString());
        JsonObject sample = server.samples().get(samplesBefore);
        // Exactly one new sample arrives; the -70 dBm advertisement is not uploaded within this
        // test.
        assertEquals(samplesBefore + 1, server.samples().size());
        assertEquals("C0FFEE000111", sample.get("host").getAsString());
        // Addresses are stored without colons: C2:C0:00:0A:01:02 becomes C2C0000A0102.
        assertEquals("C2C0000A0102", sample.get("device").getAsString());
        assertEquals(-60, sample.get("rss").getAsInt());
    }

    @Test
    public void refusedLoginsNeverStartAScan() {
        // Three clients that must never scan: one with a wrong token, one with an unknown
        // click-to-connect id, and one for user 103.
        Click2ConnectSDK wrongToken = new Click2ConnectSDK(App.getInstance(), "101",
                UUID.fromString("3ba9fb59-1417-4b1f-bb2d-a5edb74248e6"), "YOUR_GRIP_API_APPLICATION_ID", "wrong");
        ConnectSDK wrongId = new ConnectSDK(App.getInstance(), "101", "wrong");
        ConnectSDK noBeacons = new ConnectSDK(App.getInstance(), "103", "c2c-103-04ce");
        // At 100 ms intervals each client gets many tries within the 6 s step.
        wrongToken.setSDKInterval(100);
        wrongId.setSDKInterval(100);
        noBeacons.setSDKInterval(100);
        // start() returns true for all three; the refusal shows only as the absence of any
        // registered scan.
        assertTrue(wrongToken.start() && wrongId.start() && noBeacons.start());
        step(6000);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        wrongToken.stop();
        wrongId.stop();
        noBeacons.stop();
    }

    @Test
    public void refusedUploadLeavesTheTagUncleared() {
        int before = server.connections().size();
        Click2ConnectSDK sdk = new Click2ConnectSDK(App.getInstance(), "101",
                UUID.fromString("3ba9fb59-1417-4b1f-bb2d-a5edb74248e6"), "YOUR_GRIP_API_APPLICATION_ID", "YOUR_GRIP_API_AUTHENTICATION_TOKEN");
        sdk.setSDKInterval(100);
        // A tag the server does not know for this event: its upload is refused.
        assertTrue(sdk.overrideClick2ConnectMACAddress("C2:C0:00:0A:09:99"));
        sdk.start();

        BluetoothGatt gatt = connectAsBeacon("C2:C0:00:0A:09:99", new byte[]{3, 1, 0}, 5000);
        notifyBeacon(gatt, frame(0, 0, 0, 30, 2, 1, 0x0A, 0, 0xC0, 0xC2));
        // The client closes the connection after the refused upload.
        until(() -> shadowOf(gatt).isClosed(), 8000);
        sdk.stop();
        // DOWNLOAD is still the last write: CLEAR was never sent, and no connection was stored.
        assertArrayEquals(DOWNLOAD, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(before, server.connections().size());
    }

    private static void setClick2ConnectEnabled(boolean enabled) {
        // The flag is written as the string true or false inside a general section and merged into
        // the current properties.
        Properties.getInstance().mergeProperties(Properties.createProperties(App.gson.fromJson(
                "{\"general\":{\"click2connect_enabled\":\"" + enabled + "\"}}", ConfigCallResultApplication.class)));
    }

    private ShadowBluetoothLeScanner scanner() {
        // Read afresh on each call, so it reflects the adapter's current scanner and the callbacks
        // registered on it.
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Delivers one advertisement with manufacturer data under the Click2Connect company id to every running scan. */
    private void advertise(String address, int rssi, byte[] data) {
        // One AD structure: a length byte, the type byte, two company id bytes low first, then the
        // data. For data {1} the record is 4, 0xFF, 0x3E, 0x06, 1.
        byte[] record = new byte[data.length + 4];
        // The length counts everything after itself: the type, the two id bytes and the data.
        record[0] = (byte) (data.length + 3);
        // 0xFF is the manufacturer-specific data type.
        record[1] = (byte) 0xFF;
        record[2] = 0x3E;
        record[3] = 0x06;
        System.arraycopy(data, 0, record, 4, data.length);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
        // Only callbacks registered at this moment receive it; with no running scan the
        // advertisement is lost, so callers wait for a scan first.
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Advertises once the client scans, then accepts its GATT connection and waits for its download request. */
    private BluetoothGatt connectAsBeacon(String address, byte[] advertisement, long scanTimeout) {
        until(() -> !scanner().getScanCallbacks().isEmpty(), scanTimeout);
        advertise(address, -50, advertisement);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The client's connectGatt call shows up as a BluetoothGatt on the shadow device, and the
        // first one is taken.
        until(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 1000);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Builds the service the client discovers: RX to write commands to, and TX with its
        // configuration descriptor for notifications.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection as up drives the client's GATT callback forward.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowBluetoothGatt beacon = shadowOf(gatt);
        // Replies are pushed only after the client has written DOWNLOAD, so none arrive before it
        // has asked.
        until(() -> Arrays.equals(DOWNLOAD, beacon.getLatestWrittenBytes()), 1000);
        return gatt;
    }

    private static void notifyBeacon(BluetoothGatt gatt, byte[] bytes) {
        BluetoothGattCharacteristic tx = gatt.getService(SERVICE).getCharacteristic(TX);
        // The value is set on the client's own TX object, and then its callback is invoked
        // directly, as a notification would do.
        tx.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
    }

    /** A reply: two length bytes (low first) counting a response code byte and the payload, then both. */
    private static byte[] frame(int... payload) {
        // Three header bytes come first: the length pair and the response code. For example,
        // frame(0, 0, 0, 30) gives 5, 0, 2, 0, 0, 0, 30.
        byte[] frame = new byte[payload.length + 3];
        // The low length byte counts the code byte plus the payload; the high byte stays 0, so
        // payloads must be at most 254 bytes.
        frame[0] = (byte) (payload.length + 1);
        frame[2] = 2;
        for (int i = 0; i < payload.length; i++) {
            // The cast keeps the low 8 bits, so 0xC2 is stored as a negative byte with the same
            // bits.
            frame[i + 3] = (byte) payload[i];
        }
        return frame;
    }

    /** Lets real time pass in small steps while the main looper runs the clients' 100 ms ticks and task results. */
    private static void until(BooleanSupplier done, long timeoutMs) {
        // The condition is checked before any step, so one that already holds returns at once; the
        // limit is measured in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            step(20);
        }
    }

    private static void step(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Runs at least once, even for 0 ms. Each pass sleeps 10 ms of real time and advances the
        // main looper's clock by 100 ms, so looper time runs ahead of real time.
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (System.currentTimeMillis() < end);
    }
}
