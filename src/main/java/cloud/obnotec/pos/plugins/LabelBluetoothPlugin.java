/*
 * Gives a Capacitor web layer Bluetooth Low Energy access to label printers: it scans for likely
 * printers, connects over GATT, and streams base64 frames to the printer's write characteristic. A
 * connect is a chain of callbacks: connectGatt, an MTU request with a 2.5 s fallback, service
 * discovery, then notifications on up to two credit characteristics. Only after that chain
 * finishes is the kept-alive connect call resolved, under a 20 s timeout, with retries on status
 * 133 or 22. Printing is paced by credits: writeFrames fills writeQueue, processWriteQueue sends
 * one frame per credit on a main-thread timer, and printer notifications add credits.
 * disconnectInternal resets the connection, scan and print state and rejects any pending print or
 * connect.
 */
package cloud.obnotec.pos.plugins;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE client for DeTong LPAPI label printers.
 */
@CapacitorPlugin(
    name = "LabelBluetooth",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            }
        ),
    }
)
public class LabelBluetoothPlugin extends Plugin {

    private static final String TAG = "LabelBluetooth";
    // Covers the whole connect chain, retries included; the timeout message in connect states 20
    // seconds, so the two change together.
    private static final long CONNECT_TIMEOUT_MS = 20_000;
    // Counts connectGatt calls for one connect, the first one included, so a failing link gets at
    // most three retries after the first attempt.
    private static final int MAX_CONNECT_ATTEMPTS = 4;
    // After this long the scan stops and its call resolves with whatever was found.
    private static final long SCAN_DURATION_MS = 8000;

    /** DeTong LPAPI BLE GATT (service ff00). */
    private static final UUID SERVICE_FF00 =
        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    // Notify characteristic under service ff00; onCharacteristicChanged turns its notifications
    // into TX credits.
    private static final UUID CHAR_RX_FF01 =
        UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    // Write characteristic under service ff00; every print frame goes here.
    private static final UUID CHAR_TX_FF02 =
        UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    // Second notify characteristic under ff00, handled exactly like ff01 for credits.
    private static final UUID CHAR_CX_FF03 =
        UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");

    /** Generic printer service UUID fallback. */
    private static final UUID SERVICE_UUID =
        UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    // Write characteristic used when service ff00 has no ff02.
    private static final UUID WRITE_CHAR_UUID =
        UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    // Notify characteristic of the second service; its notifications also grant credits.
    private static final UUID CHAR_RX_ALT =
        UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    // Client Characteristic Configuration Descriptor; writing the enable-notification value to it
    // turns notifications on at the printer.
    private static final UUID CCCD =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 517 is the largest ATT MTU Android will request; the printer may answer with less.
    private static final int MTU_REQUEST = 517;
    // The print call resolves this long after the last frame is handed to the stack, not when the
    // printer reports anything.
    private static final int BLE_PRINT_FINISH_DELAY_MS = 400;

    // Scan, connect, MTU fallback, retry and pacing timers are all posted here, so they run on the
    // main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Keyed by address, so a device seen again only replaces its row (new RSSI) and keeps its
    // first-seen position in the LinkedHashMap.
    private final Map<String, JSONObject> discoveredDevices = new LinkedHashMap<>();
    // FIFO of frames for the current print; the head is removed per write and put back at the head
    // if the write cannot start.
    private final List<byte[]> writeQueue = new ArrayList<>();
    private final AtomicBoolean writeInProgress = new AtomicBoolean(false);

    // Set only when a connect fully succeeds; a disconnect while it is set is treated as a link
    // loss after connecting rather than a setup failure.
    private String connectedAddress;
    // At most one kept-alive call of each kind; null means nothing of that kind is pending.
    private PluginCall pendingConnectCall;
    private PluginCall pendingWriteCall;
    private PluginCall pendingScanCall;
    private Runnable connectTimeoutRunnable;
    // One fixed instance, so removeCallbacks in finishScan can cancel the timer it posted.
    private final Runnable scanTimeoutRunnable = () -> finishScan(null);
    private String pendingConnectAddress;
    private BluetoothDevice pendingConnectDevice;
    private int connectAttempt;

