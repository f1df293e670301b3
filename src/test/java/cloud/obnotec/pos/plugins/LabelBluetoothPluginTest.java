/*
 * Drives the LabelBluetooth plugin through the bridge, using Robolectric's Bluetooth shadows and a
 * GATT shadow that records every written frame. Each test starts with both Bluetooth permissions
 * granted, the adapter enabled and a fresh harness. Helpers build GATT services from short or full
 * UUIDs, answer the plugin's newest connect attempt, and deliver notifications that let more
 * frames go out. The tests cover the permission prompt, scan filtering and its timer, service
 * discovery with a fallback service, connect failures and retries, credit-paced frame writes, and
 * disconnects.
 */
package cloud.obnotec.pos.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cloud.obnotec.pos.testing.BridgeHarness.assertRejected;
import static cloud.obnotec.pos.testing.BridgeHarness.options;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import cloud.obnotec.pos.testing.BridgeHarness;
import cloud.obnotec.pos.testing.BridgeHarness.Reply;
import cloud.obnotec.pos.testing.RecordingShadowBluetoothGatt;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** LabelBluetooth through the bridge; Robolectric's Bluetooth shadows play the label printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowBluetoothGatt.class)
public class LabelBluetoothPluginTest {
    /**
     * Every connect targets this address, and latestGatt reads the GATT handles of the device with
     * it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Added to every characteristic; tests read its value to confirm the plugin switched
     * notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Both are granted in start and denied by the tests that need a refusal.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    private BridgeHarness app;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        // WRITES and answerMtu are static on the shadow class, so both are reset here or one
        // test's frames and MTU setting would leak into the next.
        RecordingShadowBluetoothGatt.WRITES.clear();
        RecordingShadowBluetoothGatt.answerMtu = true;
        // Granted before the harness starts, so the plugin sees them from its first call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        app = new BridgeHarness();
    }

    @After
    public void stop() {
        app.close();
    }

    private static UUID uuid(String shortOrFull) {
        // A four-character id goes into the fixed base pattern, so ff02 becomes
        // 0000ff02-0000-1000-8000-00805f9b34fb; any other length must already be a full UUID
        // string, or fromString throws.
        return UUID.fromString(shortOrFull.length() == 4 ? "0000" + shortOrFull + "-0000-1000-8000-00805f9b34fb" : shortOrFull);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        // Every characteristic gets the descriptor, so enabling notifications has a target on any
        // of them.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid), properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** A service with a write characteristic tx and the given notify characteristics. */
    private static BluetoothGattService printerService(String service, String tx, String... notify) {
        BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Only the first id gets write-without-response; the notify ids after it get
        // PROPERTY_NOTIFY.
        characteristic(s, tx, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        for (String n : notify) characteristic(s, n, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return s;
    }

    private Reply call(String method, Object... keyValues) {
        return app.callAndAwait("LabelBluetooth", method, options(keyValues));
    }

    /** The GATT handle of the plugin's latest connect attempt. */
    private BluetoothGatt latestGatt() {
        // Settling lets the connect call reach the point of creating a handle; taking the last
        // entry means a retry is answered on its new handle, not on the failed one.
        app.settle();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The printer answers the link: it offers these services and allows their notifications. */
    private static void printerAnswers(BluetoothGatt gatt, BluetoothGattService... services) {
        for (BluetoothGattService service : services) {
            // Services are made discoverable and their notifications allowed before
            // notifyConnection, so they already exist when the plugin looks for them after
            // connecting.
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    private Reply connect(BluetoothGattService... services) {
        // The call is started before answering because the GATT handle exists only once the plugin
        // begins connecting.
        String id = app.call("LabelBluetooth", "connect", options("address", ADDRESS));
        printerAnswers(latestGatt(), services);
        return app.await(id, 5000);
    }

    private static void grantCredits(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte... value) {
        c.setValue(value);
        // Calls the plugin's own callback as if the printer had sent a notification carrying these
        // bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    private static JSArray frames(int count, int size) {
        JSArray frames = new JSArray();
        // Frame i is filled with the byte i, for example frame 2 of size 93 is 93 bytes of 0x02,
        // so the recorded writes show both content and order.
        for (int i = 0; i < count; i++) frames.put(java.util.Base64.getEncoder().encodeToString(frame(i, size)));
        return frames;
    }

    private static byte[] frame(int index, int size) {
        byte[] frame = new byte[size];
        java.util.Arrays.fill(frame, (byte) index);
        return frame;
    }

    @Test
    public void requestPermissionResolvesWhenHeldElseAfterThePrompt() {
        // With permissions already held, the call resolves at once without a prompt.
        assertTrue(call("requestPermission").data.getBool("granted"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH);
        String id = app.call("LabelBluetooth", "requestPermission", new JSObject());
        app.settle();
        // Idling lets the permission request reach the activity so the shadow can report it.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest prompt = shadowOf(app.activity).getLastRequestedPermission();
        // Compared as sets because the order of the requested permissions does not matter.
        assertEquals(java.util.Set.of(BLUETOOTH), java.util.Set.of(prompt.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        // Grants first, then delivers the result; 0 is PackageManager.PERMISSION_GRANTED for each
        // of the two.
        app.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {0, 0});
        assertTrue(app.await(id, 5000).data.getBool("granted"));
    }

    @Test
    public void listPairedDevicesIsEmpty() throws Exception {
        // No bonded devices are added to the shadow adapter, so the list is empty.
        assertEquals(0, call("listPairedDevices").data.getJSONArray("devices").length());
    }

    @Test
    public void scanKeepsPrintersByNameOrServiceUntilStopOrTheTimer() throws Exception {
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(named).setName("DP30S-1234");
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:02");
        BluetoothDevice headphones = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(headphones).setName("Headphones");
        // Only the second record carries data beyond the flagsOnly bytes, and the assertion below
        // shows the unnamed device is kept because of it, while the headphones, sharing flagsOnly,
        // are dropped.
        ScanRecord flagsOnly = ScanRecord.parseFromBytes(new byte[] {2, 1, 6});
        ScanRecord ff00 = ScanRecord.parseFromBytes(new byte[] {2, 1, 6, 3, 3, 0x00, (byte) 0xFF});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(named, flagsOnly, -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(unnamed, ff00, -60, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(headphones, flagsOnly, -40, 0));

        String scan = app.call("LabelBluetooth", "scanForPrinters", new JSObject());
        app.settle();
        // stopScan resolves the pending scan call with the devices seen so far.
        assertTrue(call("stopScan").success);
        JSONArray devices = app.await(scan, 5000).data.getJSONArray("devices");
        java.util.Map<String, String> names = new java.util.HashMap<>();
        for (int i = 0; i < devices.length(); i++) names.put(devices.getJSONObject(i).getString("address"), devices.getJSONObject(i).getString("name"));
        // The device with no name is listed as "Label printer".
        assertEquals(java.util.Map.of("00:11:22:33:44:01", "DP30S-1234", "00:11:22:33:44:02", "Label printer"), names);

        String timed = app.call("LabelBluetooth", "scanForPrinters", new JSObject());
        // This scan is never stopped; advancing the clock lets the plugin's timer end it with the
        // same two devices.
        assertEquals(2, app.awaitAdvancing(timed, 1000, 10_000, null).data.getJSONArray("devices").length());
    }

    @Test
    public void scanNeedsBluetoothOnAndItsPermissions() {
        shadowOf(adapter).setEnabled(false);
        assertRejected(call("scanForPrinters"), "NO_BLUETOOTH", "Turn on Bluetooth on this tablet");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH);
        // The adapter is still off here, so the permission refusal is checked ahead of the
        // Bluetooth-off refusal.
        assertRejected(call("scanForPrinters"), "PERMISSION_DENIED", "Allow Bluetooth when prompted");
    }

    @Test
    public void connectReachesLpapiThroughMtuDiscoveryAndNotifications() {
        // ff02 is the write characteristic; ff01 and ff03 are the notify characteristics.
        BluetoothGattService ff00 = printerService("ff00", "ff02", "ff01", "ff03");
        Reply connected = connect(ff00);
        assertEquals("ble-lpapi", connected.data.getString("transport"));
        assertEquals(ADDRESS, connected.data.getString("address"));
        // Both notify characteristics must have the enable value written to their descriptor.
        for (String notify : new String[] {"ff01", "ff03"}) {
            BluetoothGattDescriptor cccd = ff00.getCharacteristic(uuid(notify)).getDescriptor(CCCD);
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        }
        JSObject status = call("getConnectionStatus").data;
        assertTrue(status.getBool("connected"));
        assertEquals(ADDRESS, status.getString("address"));
    }

    @Test
    public void connectFallsBackToTheGenericPrinterService() {
        // A service made of full UUIDs instead of ff00; the connect still succeeds by falling back
        // to it.
        BluetoothGattService generic = printerService("49535343-fe7d-4ae5-8fa9-9fafd205e455",
            "49535343-8841-43f4-a8d4-ecbe34729bb3", "49535343-1e4d-4bd9-ba61-23c647249616");
        assertEquals("ble-lpapi", connect(generic).data.getString("transport"));
        String id = app.call("LabelBluetooth", "writeFrames", options("frames", frames(1, 20)));
        assertTrue(app.awaitAdvancing(id, 100, 5000, null).success);
        // The single frame reached the printer unchanged, so writes go through this service's
        // write characteristic.
        assertArrayEquals(frame(0, 20), RecordingShadowBluetoothGatt.WRITES.get(0));
    }

    @Test
    public void connectRejectsOtherDevicesSmallLinksAndSilence() {
        // A service without the printer layout is refused even though the link comes up.
        assertRejected(connect(printerService("180f", "2a19")), "CONNECT_FAILED", "This device is not a DeTong LPAPI printer");

        RecordingShadowBluetoothGatt.answerMtu = false;
        String small = app.call("LabelBluetooth", "connect", options("address", ADDRESS));
        printerAnswers(latestGatt(), printerService("ff00", "ff02", "ff01"));
        // With no MTU answer, the link stays at 23, which the message reports, and the status
        // below shows no connection is kept.
        assertRejected(app.awaitAdvancing(small, 500, 10_000, null), "CONNECT_FAILED", "BLE link MTU too small for label print (23)");
        assertFalse(call("getConnectionStatus").data.getBool("connected"));

        // Nothing answers this attempt, so advancing the clock runs it into the 20-second timeout.
        String silent = app.call("LabelBluetooth", "connect", options("address", ADDRESS));
        assertRejected(app.awaitAdvancing(silent, 1000, 10_000, null), "CONNECT_TIMEOUT", "Could not connect within 20 seconds");
        // With no address option, the call is refused before any connect.
        assertRejected(call("connect"), "MISSING_ADDRESS", "Printer Bluetooth address is required");
    }

    @Test
    public void connectRetriesAfterStatus133() {
        String id = app.call("LabelBluetooth", "connect", options("address", ADDRESS));
        BluetoothGatt first = latestGatt();
        // The first attempt fails with status 133; after 300 ms the plugin has opened a new
        // handle, and answering that one resolves the original call.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        BluetoothGatt second = latestGatt();
        assertTrue(first != second);
        printerAnswers(second, printerService("ff00", "ff02", "ff01"));
        assertTrue(app.await(id, 5000).success);
    }

    @Test
    public void writeFramesSendsEveryFrameInOrderPacedByCredits() {
        BluetoothGattService ff00 = printerService("ff00", "ff02", "ff01");
        connect(ff00);
        // Six 93-byte frames; the four credits from the connect let out only the first four.
        String id = app.call("LabelBluetooth", "writeFrames", options("frames", frames(6, 93)));
        app.settle();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Four credits from the connect: the rest waits for the printer.
        assertEquals(4, RecordingShadowBluetoothGatt.WRITES.size());
        // A second print while the first is waiting for credits is refused, not queued.
        assertRejected(call("writeFrames", "frames", frames(1, 20)), "BUSY", "A print is already in progress");
        // A notification on ff01 frees the last two frames; all six arrive in order.
        grantCredits(latestGatt(), ff00.getCharacteristic(uuid("ff01")), (byte) 0x01, (byte) 0x02);
        assertTrue(app.awaitAdvancing(id, 50, 5000, null).success);
        assertEquals(6, RecordingShadowBluetoothGatt.WRITES.size());
        for (int i = 0; i < 6; i++) assertArrayEquals(frame(i, 93), RecordingShadowBluetoothGatt.WRITES.get(i));
    }

    @Test
    public void writeFramesRefusesMissingDataNoLinkAndOversizedFrames() {
        // An empty array counts as missing and is refused before the link is checked.
        assertRejected(call("writeFrames", "frames", new JSArray()), "MISSING_DATA", "frames array is required");
        assertRejected(call("writeFrames", "frames", frames(1, 20)), "NOT_CONNECTED", "No label printer connected");
        connect(printerService("ff00", "ff02", "ff01"));
        // Every frame of 515 bytes is refused at MTU 517, and no write happens at all, so the size
        // check runs before sending begins.
        assertRejected(call("writeFrames", "frames", frames(2, 515)), "FRAME_TOO_LARGE", "Label row too large for BLE (515 bytes, mtu 517)");
        assertEquals(0, RecordingShadowBluetoothGatt.WRITES.size());
    }

    @Test
    public void disconnectEndsTheConnectionAndCancelsAPendingConnect() {
        assertFalse(call("getConnectionStatus").data.getBool("connected"));
        // The connect stays pending because nothing answers, so the disconnect below cancels it.
        String pending = app.call("LabelBluetooth", "connect", options("address", ADDRESS));
        app.settle();
        assertTrue(call("disconnect").success);
        assertRejected(app.await(pending, 5000), "CONNECT_CANCELLED", "Connect was cancelled");
        // After a real connect, disconnect clears the connection, and the status drops the
        // address.
        connect(printerService("ff00", "ff02", "ff01"));
        assertTrue(call("disconnect").success);
        JSObject status = call("getConnectionStatus").data;
        assertFalse(status.getBool("connected"));
        assertFalse(status.has("address"));
    }

    @Test
    public void printerLostDuringAPrintRejectsItAndClosesTheLink() {
        connect(printerService("ff00", "ff02", "ff01"));
        String id = app.call("LabelBluetooth", "writeFrames", options("frames", frames(6, 93)));
        BluetoothGatt gatt = latestGatt();
        // A disconnect during the paced print rejects the pending write and closes the handle.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertRejected(app.await(id, 5000), "DISCONNECTED", "The label printer disconnected");
        assertTrue(shadowOf(gatt).isClosed());
    }
}