    private BluetoothLeScanner leScanner;
    private ScanCallback activeScanCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyRxCharacteristic;
    private BluetoothGattCharacteristic notifyCxCharacteristic;
    // 23 is the default ATT MTU; it is reset on each link and raised only by a successful
    // onMtuChanged.
    private int negotiatedMtu = 23;
    // Lets only one of onMtuChanged and the MTU fallback timer start service discovery on a link.
    private boolean serviceDiscoveryStarted;
    private Runnable mtuFallbackRunnable;
    private enum NotifySetup { NONE, RX, CX }
    // Records whose descriptor write is in flight, so onDescriptorWrite knows whether CX comes
    // next or the connect completes.
    private NotifySetup notifySetup = NotifySetup.NONE;
    // Frames that may be sent before waiting on the printer; capped at BLE_MAX_TX_CREDITS when
    // credits arrive.
    private int txCredits = 0;
    private Runnable writePaceRunnable;

    private static final int BLE_MAX_TX_CREDITS = 32;
    // Poll interval while credits are 0, so sending resumes within about 12 ms even if no
    // notification triggers it.
    private static final int BLE_WAIT_CREDIT_MS = 12;
    // Gap between frames even when credits remain.
    private static final int BLE_INTER_FRAME_DELAY_MS = 10;
    /** Minimum negotiated MTU needed for 93-byte print rows. */
    private static final int MIN_PRINT_MTU = 96;

    // Result of findLpapiChars; tx is required, rx and cx may be null, and cx is never set for the
    // second service.
    private static final class LpapiChars {
        BluetoothGattCharacteristic tx;   // FF02 write
        BluetoothGattCharacteristic rx;   // FF01 notify (credits)
        BluetoothGattCharacteristic cx;   // FF03 notify (credits alt)
    }

    // Prefers the BluetoothManager adapter and falls back to the static default; the result is
    // null on hardware without Bluetooth.
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager =
            (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            return manager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    // Below Android 12 (API 31) these runtime permissions do not exist, so it reports true; from
    // API 31 both must be granted.
    private boolean hasBlePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    // Case-insensitive substring match on the advertised name; unnamed devices never match here
    // and can only be found by their service UUID.
    private static boolean looksLikeLabelPrinter(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.contains("dp30")
            || lower.contains("detong")
            || lower.contains("dothan")
            || lower.contains("ylf")
            || lower.contains("weida")
            || lower.contains("weprint")
            || lower.contains("label")
            || lower.contains("printer");
    }

    // Resolves granted:true at once when permissions are held; otherwise the answer arrives in
    // bluetoothPermsCallback after the system prompt.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (hasBlePermissions()) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermsCallback");
        } else {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
        }
    }

    // Denial still resolves, with granted:false, so callers must check the flag rather than wait
    // for a rejection.
    @PermissionCallback
    private void bluetoothPermsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", hasBlePermissions());
        call.resolve(ret);
    }

    /** Paired-device listing is not supported; always returns an empty list. */
    @PluginMethod
    public void listPairedDevices(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("devices", new JSArray());
        call.resolve(ret);
    }

    // Resolves with the matching devices after SCAN_DURATION_MS or on stopScan; rejects before
    // scanning if permissions, the adapter or the LE scanner are missing.
    @PluginMethod
    public void scanForPrinters(PluginCall call) {
        if (!hasBlePermissions()) {
            call.reject("Allow Bluetooth when prompted, then try again.", "PERMISSION_DENIED");
            return;
        }

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Turn on Bluetooth on this tablet, then try again.", "NO_BLUETOOTH");
            return;
        }

        // Only one scan callback is registered at a time. A scan still running is settled with what
        // it found, then its results are discarded.
        finishScan(null);
        discoveredDevices.clear();
        pendingScanCall = call;
        // Keeps the call alive after this method returns so finishScan can settle it later from
        // the timer or a callback.
        call.setKeepAlive(true);

        leScanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null when the adapter is not on; the kept-alive call is
        // released before rejecting.
        if (leScanner == null) {
            pendingScanCall = null;
            call.reject("BLE scanner not available on this device.", "NO_SCANNER");
            return;
        }

        activeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getDevice() == null) {
                    return;
                }
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                boolean match = looksLikeLabelPrinter(name);
                // A name miss falls back to the advertised service UUIDs, so an unnamed printer
                // advertising either service still matches and is listed as "Label printer".
                if (!match && result.getScanRecord() != null) {
                    List<ParcelUuid> uuids =
                        result.getScanRecord().getServiceUuids();
                    if (uuids != null) {
                        for (ParcelUuid u : uuids) {
                            UUID uuid = u.getUuid();
                            if (SERVICE_UUID.equals(uuid) || SERVICE_FF00.equals(uuid)) {
                                match = true;
                                break;
                            }
                        }
                    }
                }
                if (!match) {
                    return;
                }
                try {
                    JSONObject row = new JSONObject();
                    row.put("name", name != null ? name : "Label printer");
                    row.put("address", device.getAddress());
                    row.put("rssi", result.getRssi());
                    // The same address overwrites its row, so each device appears once however
                    // often it advertises.
                    discoveredDevices.put(device.getAddress(), row);
                } catch (JSONException e) {
                    Log.w(TAG, "scan result JSON error", e);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "BLE scan failed: " + errorCode);
                // The pending scan call is rejected with SCAN_FAILED and the scanner is stopped.
                finishScan("Scan failed (code " + errorCode + "). Try again.");
            }
        };

        // Low-latency mode scans continuously, finding printers quickly within the 8 s window at a
        // higher power cost.
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

        try {
            // No scan filter; results are filtered by name or service UUID in the callback.
            leScanner.startScan(null, settings, activeScanCallback);
        } catch (Exception e) {
            // startScan failed, so no timer is posted and both scan fields are cleared before
            // rejecting.
            pendingScanCall = null;
            activeScanCallback = null;
            call.reject(e.getMessage(), "SCAN_ERROR");
            return;
        }

        mainHandler.postDelayed(scanTimeoutRunnable, SCAN_DURATION_MS);
    }

    // Cancels the timer and stops the scanner before settling the call, so no result arrives after
    // the promise settles. With nothing pending it only stops the scanner, so callers may invoke
    // it unconditionally. A non-null error rejects; null resolves with rows in first-seen order.
    private void finishScan(String error) {
        mainHandler.removeCallbacks(scanTimeoutRunnable);
        stopScanInternal();
        PluginCall scanCall = pendingScanCall;
        if (scanCall == null) {
            return;
        }
        pendingScanCall = null;

        if (error != null) {
            scanCall.reject(error, "SCAN_FAILED");
            return;
        }

        try {
            JSArray array = new JSArray();
            for (JSONObject row : discoveredDevices.values()) {
                array.put(row);
            }
            JSObject ret = new JSObject();
            ret.put("devices", array);
            scanCall.resolve(ret);
        } catch (Exception e) {
            scanCall.reject(e.getMessage(), "SCAN_ERROR");
        }
    }

    // Resolves a running scan's own call with the devices found so far, then resolves this call
    // with success:true even when no scan was running.
    @PluginMethod
    public void stopScan(PluginCall call) {
        finishScan(null);
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    // Errors from stopScan are ignored, and both fields are cleared so a later finishScan does not
    // stop the scanner twice.
    private void stopScanInternal() {
        if (leScanner != null && activeScanCallback != null) {
            try {
                leScanner.stopScan(activeScanCallback);
            } catch (Exception e) {
                // ignore
            }
        }
        activeScanCallback = null;
        leScanner = null;
    }

    // Resolves only after the whole GATT chain completes in finishConnectSuccess; rejects on bad
    // input, timeout, setup failure, or a later connect or disconnect.
    @PluginMethod
    public void connect(PluginCall call) {
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("Printer Bluetooth address is required", "MISSING_ADDRESS");
            return;
        }

        if (!hasBlePermissions()) {
            call.reject("Bluetooth permission required", "PERMISSION_DENIED");
            return;
        }

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth is not enabled", "NO_BLUETOOTH");
            return;
        }

        // Tears down any earlier link first; an earlier connect still pending is rejected with
        // CONNECT_CANCELLED, so only one connect is live at a time.
        disconnectInternal();
        pendingConnectCall = call;
        call.setKeepAlive(true);
        pendingConnectAddress = address;
        // startGattConnect increments this, so the first attempt counts as 1.
        connectAttempt = 0;

        if (connectTimeoutRunnable != null) {
            mainHandler.removeCallbacks(connectTimeoutRunnable);
        }
        // pendingConnectCall is cleared before disconnectInternal, so the timeout rejects the call
        // once, with CONNECT_TIMEOUT rather than CONNECT_CANCELLED.
        connectTimeoutRunnable = () -> {
            PluginCall pending = pendingConnectCall;
            if (pending != null) {
                pendingConnectCall = null;
                disconnectInternal();
                pending.reject(
                    "Could not connect within 20 seconds. Make sure the printer is on and in range, then try again.",
                    "CONNECT_TIMEOUT"
                );
            }
        };
        mainHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // caught below as CONNECT_FAILED.
            pendingConnectDevice = adapter.getRemoteDevice(address);
            startGattConnect();
        } catch (Exception e) {
            cancelConnectTimeout();
            pendingConnectCall = null;
            call.reject(e.getMessage(), "CONNECT_FAILED");
        }
    }

    // Serves both the first attempt and each retry; it does nothing once the device or call is
    // cleared, such as when the timeout fires before a posted retry runs.
    private void startGattConnect() {
        if (pendingConnectDevice == null || pendingConnectCall == null) {
            return;
        }
        connectAttempt++;
        // Characteristic and notify state from a failed attempt is cleared so it cannot leak into
        // the new link.
        notifySetup = NotifySetup.NONE;
        notifyRxCharacteristic = null;
        notifyCxCharacteristic = null;
        writeCharacteristic = null;
        // Any earlier handle is closed before a new one is opened.
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ignored) {}
            gatt = null;
        }

        try {
            // autoConnect false requests a direct connection, and TRANSPORT_LE forces LE on
            // dual-mode devices; results arrive in gattCallback.
            gatt = pendingConnectDevice.connectGatt(
                getContext(),
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            );
            // A null handle means no callback will come, so the call is rejected here instead of
            // waiting for the timeout.
            if (gatt == null && pendingConnectCall != null) {
                PluginCall call = pendingConnectCall;
                pendingConnectCall = null;
                cancelConnectTimeout();
                call.reject("Could not start BLE connection", "CONNECT_FAILED");
            }
        } catch (Exception e) {
            PluginCall call = pendingConnectCall;
            if (call != null) {
                pendingConnectCall = null;
                cancelConnectTimeout();
                call.reject(e.getMessage(), "CONNECT_FAILED");
            }
        }
    }

    // These callbacks run on a Binder thread, not the main thread where the timers run.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // On each new link the MTU state is reset, the MTU is requested, and the fallback
            // timer makes sure discovery starts even if onMtuChanged never comes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "GATT connected (attempt " + connectAttempt + "), requesting MTU");
                serviceDiscoveryStarted = false;
                negotiatedMtu = 23;
                g.requestMtu(MTU_REQUEST);
                scheduleMtuFallback(g);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "GATT disconnected status=" + status);
                writeCharacteristic = null;
                // Retries only while connecting and only for status 133 or 22. For example, a
                // first attempt dropping with 133 has connectAttempt 1, below 4, so it retries;
                // the fourth such drop fails with the "link dropped" message.
                if (pendingConnectCall != null
                    && (status == 133 || status == 22)
                    && connectAttempt < MAX_CONNECT_ATTEMPTS) {
                    Log.w(TAG, "Retrying BLE connect after status " + status);
                    if (gatt != null) {
                        try { gatt.close(); } catch (Exception ignored) {}
                        gatt = null;
                    }
                    // The retry runs on the main thread and stays under the same 20 s connect
                    // timeout.
                    mainHandler.postDelayed(() -> startGattConnect(), 300);
                    return;
                }
                // Any other drop during setup rejects the connect; with nothing pending and no
                // connectedAddress, the event is ignored.
                if (pendingConnectCall != null) {
                    String msg = "Printer disconnected during setup";
                    if (status == 133 || status == 22) {
                        msg = "Bluetooth link dropped during setup (error " + status
                            + "). Try again with the printer closer.";
                    }
                    failConnect(msg);
                } else if (connectedAddress != null) {
                    // The printer went off or out of range after connecting: a print in progress
                    // is rejected and the handle closed.
                    disconnectInternal();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                negotiatedMtu = mtu;
            }
            Log.d(TAG, "MTU changed to " + mtu + " status=" + status + " (using " + negotiatedMtu + ")");
            startServiceDiscovery(g);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect("Service discovery failed (status " + status + ")");
                return;
            }

            LpapiChars chars = findLpapiChars(g);
            if (chars == null || chars.tx == null) {
                // The UUIDs of all services are logged so a wrong device can be diagnosed from the
                // log.
                StringBuilder services = new StringBuilder();
                for (BluetoothGattService s : g.getServices()) {
                    if (services.length() > 0) {
                        services.append(", ");
                    }
                    services.append(s.getUuid());
                }
                Log.e(TAG, "LPAPI service not found. Services: " + services);
                failConnect("This device is not a DeTong LPAPI printer (missing ff00 service)");
                return;
            }

            writeCharacteristic = chars.tx;
            // No-response writes do not wait for a GATT acknowledgment, so pacing relies on
            // credits and timers.
            writeCharacteristic.setWriteType(
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            notifyRxCharacteristic = chars.rx;
            notifyCxCharacteristic = chars.cx;
            gatt = g;

            // Notifications go on RX first, or CX if there is no RX; with neither, the connect
            // completes without credit notifications.
            if (notifyRxCharacteristic != null) {
                notifySetup = NotifySetup.RX;
                enableNotifications(g, notifyRxCharacteristic);
            } else if (notifyCxCharacteristic != null) {
                notifySetup = NotifySetup.CX;
                enableNotifications(g, notifyCxCharacteristic);
            } else {
                finishConnectSuccess(g);
            }
        }

        @Override
        public void onDescriptorWrite(
            BluetoothGatt g,
            BluetoothGattDescriptor descriptor,
            int status
        ) {
            // Late descriptor callbacks after the connect settles are ignored.
            if (pendingConnectCall == null) {
                return;
            }
            // A failed descriptor write still completes the connect, without further
            // notifications, relying on the starting credits and the credit floor in writeFrames.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Descriptor write failed: " + status);
                finishConnectSuccess(g);
                return;
            }
            // Enable RX notifications first, then CX, then complete the connect.
            if (notifySetup == NotifySetup.RX) {
                if (notifyCxCharacteristic != null) {
                    notifySetup = NotifySetup.CX;
                    enableNotifications(g, notifyCxCharacteristic);
                } else {
                    finishConnectSuccess(g);
                }
            } else if (notifySetup == NotifySetup.CX) {
                finishConnectSuccess(g);
            }
        }

        @Override
        public void onCharacteristicWrite(
            BluetoothGatt g,
            BluetoothGattCharacteristic c,
            int status
        ) {
            // For no-response writes this status is only logged; the queue never waits on this
            // callback.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Characteristic write callback status=" + status + " (ignored for no-response pacing)");
            }
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt g,
            BluetoothGattCharacteristic c
        ) {
            byte[] value = c.getValue();
            if (value == null || value.length == 0) {
                return;
            }
            UUID charUuid = c.getUuid();
            if (CHAR_RX_FF01.equals(charUuid) || CHAR_CX_FF03.equals(charUuid)
                || CHAR_RX_ALT.equals(charUuid)) {
                // Last byte of the notification grants TX credits (0 counts as 1).
                int msb = value[value.length - 1] & 0xFF;
                int credits = msb != 0 ? msb : 1;
                // Notifications arrive on a binder thread while the pace timer runs on the main
                // thread, so the queue and credits are only touched under the plugin's lock.
                synchronized (LabelBluetoothPlugin.this) {
                    txCredits = Math.min(BLE_MAX_TX_CREDITS, txCredits + credits);
                    processWriteQueue();
                }
            }
        }
    };

    private void cancelConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            mainHandler.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
    }

    // Does nothing when no connect is pending, so callbacks arriving after a timeout or cancel
    // have no effect.
    private void failConnect(String message) {
        PluginCall call = pendingConnectCall;
        if (call == null) {
            return;
        }
        pendingConnectCall = null;
        // The link is closed too, so a failed connect never reports as connected.
        disconnectInternal();
        call.reject(message, "CONNECT_FAILED");
    }

    // This is the only place a connect resolves, and it runs only once per connect because
    // pendingConnectCall is cleared before resolving.
    private void finishConnectSuccess(BluetoothGatt g) {
        if (pendingConnectCall == null) {
            return;
        }

        // For example, MTU 23 is rejected while MTU 185 passes; the value is read here, so an
        // onMtuChanged that arrives after the fallback timer still counts.
        if (negotiatedMtu < MIN_PRINT_MTU) {
            failConnect(
                "BLE link MTU too small for label print (" + negotiatedMtu
                    + "). Move closer and try Connect Bluetooth again.");
            return;
        }

        connectedAddress = g.getDevice().getAddress();
        gatt = g;
        // TX starts at 4; printer grants more via RX/CX notifications.
        txCredits = 4;
        // High priority asks Android for a shorter connection interval, so frames go out faster.
        g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        PluginCall pending = pendingConnectCall;
        pendingConnectCall = null;
        cancelConnectTimeout();
        JSObject ret = new JSObject();
        ret.put("success", true);
        ret.put("address", connectedAddress);
        ret.put("name", g.getDevice().getName());
        ret.put("transport", "ble-lpapi");
        pending.resolve(ret);
        Log.d(TAG, "Connected via BLE LPAPI to " + connectedAddress);
    }

    // Runs once per link while a connect is pending, and cancels the MTU fallback so discovery is
    // not started twice.
    private void startServiceDiscovery(BluetoothGatt g) {
        if (serviceDiscoveryStarted || pendingConnectCall == null) {
            return;
        }
        serviceDiscoveryStarted = true;
        if (mtuFallbackRunnable != null) {
            mainHandler.removeCallbacks(mtuFallbackRunnable);
            mtuFallbackRunnable = null;
        }
        Log.d(TAG, "Starting service discovery (mtu=" + negotiatedMtu + ")");
        g.discoverServices();
    }

    // After 2.5 s without onMtuChanged, discovery starts with the current MTU; any earlier timer
    // is replaced so only one is pending.
    private void scheduleMtuFallback(BluetoothGatt g) {
        if (mtuFallbackRunnable != null) {
            mainHandler.removeCallbacks(mtuFallbackRunnable);
        }
        mtuFallbackRunnable = () -> {
            mtuFallbackRunnable = null;
            if (pendingConnectCall != null && !serviceDiscoveryStarted) {
                Log.w(TAG, "MTU negotiation slow; discovering services with mtu=" + negotiatedMtu);
                startServiceDiscovery(g);
            }
        };
        mainHandler.postDelayed(mtuFallbackRunnable, 2500);
    }

    // Each failure point (enabling locally, a missing CCCD, the descriptor write) moves on to CX
    // or completes the connect. On success the next step waits for onDescriptorWrite. Recursion
    // goes at most one level deep because notifySetup is CX on the second call.
    private void enableNotifications(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        if (!g.setCharacteristicNotification(characteristic, true)) {
            Log.w(TAG, "setCharacteristicNotification failed for " + characteristic.getUuid());
            if (notifySetup == NotifySetup.RX && notifyCxCharacteristic != null) {
                notifySetup = NotifySetup.CX;
                enableNotifications(g, notifyCxCharacteristic);
            } else {
                finishConnectSuccess(g);
            }
            return;
        }
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        if (cccd == null) {
            Log.w(TAG, "No CCCD for " + characteristic.getUuid() + ", continuing");
            if (notifySetup == NotifySetup.RX && notifyCxCharacteristic != null) {
                notifySetup = NotifySetup.CX;
                enableNotifications(g, notifyCxCharacteristic);
            } else {
                finishConnectSuccess(g);
            }
            return;
        }
        // Notifications are on at the printer only after this descriptor write succeeds;
        // setCharacteristicNotification alone only enables local delivery.
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(cccd)) {
            Log.w(TAG, "writeDescriptor failed for " + characteristic.getUuid());
            if (notifySetup == NotifySetup.RX && notifyCxCharacteristic != null) {
                notifySetup = NotifySetup.CX;
                enableNotifications(g, notifyCxCharacteristic);
            } else {
                finishConnectSuccess(g);
            }
        }
    }

    // Service ff00 is tried first; if it is missing or has no ff02, the second service is tried.
    // Returns null when neither has a write characteristic.
    private LpapiChars findLpapiChars(BluetoothGatt g) {
        BluetoothGattService svc = g.getService(SERVICE_FF00);
        if (svc != null) {
            LpapiChars chars = new LpapiChars();
            chars.tx = svc.getCharacteristic(CHAR_TX_FF02);
            chars.rx = svc.getCharacteristic(CHAR_RX_FF01);
            chars.cx = svc.getCharacteristic(CHAR_CX_FF03);
            if (chars.tx != null) {
                return chars;
            }
        }
        svc = g.getService(SERVICE_UUID);
        if (svc == null) {
            for (BluetoothGattService candidate : g.getServices()) {
                if (SERVICE_UUID.equals(candidate.getUuid())) {
                    svc = candidate;
                    break;
                }
            }
        }
        if (svc != null) {
            LpapiChars chars = new LpapiChars();
            chars.tx = svc.getCharacteristic(WRITE_CHAR_UUID);
            chars.rx = svc.getCharacteristic(CHAR_RX_ALT);
            if (chars.tx != null) {
                return chars;
            }
        }
        return null;
    }

    // Synchronized with processWriteQueue, so notifications cannot send from the queue while it is
    // being rebuilt. Only one print runs at a time.
    @PluginMethod
    public synchronized void writeFrames(PluginCall call) {
        JSArray frames = call.getArray("frames");
        if (frames == null || frames.length() == 0) {
            call.reject("frames array is required", "MISSING_DATA");
            return;
        }

        if (gatt == null || writeCharacteristic == null) {
            call.reject("No label printer connected. Tap Connect Bluetooth first.", "NOT_CONNECTED");
            return;
        }

        if (pendingWriteCall != null) {
            call.reject("A print is already in progress", "BUSY");
            return;
        }

        try {
            writeQueue.clear();
            // ATT MTU minus 3-byte header = max payload per write.
            int maxPayload = Math.max(20, negotiatedMtu - 3);
            for (int i = 0; i < frames.length(); i++) {
                String base64 = frames.getString(i);
                // Null entries are skipped, not rejected.
                if (base64 != null) {
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    if (bytes.length > maxPayload) {
                        call.reject(
                            "Label row too large for BLE (" + bytes.length + " bytes, mtu "
                                + negotiatedMtu + "). Disconnect and reconnect the printer.",
                            "FRAME_TOO_LARGE"
                        );
                        return;
                    }
                    writeQueue.add(bytes);
                }
            }

            pendingWriteCall = call;
            call.setKeepAlive(true);
            // Allow at least two frames before waiting for printer credits.
            txCredits = Math.max(txCredits, 2);
            processWriteQueue();
        } catch (Exception e) {
            pendingWriteCall = null;
            writeQueue.clear();
            call.reject(e.getMessage(), "WRITE_FAILED");
        }
    }

    // Each call does one step: it resolves when the queue is empty, waits 12 ms when credits are
    // 0, or sends the head frame and schedules the next step. It runs from writeFrames, the pace
    // timer and notifications, and cancels any scheduled step first so only one timer is pending.
    private synchronized void processWriteQueue() {
        if (gatt == null || writeCharacteristic == null) {
            return;
        }

        if (writePaceRunnable != null) {
            mainHandler.removeCallbacks(writePaceRunnable);
            writePaceRunnable = null;
        }

        if (writeQueue.isEmpty()) {
            // The pending call is cleared before the delayed resolve, so a new print can start
            // during the 400 ms wait.
            writeInProgress.set(false);
            PluginCall call = pendingWriteCall;
            if (call != null) {
                pendingWriteCall = null;
                mainHandler.postDelayed(() -> {
                    JSObject ret = new JSObject();
                    ret.put("success", true);
                    call.resolve(ret);
                }, BLE_PRINT_FINISH_DELAY_MS);
            }
            return;
        }

        if (txCredits <= 0) {
            writePaceRunnable = this::processWriteQueue;
            mainHandler.postDelayed(writePaceRunnable, BLE_WAIT_CREDIT_MS);
            return;
        }

        byte[] chunk = writeQueue.remove(0);
        int maxPayload = Math.max(20, negotiatedMtu - 3);
        // An oversized frame at send time rejects the print and drops the rest of the queue.
        if (chunk.length > maxPayload) {
            PluginCall call = pendingWriteCall;
            if (call != null) {
                pendingWriteCall = null;
                writeQueue.clear();
                call.reject(
                    "Label row too large for BLE (" + chunk.length + " bytes, mtu "
                        + negotiatedMtu + "). Disconnect and reconnect.",
                    "FRAME_TOO_LARGE"
                );
            }
            return;
        }

        writeCharacteristic.setWriteType(
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(chunk);
        // A false return means the stack did not accept the write; the frame goes back to the head
        // and is retried after 40 ms without spending a credit.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            writeQueue.add(0, chunk);
            writePaceRunnable = this::processWriteQueue;
            mainHandler.postDelayed(writePaceRunnable, 40);
            return;
        }
        txCredits--;

        writePaceRunnable = this::processWriteQueue;
        mainHandler.postDelayed(writePaceRunnable, BLE_INTER_FRAME_DELAY_MS);
    }

    // Always resolves success:true, whether or not anything was connected.
    @PluginMethod
    public void disconnect(PluginCall call) {
        disconnectInternal();
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    // connected becomes true once services are found, which can be before the connect call
    // resolves.
    @PluginMethod
    public void getConnectionStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("connected", gatt != null && writeCharacteristic != null);
        if (connectedAddress != null) {
            ret.put("address", connectedAddress);
        }
        call.resolve(ret);
    }

    // Takes the pending calls first, clears all connection, scan and print state, closes the
    // handle, and rejects the taken calls last.
    private synchronized void disconnectInternal() {
        // A print or connect still pending is taken first and rejected at the end, so its promise
        // never waits forever.
        PluginCall writeCall = pendingWriteCall;
        PluginCall connectCall = pendingConnectCall;
        pendingConnectCall = null;
        cancelConnectTimeout();
        stopScanInternal();
        writeQueue.clear();
        writeInProgress.set(false);
        txCredits = 0;
        if (writePaceRunnable != null) {
            mainHandler.removeCallbacks(writePaceRunnable);
            writePaceRunnable = null;
        }
        pendingWriteCall = null;
        writeCharacteristic = null;
        notifyRxCharacteristic = null;
        notifyCxCharacteristic = null;
        notifySetup = NotifySetup.NONE;
        pendingConnectAddress = null;
        pendingConnectDevice = null;
        connectAttempt = 0;
        serviceDiscoveryStarted = false;
        if (mtuFallbackRunnable != null) {
            mainHandler.removeCallbacks(mtuFallbackRunnable);
            mtuFallbackRunnable = null;
        }
        connectedAddress = null;

        // The handle is closed only after all state is cleared, so callbacks from this link find
        // nothing pending.
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                // ignore
            }
            gatt = null;
        }
        if (writeCall != null) {
            writeCall.reject("The label printer disconnected before the print finished.", "DISCONNECTED");
        }
        if (connectCall != null) {
            connectCall.reject("Connect was cancelled before it finished.", "CONNECT_CANCELLED");
        }
    }

    // Releases the link, scanner and timers when the plugin is destroyed.
    @Override
    protected void handleOnDestroy() {
        disconnectInternal();
    }
}
