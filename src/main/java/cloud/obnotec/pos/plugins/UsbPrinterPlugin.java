/*
 * Exposes USB printing to a Capacitor web app on Android: it lists and describes attached USB
 * devices, gets user permission for them, and writes print data either over a connection kept open
 * per device id or over a connection opened for a single job. Attach and detach broadcasts become
 * JS events. A label-printer search polls the device list on the main looper and falls back to a
 * recent attach kept in static and instance fields. Permission requests keep their PluginCall
 * alive and settle it from a shared broadcast receiver or a 15 s timeout. Raster jobs run one at a
 * time on a single print thread and try host bulk transfer, then accessory mode, then a helper
 * object.
 */
package cloud.obnotec.pos.plugins;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "UsbPrinter")
public class UsbPrinterPlugin extends Plugin {

    private static final String TAG = "UsbPrinter";
    /**
     * Custom action for the PendingIntent passed to UsbManager.requestPermission. Device and
     * accessory requests both use it, and permissionReceiver tells the two apart by which extra
     * the result carries.
     */
    private static final String ACTION_USB_PERMISSION = "cloud.obnotec.pos.USB_PERMISSION";

    /**
     * Set in load and stays null where the USB service is missing. Several methods check for that
     * and reject with USB_MANAGER_UNAVAILABLE or find nothing.
     */
    private UsbManager usbManager;
    /**
     * These four maps are keyed by UsbDevice id. openUsbDevice fills them together and
     * closeConnection empties them together, so an id present in one is present in all.
     * writeToUsbDevice, sendPlainText and getUsbDeviceStatus read from them and report
     * NOT_CONNECTED when an entry is absent.
     */
    private final Map<Integer, UsbDeviceConnection> connections = new HashMap<>();
    private final Map<Integer, UsbInterface> interfaces = new HashMap<>();
    private final Map<Integer, UsbEndpoint> endpoints = new HashMap<>();
    private final Map<Integer, UsbDevice> devices = new HashMap<>();

    /**
     * Both are registered in load and unregistered in handleOnDestroy. The first answers
     * permission results, the second attach and detach events.
     */
    private BroadcastReceiver permissionReceiver;
    private BroadcastReceiver usbAttachReceiver;
    /**
     * The device permission call waiting on the broadcast or the timeout. Only one is held at a
     * time, and requestPermissionForDevice rejects the old one with SUPERSEDED before replacing
     * it.
     */
    private PluginCall pendingPermissionCall;
    /**
     * The accessory permission call waiting on permissionReceiver. Unlike the device call it has
     * no timeout, so it stays pending until a broadcast with an accessory extra arrives.
     */
    private PluginCall pendingAccessoryPermissionCall;
    /**
     * Non-null while requestLabelUsbAccess is polling. pollLabelUsbAccess returns at once when it
     * finds this null, which is how cancelLabelAccessPoll ends a running chain.
     */
    private PluginCall pendingLabelAccessCall;
    /**
     * The permission timeout, the label polls and the attach-triggered restarts are all posted
     * here, so those fields are touched from the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so clearPermissionTimeout can remove the pending timeout once the broadcast settles the
     * call.
     */
    private Runnable permissionTimeoutRunnable;
    /**
     * The next scheduled poll. It is kept so it can be removed when a printer is found, when an
     * attach restarts the search, or when a new request takes over.
     */
    private Runnable labelAccessPollRunnable;
    /**
     * Counts failed polls since the current search began. It is reset to 0 on a new request and on
     * a label attach.
     */
    private int labelAccessPollAttempt;

    /**
     * With 500 ms between polls and at most 50 polls, the search spans about 24.5 s. The first
     * poll runs at once, and 49 delays follow before the 50th failure rejects with NOT_FOUND.
     */
    private static final int LABEL_USB_POLL_MS = 500;
    private static final int LABEL_USB_POLL_MAX = 50; /* ~25 s */

    /**
     * Pause after a raster job is written and before its call resolves. It runs on the print
     * thread, so the next queued job also waits for it.
     */
    private static final int RASTER_SETTLE_MS = 120;

    /** Session cache when MAIN attach runs before this plugin loads. */
    private static UsbDevice sAttachedLabelDevice;
    /**
     * Time of the last note, compared against a 120 s window in syncAttachedLabelCache, load and
     * findFirstLabelPrinter.
     */
    private static long sAttachedLabelAtMs;

    /**
     * Static so it can be called before any plugin instance exists. It only records the device and
     * the time, and a later load or syncAttachedLabelCache picks them up. A null device is
     * ignored, so the cache keeps its last value.
     */
    public static void noteUsbAttachFromActivity(UsbDevice device) {
        if (device == null) return;
        sAttachedLabelDevice = device;
        sAttachedLabelAtMs = System.currentTimeMillis();
    }

    /**
     * Instance copy of the recent label attach, set by handleUsbDeviceAttached or copied from the
     * static cache. findFirstLabelPrinter uses it when the device list shows no matching printer.
     */
    private UsbDevice lastAttachedLabelDevice;
    private long lastAttachedLabelAtMs;

    /**
     * Copies the static attach into the instance fields only while it is under 120 s old. A stale
     * static entry leaves the instance fields as they were rather than clearing them.
     */
    private void syncAttachedLabelCache() {
        if (sAttachedLabelDevice == null) return;
        if (System.currentTimeMillis() - sAttachedLabelAtMs < 120_000L) {
            lastAttachedLabelDevice = sAttachedLabelDevice;
            lastAttachedLabelAtMs = sAttachedLabelAtMs;
        }
    }

    /** Only one native job may use the USB bulk endpoint per printer. */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor(
        r -> {
            Thread t = new Thread(r, "UsbPrinter-print");
            t.setDaemon(true);
            return t;
        }
    );
    /**
     * Set when a raster job starts and cleared in its finally block. enqueueRasterPrint reads it
     * only to decide whether to log that a job is already running.
     */
    private final AtomicBoolean printJobActive = new AtomicBoolean(false);

    @Override
    public void load() {
        // load runs once when Capacitor creates the plugin, and every later method relies on the
        // usbManager set here.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        // Picks up an attach recorded before the plugin existed, then replays it below so the web
        // layer gets the attach events it missed. Example: an attach noted 30 s ago is inside the
        // 120 s window and is replayed; one noted 3 minutes ago is not.
        syncAttachedLabelCache();
        if (sAttachedLabelDevice != null
            && System.currentTimeMillis() - sAttachedLabelAtMs < 120_000L) {
            handleUsbDeviceAttached(sAttachedLabelDevice);
        }

        // One receiver serves both permission kinds. A result with a device extra settles
        // pendingPermissionCall and cancels its timeout; one with an accessory extra settles
        // pendingAccessoryPermissionCall. Each call is cleared after it settles, so a later
        // broadcast finds nothing to resolve, and a broadcast with no matching pending call is
        // ignored.
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                        if (pendingPermissionCall != null && device != null) {
                            clearPermissionTimeout();
                            if (granted) {
                                JSObject result = deviceToJson(device);
                                result.put("granted", true);
                                pendingPermissionCall.resolve(result);
                            } else {
                                pendingPermissionCall.reject("User denied USB permission", "PERMISSION_DENIED");
                            }
                            pendingPermissionCall = null;
                        }

                        if (pendingAccessoryPermissionCall != null && accessory != null) {
                            if (granted) {
                                JSObject result = new JSObject();
                                result.put("granted", true);
                                result.put("model", accessory.getModel());
                                result.put("manufacturer", accessory.getManufacturer());
                                pendingAccessoryPermissionCall.resolve(result);
                            } else {
                                pendingAccessoryPermissionCall.reject("User denied USB accessory permission", "PERMISSION_DENIED");
                            }
                            pendingAccessoryPermissionCall = null;
                        }
                    }
                }
            }
        };
        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        // Android 13 and later need an export flag on runtime receivers. This one is not exported,
        // because the permission broadcast comes from this package's own PendingIntent, which
        // setPackage scopes to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(permissionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(permissionReceiver, permissionFilter);
        }

        // Attach events go through handleUsbDeviceAttached, the same path used when an attach is
        // replayed. On detach it first drops any open connection for that id, so later writes
        // report NOT_CONNECTED. It then emits usbPrinterDetached for every device, plus
        // usbLabelPrinterDetached when the device passes the label test.
        usbAttachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        handleUsbDeviceAttached(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        closeConnection(device.getDeviceId());
                        JSObject payload = new JSObject();
                        payload.put("deviceId", device.getDeviceId());
                        payload.put("vendorId", device.getVendorId());
                        payload.put("productId", device.getProductId());
                        notifyListeners("usbPrinterDetached", payload);
                        // The detached device is tested with the same rule as on attach, so label
                        // listeners hear about the detach of devices they heard attach.
                        if (device.getVendorId() == 0x0483 || isLabelPrinterCandidate(device)) {
                            notifyListeners("usbLabelPrinterDetached", payload);
                        }
                    }
                }
            }
        };
        IntentFilter attachFilter = new IntentFilter();
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Exported, unlike the permission receiver, because the system sends the attach and detach
        // broadcasts, not this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbAttachReceiver, attachFilter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(usbAttachReceiver, attachFilter);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Releases and closes every open connection before the receivers are removed.
        closeAllConnections();
        connections.clear();
        interfaces.clear();
        endpoints.clear();
        devices.clear();
        // Removes any scheduled label poll so none runs after destroy. The pending label call is
        // dropped without being settled.
        cancelLabelAccessPoll();
        try {
            // Each unregister has its own try, so an exception from one does not skip the other.
            getContext().unregisterReceiver(permissionReceiver);
        } catch (Exception ignored) {
        }
        try {
            if (usbAttachReceiver != null) {
                getContext().unregisterReceiver(usbAttachReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Extra path from MAIN: same handling as usbPrinterAttached + label pre-grant.
     */
    public void handleUsbDeviceAttached(UsbDevice device) {
        if (device == null) return;
        // Refreshes the static cache too, so a plugin instance loaded within the next 120 s
        // replays this attach.
        noteUsbAttachFromActivity(device);
        Log.d(TAG, "USB device attached vid=0x"
            + Integer.toHexString(device.getVendorId())
            + " pid=0x" + Integer.toHexString(device.getProductId())
            + " label=" + isLabelPrinterCandidate(device));

        // The general attach event goes out for every device. A failure building or sending it is
        // only logged, so the label handling below still runs.
        try {
            notifyListeners("usbPrinterAttached", deviceToJson(device));
        } catch (Exception e) {
            Log.w(TAG, "usbPrinterAttached notify failed", e);
        }

        // Devices that are not label printers stop here, leaving the label cache and any running
        // label poll untouched.
        boolean isLabel = device.getVendorId() == 0x0483 || isLabelPrinterCandidate(device);
        if (!isLabel) {
            return;
        }
        // Remembered so a poll that cannot yet see the device in getDeviceList can still return it
        // through findFirstLabelPrinter's fallback.
        lastAttachedLabelDevice = device;
        lastAttachedLabelAtMs = System.currentTimeMillis();

        try {
            notifyListeners("usbLabelPrinterAttached", deviceToJson(device));
        } catch (Exception e) {
            Log.w(TAG, "usbLabelPrinterAttached notify failed", e);
        }

        // Restart the poll right away when JS is already waiting for a label printer.
        if (pendingLabelAccessCall != null) {
            // Resetting the count gives the waiting request a fresh 50-poll budget from this
            // attach. The old delayed poll is removed so two chains do not run at once.
            labelAccessPollAttempt = 0;
            if (labelAccessPollRunnable != null) {
                mainHandler.removeCallbacks(labelAccessPollRunnable);
                labelAccessPollRunnable = null;
            }
            // Posted, so the restarted poll runs on the main looper like the rest of the chain.
            mainHandler.post(this::pollLabelUsbAccess);
        }
    }

    /**
     * Starts the label-printer search and keeps the call alive. It settles later from
     * pollLabelUsbAccess with the device JSON, a permission result, or NOT_FOUND. A second request
     * made while one is polling replaces it, and the earlier call is left unsettled.
     */
    @PluginMethod
    public void requestLabelUsbAccess(PluginCall call) {
        if (usbManager == null) {
            call.reject("USB manager is not available on this device", "USB_MANAGER_UNAVAILABLE");
            return;
        }
        call.setKeepAlive(true);
        // Stops any earlier poll chain before taking over pendingLabelAccessCall, on the main
        // looper where the attach receiver and the delayed polls also run.
        mainHandler.post(() -> {
            cancelLabelAccessPoll();
            pendingLabelAccessCall = call;
            labelAccessPollAttempt = 0;
            pollLabelUsbAccess();
        });
    }

    /**
     * Stops the current search and drops its call without settling it.
     */
    private void cancelLabelAccessPoll() {
        if (labelAccessPollRunnable != null) {
            mainHandler.removeCallbacks(labelAccessPollRunnable);
            labelAccessPollRunnable = null;
        }
        pendingLabelAccessCall = null;
        labelAccessPollAttempt = 0;
    }

    /**
     * Each poll reads the current device list. On a match it ends the search and either resolves
     * at once, when permission is already held, or hands the call to requestPermissionForDevice to
     * wait for the permission result. Otherwise it schedules itself again until LABEL_USB_POLL_MAX
     * polls have failed.
     */
    private void pollLabelUsbAccess() {
        if (pendingLabelAccessCall == null || usbManager == null) {
            return;
        }
        // Refreshed on every poll, so an attach recorded from the activity during the search is
        // seen here.
        syncAttachedLabelCache();
        // Captured before the field is cleared, because the call is settled after
        // pendingLabelAccessCall is set to null.
        PluginCall call = pendingLabelAccessCall;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d(TAG, "requestLabelUsbAccess poll "
            + labelAccessPollAttempt + ": " + deviceList.size() + " USB device(s)");
        UsbDevice target = findFirstLabelPrinter(deviceList);

        if (target != null) {
            // Clearing the pending call first means an attach arriving now does not restart
            // polling for a call that is already being settled.
            pendingLabelAccessCall = null;
            if (labelAccessPollRunnable != null) {
                mainHandler.removeCallbacks(labelAccessPollRunnable);
                labelAccessPollRunnable = null;
            }
            if (usbManager.hasPermission(target)) {
                JSObject ok = deviceToJson(target);
                ok.put("granted", true);
                // deviceCount is the size of the list read in this poll. It can be 0 when the
                // match came from the attach cache.
                ok.put("deviceCount", deviceList.size());
                call.resolve(ok);
            } else {
                requestPermissionForDevice(call, target);
            }
            return;
        }

        // Example: after the 50th failure, labelAccessPollAttempt is 50, the check below fails,
        // and the call is rejected.
        labelAccessPollAttempt++;
        if (labelAccessPollAttempt < LABEL_USB_POLL_MAX) {
            labelAccessPollRunnable = this::pollLabelUsbAccess;
            mainHandler.postDelayed(labelAccessPollRunnable, LABEL_USB_POLL_MS);
            return;
        }

        pendingLabelAccessCall = null;
        labelAccessPollRunnable = null;

        // Lists every device seen as hex vendor and product ids, for example a vendor id of 4660
        // appears as vid=0x1234, so the rejection message shows what was on the bus.
        StringBuilder seen = new StringBuilder();
        for (UsbDevice d : deviceList.values()) {
            if (seen.length() > 0) seen.append(", ");
            seen.append("vid=0x").append(Integer.toHexString(d.getVendorId()));
            seen.append(" pid=0x").append(Integer.toHexString(d.getProductId()));
        }
        // An empty bus and a non-empty bus with no match get different messages, both with the
        // code NOT_FOUND.
        call.reject(
            deviceList.isEmpty()
                ? "No USB devices on the bus after 25 seconds. "
                    + "Unplug, wait 5 seconds, plug back in while this screen is open, "
                    + "then tap Connect USB."
                : "Saw " + deviceList.size() + " device(s) [" + seen + "] but none matched DeTong (0x0483).",
            "NOT_FOUND"
        );
    }

    /**
     * Takes ownership of the call as pendingPermissionCall. From then on it settles through
     * permissionReceiver or the 15 s timeout, whichever comes first. The broadcast cancels the
     * timeout, and the timeout clears the pending field so a later broadcast is ignored.
     */
    private void requestPermissionForDevice(PluginCall call, UsbDevice target) {
        // A previous request that is still waiting is rejected with SUPERSEDED and its timeout
        // removed. An exception from that reject is ignored, so the new request still proceeds.
        if (pendingPermissionCall != null) {
            try {
                pendingPermissionCall.reject("New USB permission request started", "SUPERSEDED");
            } catch (Exception ignored) {
            }
            clearPermissionTimeout();
        }
        pendingPermissionCall = call;
        // Kept alive because the result arrives after this method returns.
        call.setKeepAlive(true);

        // Gives each device its own PendingIntent request code. Ids above 0xFFFF wrap: 70000 &
        // 0xFFFF = 4464. The intent is mutable so that the system can add the device and grant
        // extras, and names this package, as Android 14 requires of a mutable one.
        int requestCode = target.getDeviceId() & 0xFFFF;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
            getContext(),
            requestCode,
            new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        // Acts after 15 s only if this call is still the pending one; a newer request or a
        // settling broadcast makes the check fail. It re-reads the device by id and resolves if
        // permission is held by then, otherwise it rejects with TIMEOUT.
        permissionTimeoutRunnable = () -> {
            if (pendingPermissionCall != call) return;
            UsbDevice refreshed = findDeviceById(target.getDeviceId());
            if (refreshed != null && usbManager.hasPermission(refreshed)) {
                JSObject result = deviceToJson(refreshed);
                result.put("granted", true);
                pendingPermissionCall.resolve(result);
            } else {
                pendingPermissionCall.reject(
                    "USB permission timed out. Unplug the printer, plug it back in, "
                        + "allow access when prompted, then tap Connect USB again.",
                    "TIMEOUT"
                );
            }
            pendingPermissionCall = null;
            permissionTimeoutRunnable = null;
        };
        // Posted before requestPermission, so the receiver's clearPermissionTimeout always has
        // this runnable to remove.
        mainHandler.postDelayed(permissionTimeoutRunnable, 15_000);

        usbManager.requestPermission(target, permissionIntent);
    }

    /**
     * Resolves with one deviceToJson object per attached device. A device whose JSON cannot be
     * built is logged and left out instead of failing the list. An empty bus gives an empty
     * devices array.
     */
    @PluginMethod
    public void getUsbDevices(PluginCall call) {
        if (usbManager == null) {
            call.reject("USB manager is not available on this device", "USB_MANAGER_UNAVAILABLE");
            return;
        }

        JSArray devicesArray = new JSArray();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d(TAG, "getUsbDevices: " + deviceList.size() + " device(s)");

        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();
            try {
                devicesArray.put(deviceToJson(device));
            } catch (Exception e) {
                Log.e(TAG, "Error building device JSON", e);
            }
        }

        JSObject ret = new JSObject();
        ret.put("devices", devicesArray);
        call.resolve(ret);
    }

    /**
     * Reports host-mode devices and accessory-mode accessories with their permission state, and
     * derives connectionMode and a hint. Accessory mode wins when both are present. A host device
     * counts as a printer when its vendor id is 0x0519 or its device-level class is printer;
     * interfaces are not checked here.
     */
    @PluginMethod
    public void getUsbConnectionStatus(PluginCall call) {
        if (usbManager == null) {
            call.reject("USB manager is not available", "USB_MANAGER_UNAVAILABLE");
            return;
        }

        JSArray hostDevices = new JSArray();
        boolean hasStarHostPrinter = false;
        for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
            UsbDevice device = entry.getValue();
            if (device.getVendorId() == 0x0519 || device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
                hasStarHostPrinter = true;
            }
            JSONObject dev = new JSONObject();
            try {
                dev.put("deviceId", device.getDeviceId());
                dev.put("vendorId", device.getVendorId());
                dev.put("productId", device.getProductId());
                // Product name is read in its own try, so a getter that throws gives JSON null for
                // that field while the other fields stay.
                try {
                    dev.put("productName", device.getProductName());
                } catch (Exception e) {
                    dev.put("productName", JSONObject.NULL);
                }
                dev.put("hasPermission", usbManager.hasPermission(device));
                dev.put("mode", "host");
                hostDevices.put(dev);
            } catch (JSONException e) {
                Log.e(TAG, "Error building host device JSON", e);
            }
        }

        JSArray accessories = new JSArray();
        boolean hasStarAccessory = false;
        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        // getAccessoryList can return null, which leaves the accessory array empty.
        if (accessoryList != null) {
            for (UsbAccessory accessory : accessoryList) {
                String manufacturer = accessory.getManufacturer();
                // The first manufacturer token is matched without regard to case, through
                // toUpperCase; the second is matched only as written.
                if (manufacturer != null && (manufacturer.toUpperCase().contains("STAR")
                        || manufacturer.contains("Micronics"))) {
                    hasStarAccessory = true;
                }
                JSONObject acc = new JSONObject();
                try {
                    acc.put("manufacturer", accessory.getManufacturer());
                    acc.put("model", accessory.getModel());
                    acc.put("version", accessory.getVersion());
                    acc.put("hasPermission", usbManager.hasPermission(accessory));
                    acc.put("mode", "accessory");
                    accessories.put(acc);
                } catch (JSONException e) {
                    Log.e(TAG, "Error building accessory JSON", e);
                }
            }
        }

        // Example: a matching accessory plus a vendor 0x0519 host device gives accessory; a
        // printer-class host device alone gives host; neither gives none.
        String connectionMode = "none";
        String hint;
        if (hasStarAccessory) {
            connectionMode = "accessory";
            hint = "Printer connected via USB-A (AOA). Charge + print supported (TSP100IV).";
        } else if (hasStarHostPrinter) {
            connectionMode = "host";
            hint = "Printer connected via USB-B (OTG). Printing works; tablet does not charge from printer.";
        } else {
            hint = "No Star printer detected for printing. TSP100III: use USB-B port for Android print data. "
                + "The USB-A charge port does not support Android printing (iPad only). "
                + "Use a powered USB-C OTG hub to charge + print, or upgrade to TSP143IVUE for iPad-style AOA.";
        }

        JSObject ret = new JSObject();
        ret.put("connectionMode", connectionMode);
        ret.put("hint", hint);
        ret.put("hostDevices", hostDevices);
        ret.put("accessories", accessories);
        ret.put("hasStarHostPrinter", hasStarHostPrinter);
        ret.put("hasStarAccessory", hasStarAccessory);
        call.resolve(ret);
    }

    /**
     * Settles at once when no matching accessory is attached or permission is already held;
     * otherwise it stores the call for permissionReceiver. The immediate result carries only
     * granted and model, while the receiver's result also carries manufacturer. A null usbManager
     * makes the accessory lookup return null, so the call rejects with ACCESSORY_NOT_FOUND before
     * hasPermission is reached.
     */
    @PluginMethod
    public void requestUsbAccessoryPermission(PluginCall call) {
        UsbAccessory accessory = findStarAccessory();
        if (accessory == null) {
            call.reject("No Star USB accessory connected", "ACCESSORY_NOT_FOUND");
            return;
        }
        if (usbManager.hasPermission(accessory)) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            ret.put("model", accessory.getModel());
            call.resolve(ret);
            return;
        }
        pendingAccessoryPermissionCall = call;
        // Uses the fixed request code 1, with no FLAG_UPDATE_CURRENT. Mutable, like the device
        // request, so the broadcast carries the accessory and grant extras.
        PendingIntent pi = PendingIntent.getBroadcast(
            getContext(), 1,
            new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()),
            PendingIntent.FLAG_MUTABLE
        );
        usbManager.requestPermission(accessory, pi);
    }

    /**
     * -1 doubles as the missing value, so an explicit deviceId of -1 is rejected as missing. If
     * permission is already held, it resolves at once with granted and deviceId. Otherwise
     * requestPermissionForDevice settles it later with the full device JSON.
     */
    @PluginMethod
    public void requestUsbPermission(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        UsbDevice target = findDeviceById(deviceId);
        if (target == null) {
            call.reject("USB device not found: " + deviceId, "DEVICE_NOT_FOUND");
            return;
        }

        if (usbManager.hasPermission(target)) {
            JSObject result = new JSObject();
            result.put("granted", true);
            result.put("deviceId", target.getDeviceId());
            call.resolve(result);
            return;
        }

        requestPermissionForDevice(call, target);
    }

    /**
     * Builds the JSON shape shared by attach events, listings and permission results. Each string
     * getter sits in its own try, so one that throws becomes JSON null instead of failing the
     * object. hasPermission, hasPrinterInterface and isLabelPrinter are computed fresh on each
     * call.
     */
    private JSObject deviceToJson(UsbDevice device) {
        JSObject obj = new JSObject();
        obj.put("deviceId", device.getDeviceId());
        obj.put("deviceName", device.getDeviceName());
        obj.put("vendorId", device.getVendorId());
        obj.put("productId", device.getProductId());
        try {
            obj.put("productName", device.getProductName());
        } catch (Exception e) {
            obj.put("productName", JSONObject.NULL);
        }
        try {
            obj.put("manufacturerName", device.getManufacturerName());
        } catch (Exception e) {
            obj.put("manufacturerName", JSONObject.NULL);
        }
        try {
            obj.put("serialNumber", device.getSerialNumber());
        } catch (Exception e) {
            obj.put("serialNumber", JSONObject.NULL);
        }
        obj.put("deviceClass", device.getDeviceClass());
        obj.put("hasPermission", usbManager.hasPermission(device));
        obj.put("hasPrinterInterface", deviceHasPrinterInterface(device));
        obj.put("isLabelPrinter", isLabelPrinterCandidate(device));
        return obj;
    }

    /**
     * Checks three sources in order: any device with vendor id 0x0483, then any device that passes
     * isLabelPrinterCandidate, then the attach cache. Within a pass, order follows the HashMap's
     * iteration, so when two devices match, which one is returned is not fixed.
     */
    private UsbDevice findFirstLabelPrinter(HashMap<String, UsbDevice> deviceList) {
        if (deviceList != null && !deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                if (device.getVendorId() == 0x0483) {
                    return device;
                }
            }
            for (UsbDevice device : deviceList.values()) {
                if (isLabelPrinterCandidate(device)) {
                    return device;
                }
            }
        }
        // Fall back to a recent attach event when the device list does not show the printer yet.
        UsbDevice cached = lastAttachedLabelDevice;
        boolean cacheFresh = cached != null
            && (System.currentTimeMillis() - lastAttachedLabelAtMs) < 120_000L;
        if (cacheFresh && (cached.getVendorId() == 0x0483 || isLabelPrinterCandidate(cached))) {
            if (deviceList != null && !deviceList.isEmpty()) {
                for (UsbDevice d : deviceList.values()) {
                    if (d.getDeviceId() == cached.getDeviceId()) {
                        return d;
                    }
                }
                return cached;
            }
            Log.d(TAG, "Using cached USB attach vid=0x"
                + Integer.toHexString(cached.getVendorId()));
            return cached;
        }
        return null;
    }

    /**
     * Does nothing when no timeout is pending.
     */
    private void clearPermissionTimeout() {
        if (permissionTimeoutRunnable != null) {
            mainHandler.removeCallbacks(permissionTimeoutRunnable);
            permissionTimeoutRunnable = null;
        }
    }

    /**
     * Pairs an endpoint with the interface it belongs to, because claimInterface needs the
     * interface and bulkTransfer needs the endpoint.
     */
    private static class BulkOutMatch {
        UsbInterface iface;
        UsbEndpoint endpoint;
    }

    /**
     * Prefer a bulk OUT endpoint on a printer-class interface (class 7); otherwise the first bulk OUT found.
     */
    private BulkOutMatch findBulkOutEndpoint(UsbDevice device) {
        // Every interface and endpoint is scanned. Each later printer-class match overwrites the
        // earlier one, so the last printer-class bulk OUT wins, while the fallback keeps the first
        // non-printer match. Example: interface 0 of another class and interface 1 of class 7,
        // both with bulk OUT, gives interface 1. Returns null when there is no bulk OUT endpoint.
        BulkOutMatch printerMatch = null;
        BulkOutMatch fallbackMatch = null;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    BulkOutMatch match = new BulkOutMatch();
                    match.iface = iface;
                    match.endpoint = ep;
                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        printerMatch = match;
                    } else if (fallbackMatch == null) {
                        fallbackMatch = match;
                    }
                }
            }
        }
        return printerMatch != null ? printerMatch : fallbackMatch;
    }

    /**
     * Opens, writes and closes the device in one call through sendRawBytesToDevice and never
     * touches the connection maps, so it does not need openUsbDevice first. It blocks the calling
     * thread until the write ends. Invalid base64 makes Base64.decode throw, which is rejected as
     * PRINT_ERROR along with transfer failures.
     */
    @PluginMethod
    public void writeEscPosOneShot(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        String base64Data = call.getString("data");
        if (base64Data == null) {
            call.reject("data (base64) is required", "MISSING_DATA");
            return;
        }

        // findDeviceById returns null when usbManager is null, so this check also covers a missing
        // USB service before hasPermission is called.
        UsbDevice device = findDeviceById(deviceId);
        if (device == null) {
            call.reject("USB device not found: " + deviceId, "DEVICE_NOT_FOUND");
            return;
        }
        if (!usbManager.hasPermission(device)) {
            call.reject("No USB permission for device: " + deviceId, "PERMISSION_DENIED");
            return;
        }

        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            Log.d(TAG, "writeEscPosOneShot: " + bytes.length + " bytes to device " + deviceId);
            int written = sendRawBytesToDevice(device, bytes);
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("bytesWritten", written);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "writeEscPosOneShot error", e);
            call.reject(e.getMessage(), "PRINT_ERROR");
        }
    }

    /**
     * Any existing connection for the id is closed first, so reopening replaces it instead of
     * leaving it open. On success the connection, interface, endpoint and device are stored under
     * the id for later writes, and endpointMaxPacketSize is returned.
     */
    @PluginMethod
    public void openUsbDevice(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        closeConnection(deviceId);

        UsbDevice device = findDeviceById(deviceId);
        if (device == null) {
            call.reject("USB device not found: " + deviceId, "DEVICE_NOT_FOUND");
            return;
        }

        if (!usbManager.hasPermission(device)) {
            call.reject("No permission for USB device: " + deviceId, "PERMISSION_DENIED");
            return;
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            call.reject("Failed to open USB device", "OPEN_FAILED");
            return;
        }

        BulkOutMatch match = findBulkOutEndpoint(device);
        UsbInterface usbInterface = match != null ? match.iface : null;
        UsbEndpoint endpoint = match != null ? match.endpoint : null;

        if (usbInterface == null || endpoint == null) {
            // Each failure after openDevice closes the connection before rejecting, so no
            // unclaimed handle stays open.
            connection.close();
            call.reject("No suitable bulk OUT endpoint found on USB device", "NO_BULK_ENDPOINT");
            return;
        }

        // The forced claim, which disconnects a kernel driver bound to the interface, is tried
        // first. An unforced claim is the second attempt.
        boolean claimed = connection.claimInterface(usbInterface, true);
        if (!claimed) {
            claimed = connection.claimInterface(usbInterface, false);
        }

        if (!claimed) {
            connection.close();
            call.reject("Failed to claim USB interface", "CLAIM_FAILED");
            return;
        }

        // All four maps are written together, keeping them in step for the methods that read them.
        connections.put(deviceId, connection);
        interfaces.put(deviceId, usbInterface);
        endpoints.put(deviceId, endpoint);
        devices.put(deviceId, device);

        JSObject result = new JSObject();
        result.put("success", true);
        result.put("deviceId", device.getDeviceId());
        result.put("endpointMaxPacketSize", endpoint.getMaxPacketSize());
        call.resolve(result);
    }

    /**
     * Writes to the connection opened by openUsbDevice, so it rejects NOT_CONNECTED until that has
     * succeeded. Data goes out in chunks of up to transferChunk bytes with a 5 s timeout each. A
     * negative result on any chunk rejects the call, and bytes already sent stay sent.
     */
    @PluginMethod
    public void writeToUsbDevice(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        UsbDeviceConnection connection = connections.get(deviceId);
        UsbEndpoint endpoint = endpoints.get(deviceId);
        UsbInterface usbInterface = interfaces.get(deviceId);

        if (connection == null || endpoint == null || usbInterface == null) {
            call.reject("No USB printer connected for deviceId: " + deviceId, "NOT_CONNECTED");
            return;
        }

        String base64Data = call.getString("data");
        if (base64Data == null) {
            call.reject("data (base64) is required", "MISSING_DATA");
            return;
        }

        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

            Log.d(TAG, "writeToUsbDevice: sending " + bytes.length + " bytes to device " + deviceId);

            // maxPacket is raised to at least 64, so a reported size of 0 still gives a usable
            // chunk size. Example: 512 gives min(16384, 8192) = 8192-byte chunks, 64 gives 1024,
            // and 2048 gives 32768 capped to 16384.
            int maxPacket = endpoint.getMaxPacketSize();
            maxPacket = Math.max(maxPacket, 64);
            int transferChunk = Math.min(16384, maxPacket * 16);

            Log.d(TAG, "Endpoint max packet size: " + maxPacket);

            int offset = 0;
            while (offset < bytes.length) {
                int len = Math.min(transferChunk, bytes.length - offset);
                byte[] chunk = new byte[len];
                // Each chunk is copied out because this bulkTransfer overload reads from the start
                // of its buffer.
                System.arraycopy(bytes, offset, chunk, 0, len);

                int n = connection.bulkTransfer(endpoint, chunk, chunk.length, 5000);
                Log.d(TAG, "bulkTransfer chunk " + offset + "-" + (offset + len) + " result=" + n);
                if (n < 0) {
                    call.reject("USB bulk transfer failed with code: " + n, "BULK_TRANSFER_FAILED");
                    return;
                }
                // Advancing by the count actually written means a short transfer resends the rest
                // from the new offset on the next pass, so bytesWritten is what the device
                // accepted.
                offset += n;
            }

            // When the length is a whole multiple of the packet size, the transfer ends on a full
            // packet, and a zero-length packet marks the end. Example: 1024 bytes with 512-byte
            // packets sends the extra empty transfer; 1000 bytes does not. Empty data skips both
            // the loop and this step and resolves with bytesWritten 0. The ZLP result is only
            // logged.
            if (bytes.length > 0 && bytes.length % maxPacket == 0) {
                Log.d(TAG, "Sending ZLP to signal end of transfer");
                int zlpResult = connection.bulkTransfer(endpoint, new byte[0], 0, 1000);
                Log.d(TAG, "ZLP result: " + zlpResult);
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("bytesWritten", offset);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Print error", e);
            call.reject(e.getMessage(), "PRINT_ERROR");
        }
    }

    /**
     * Sends a fixed byte sequence to the open connection in one bulk transfer. A failed transfer
     * still resolves, with success false and bytesWritten 0, instead of rejecting.
     */
    @PluginMethod
    public void sendPlainText(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        UsbDeviceConnection connection = connections.get(deviceId);
        UsbEndpoint endpoint = endpoints.get(deviceId);
        UsbInterface usbInterface = interfaces.get(deviceId);

        if (connection == null || endpoint == null || usbInterface == null) {
            call.reject("No USB printer connected for deviceId: " + deviceId, "NOT_CONNECTED");
            return;
        }

        try {
            byte[] escPosBytes = new byte[] {
                0x1B, 0x40,
                0x1B, 0x74, 0x00,
                0x48, 0x45, 0x4C, 0x4C, 0x4F, 0x20, 0x57, 0x4F, 0x52, 0x4C, 0x44, 0x0A,
                0x54, 0x45, 0x53, 0x54, 0x20, 0x50, 0x52, 0x49, 0x4E, 0x54, 0x0A,
                0x0A, 0x0A, 0x0A,
                0x1B, 0x64, 0x03,
                0x1D, 0x56, 0x01
            };

            int n = connection.bulkTransfer(endpoint, escPosBytes, escPosBytes.length, 5000);
            Log.d(TAG, "Format 1 (ESC/POS) result: " + n);

            // Same end-of-transfer rule as writeToUsbDevice, but using the endpoint's reported
            // packet size rather than the raised one.
            if (escPosBytes.length % endpoint.getMaxPacketSize() == 0) {
                connection.bulkTransfer(endpoint, new byte[0], 0, 1000);
            }

            JSObject result = new JSObject();
            result.put("success", n >= 0);
            result.put("bytesWritten", n < 0 ? 0 : n);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "sendPlainText error", e);
            call.reject(e.getMessage(), "PRINT_ERROR");
        }
    }

    /**
     * Resolves with success whether or not the id had an open connection, because closeConnection
     * changes nothing for unknown ids.
     */
    @PluginMethod
    public void closeUsbDevice(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        closeConnection(deviceId);

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Reports only whether the id has an entry in connections. A detach broadcast removes that
     * entry, but nothing here probes the device.
     */
    @PluginMethod
    public void isUsbDeviceConnected(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        JSObject result = new JSObject();
        result.put("connected", connections.containsKey(deviceId));
        call.resolve(result);
    }

    /**
     * Entries leave all four maps before any USB call, so the maps stay consistent even if release
     * or close throws. Each of those calls is caught and logged, so close still runs after a
     * failed release.
     */
    private void closeConnection(int deviceId) {
        UsbDeviceConnection connection = connections.remove(deviceId);
        UsbInterface usbInterface = interfaces.remove(deviceId);
        endpoints.remove(deviceId);
        devices.remove(deviceId);

        if (connection != null) {
            if (usbInterface != null) {
                try {
                    connection.releaseInterface(usbInterface);
                } catch (Exception e) {
                    Log.w(TAG, "Error releasing interface", e);
                }
            }
            try {
                connection.close();
            } catch (Exception e) {
                Log.w(TAG, "Error closing connection", e);
            }
        }
    }

    private void closeAllConnections() {
        // Iterates over a copy of the keys, because closeConnection removes entries from
        // connections during the loop.
        for (Integer id : new ArrayList<>(connections.keySet())) {
            closeConnection(id);
        }
    }

    /**
     * Opens the device, writes the bytes in chunks with retries, then releases and closes it.
     */
    private int sendRawBytesToDevice(UsbDevice device, byte[] bytes) throws Exception {
        // Owns its connection from open to close, apart from the maps. The finally block below
        // releases and closes it on both success and exception.
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            throw new Exception("Failed to open USB device");
        }

        BulkOutMatch match = findBulkOutEndpoint(device);
        UsbInterface iface = match != null ? match.iface : null;
        UsbEndpoint ep = match != null ? match.endpoint : null;
        if (iface == null || ep == null) {
            conn.close();
            throw new Exception("No bulk OUT endpoint found");
        }

        // Only the forced claim is tried here, unlike in openUsbDevice.
        if (!conn.claimInterface(iface, true)) {
            conn.close();
            throw new Exception("Failed to claim USB interface");
        }

        try {
            // With maxPacket at least 64, maxPacket * 16 is at least 1024, so the chunk size falls
            // between 1024 and 16384. Example: a 512-byte endpoint gives 8192.
            int maxPacket = Math.max(ep.getMaxPacketSize(), 64);
            int transferChunk = Math.min(16384, Math.max(maxPacket * 16, 1024));
            Log.d(TAG, "sendRawBytes: " + bytes.length + " bytes, transferChunk=" + transferChunk);

            int offset = 0;
            while (offset < bytes.length) {
                int len = Math.min(transferChunk, bytes.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(bytes, offset, chunk, 0, len);
                int n = -1;
                // Each chunk gets up to five tries with a 30 s timeout each. After each failed try
                // it sleeps 40, 80, 120, 160 and then 200 ms, so five failures add 600 ms of
                // waiting before the exception below.
                for (int retry = 0; retry < 5 && n < 0; retry++) {
                    n = conn.bulkTransfer(ep, chunk, chunk.length, 30000);
                    if (n < 0) {
                        Log.w(TAG, "bulkTransfer retry " + retry + " offset=" + offset + " result=" + n);
                        Thread.sleep(40 * (retry + 1));
                    }
                }
                Log.d(TAG, "bulkTransfer offset=" + offset + " result=" + n);
                if (n < 0) {
                    throw new Exception(
                        "Printer stopped accepting data (USB error " + n + "). "
                            + "Unplug and replug the printer, then try again."
                    );
                }
                offset += n;
            }

            // The zero-length packet rule here uses the endpoint's reported size, and its result
            // is not checked.
            if (bytes.length > 0 && bytes.length % ep.getMaxPacketSize() == 0) {
                conn.bulkTransfer(ep, new byte[0], 0, 2000);
            }

            // Short pause after the last write, before the interface is released and the byte
            // count returned.
            Thread.sleep(60);
            return offset;
        } finally {
            try {
                conn.releaseInterface(iface);
            } catch (Exception e) {
                Log.w(TAG, "Error releasing interface after send", e);
            }
            conn.close();
        }
    }

    /**
     * Needs the open connection from openUsbDevice. It sends a one-byte class request to the
     * claimed interface: reqType is 0x80 | 0x20 | 0x01 = 0xA1, with the interface id as the index.
     * A negative transfer result still resolves, with only controlTransferResult set.
     */
    @PluginMethod
    public void getUsbDeviceStatus(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }

        UsbDeviceConnection connection = connections.get(deviceId);
        UsbInterface usbInterface = interfaces.get(deviceId);

        if (connection == null || usbInterface == null) {
            call.reject("No USB printer connected for deviceId: " + deviceId, "NOT_CONNECTED");
            return;
        }

        try {
            final int USB_REQ_GET_STATUS = 0x01;
            final int USB_TYPE_CLASS = 0x20;
            final int USB_DIR_IN = 0x80;
            final int USB_RECIP_INTERFACE = 0x01;
            final int reqType = USB_DIR_IN | USB_TYPE_CLASS | USB_RECIP_INTERFACE;
            byte[] statusBuffer = new byte[1];
            int result = connection.controlTransfer(
                reqType, USB_REQ_GET_STATUS, 0, usbInterface.getId(), statusBuffer, 1, 5000
            );

            JSObject response = new JSObject();
            response.put("controlTransferResult", result);

            if (result >= 0) {
                // Masking with 0xFF turns the signed byte into 0 to 255; for example byte -128
                // becomes 128 and is shown as 0x80.
                int statusByte = statusBuffer[0] & 0xFF;
                response.put("statusByte", statusByte);
                response.put("rawHex", String.format("0x%02X", statusByte));
                // The flags are decoded only when the transfer returned a non-negative result.
                // Bit 0x08 is "Not Error": nErrorBit is the raw bit, and hasError is set when it is
                // clear.
                response.put("isSelected", (statusBuffer[0] & 0x10) != 0);
                response.put("hasPaperError", (statusBuffer[0] & 0x20) != 0);
                response.put("hasError", (statusBuffer[0] & 0x08) == 0);
                response.put("isNotReady", (statusBuffer[0] & 0x04) != 0);
                response.put("nErrorBit", (statusBuffer[0] & 0x08) != 0);
            }

            call.resolve(response);
        } catch (Exception e) {
            Log.e(TAG, "getUsbDeviceStatus error", e);
            call.reject(e.getMessage(), "STATUS_ERROR");
        }
    }

    /* ── Star StarIO10 SDK: diagnostics + TSP100III raster printing ── */

    @PluginMethod
    public void printWithStarSdk(PluginCall call) {
        // Always rejects with the unsupported error code, whatever the arguments.
        call.reject(
            "TSP100 requires StarIO10 bitmap printing. Use Raster Test or normal receipt print after stario10 migration.",
            "STARSDK_UNSUPPORTED"
        );
    }

    /**
     * Checks the device and its permission, then closes this plugin's own connection to it and
     * waits 500 ms on the calling thread. This ensures no interface claim from this plugin is held
     * while the helper's runDiagnostics runs.
     */
    @PluginMethod
    public void starSdkDiagnostics(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        if (deviceId == -1) {
            call.reject("deviceId is required", "MISSING_DEVICE_ID");
            return;
        }
        UsbDevice device = findDeviceById(deviceId);
        if (device == null) {
            call.reject("USB device not found: " + deviceId, "DEVICE_NOT_FOUND");
            return;
        }
        if (!usbManager.hasPermission(device)) {
            call.reject("No USB permission for device: " + deviceId, "PERMISSION_DENIED");
            return;
        }
        closeConnection(deviceId);
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }

        // The diagnostics run off the calling thread, and the call settles from that worker, which
        // ends once the job is done.
        ExecutorService diagnostics = Executors.newSingleThreadExecutor();
        diagnostics.execute(() -> {
            try {
                String report = StarIo10Helper.INSTANCE.runDiagnostics(getContext());
                Log.d(TAG, "StarIO10 diagnostics:\n" + report);
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("report", report);
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "StarIO10 diagnostics error", e);
                call.reject(e.getMessage(), "DIAG_ERROR");
            }
        });
        diagnostics.shutdown();
    }

    /**
     * Same behavior as printStarRasterTest, including queuing on the print thread.
     */
    @PluginMethod
    public void printStarEscPosTest(PluginCall call) {
        printStarRasterTest(call);
    }

    /**
     * Runs raster print jobs one at a time on the single print thread.
     */
    private void enqueueRasterPrint(PluginCall call, Runnable job) {
        // The flag only decides the log line. Ordering comes from printExecutor, which runs jobs
        // one at a time in the order they are submitted.
        if (!printJobActive.compareAndSet(false, true)) {
            Log.d(TAG, "enqueueRasterPrint: another job in progress — queuing");
        }
        printExecutor.execute(() -> {
            printJobActive.set(true);
            try {
                job.run();
            } catch (Exception e) {
                Log.e(TAG, "Raster print queue error", e);
                call.reject(e.getMessage(), "RASTER_PRINT_ERROR");
            } finally {
                // Cleared even when the job throws, so a failed job does not leave the flag set.
                printJobActive.set(false);
            }
        });
    }

    @PluginMethod
    public void printStarRasterTest(PluginCall call) {
        // deviceId is read on the calling thread. -1 means no id was given, which makes
        // sendRasterCommand skip the host path, try accessory mode, and reject with NO_PRINTER
        // when no accessory matches. The test command is reported with fixed dimensions of 576 by
        // 120.
        int deviceId = call.getInt("deviceId", -1);
        enqueueRasterPrint(call, () -> {
            try {
                byte[] command = StarIo10Helper.INSTANCE.buildRasterTestCommand();
                sendRasterCommand(call, deviceId, new RasterCommandResult(command, 576, 120));
            } catch (Exception e) {
                Log.e(TAG, "StarRaster test error", e);
                call.reject(e.getMessage(), "STARSDK_RASTER_ERROR");
            }
        });
    }

    @PluginMethod
    public void printRasterImage(PluginCall call) {
        // The image argument is checked before queuing, so a missing image rejects at once. The
        // command is built from the PNG later, on the print thread.
        String imageBase64 = call.getString("imageBase64");
        if (imageBase64 == null || imageBase64.isEmpty()) {
            call.reject("imageBase64 is required", "MISSING_IMAGE");
            return;
        }

        int deviceId = call.getInt("deviceId", -1);
        enqueueRasterPrint(call, () -> {
            try {
                RasterCommandResult result = StarIo10Helper.INSTANCE.buildRasterCommandFromPngBase64(imageBase64);
                Log.d(TAG, "printRasterImage: command=" + result.getCommand().length
                    + " bytes, bitmap=" + result.getBitmapWidth() + "x" + result.getBitmapHeight());
                sendRasterCommand(call, deviceId, result);
            } catch (Exception e) {
                Log.e(TAG, "printRasterImage error", e);
                call.reject(e.getMessage(), "RASTER_PRINT_ERROR");
            }
        });
    }

    /**
     * Tries three transports in order and resolves on the first that works: host bulk transfer to
     * the given device (or else a vendor 0x0519 device), then an attached accessory, then the
     * helper object. A host device without permission is passed over without an error. Each
     * successful path sleeps RASTER_SETTLE_MS before resolving.
     */
    private void sendRasterCommand(PluginCall call, int deviceId, RasterCommandResult result) {
        byte[] command = result.getCommand();
        String transport = "none";
        int bytesWritten = 0;

        if (deviceId != -1) {
            try {
                UsbDevice device = findDeviceById(deviceId);
                // When the given id is not on the bus, a vendor 0x0519 device is tried instead,
                // preferring one that already has permission.
                if (device == null) {
                    device = findStarReceiptDevice();
                }
                if (device != null && usbManager.hasPermission(device)) {
                    Log.d(TAG, "StarRaster: sending " + command.length + " bytes via raw bulkTransfer (host mode)");
                    bytesWritten = sendRawBytesToDevice(device, command);
                    transport = "raw-bulk-host";
                    Log.d(TAG, "StarRaster: raw bulkTransfer wrote " + bytesWritten + " bytes");
                    Thread.sleep(RASTER_SETTLE_MS);

                    JSObject response = new JSObject();
                    response.put("success", true);
                    response.put("bytesWritten", bytesWritten);
                    response.put("commandLength", command.length);
                    response.put("bitmapWidth", result.getBitmapWidth());
                    response.put("bitmapHeight", result.getBitmapHeight());
                    response.put("transport", transport);
                    response.put("sdk", "starioextension");
                    call.resolve(response);
                    return;
                }
            } catch (Exception hostErr) {
                // A host failure is only logged, so the accessory and helper paths below still get
                // a chance.
                Log.w(TAG, "Host bulkTransfer failed: " + hostErr.getMessage());
            }
        }

        try {
            UsbAccessory accessory = findStarAccessory();
            if (accessory != null) {
                // A matching accessory without permission ends the job with PERMISSION_DENIED, and
                // the helper path below is not tried.
                if (!usbManager.hasPermission(accessory)) {
                    call.reject(
                        "Grant USB accessory permission when prompted, then retry.",
                        "PERMISSION_DENIED"
                    );
                    return;
                }
                Log.d(TAG, "StarRaster: sending via USB accessory AOA (" + accessory.getModel() + ")");
                bytesWritten = sendBytesToAccessory(accessory, command);
                transport = "usb-accessory-aoa";
                Thread.sleep(RASTER_SETTLE_MS);

                JSObject response = new JSObject();
                response.put("success", true);
                response.put("bytesWritten", bytesWritten);
                response.put("commandLength", command.length);
                response.put("bitmapWidth", result.getBitmapWidth());
                response.put("bitmapHeight", result.getBitmapHeight());
                response.put("transport", transport);
                response.put("model", accessory.getModel());
                response.put("sdk", "starioextension");
                call.resolve(response);
                return;
            }

            // Without a device id the helper path is not attempted.
            if (deviceId == -1) {
                call.reject(
                    "No printer for printing. Connect via USB-B (OTG hub) for TSP100III Android.",
                    "NO_PRINTER"
                );
                return;
            }

            // Last resort: vendor SDK
            Log.w(TAG, "Host + AOA unavailable, trying StarIOPort fallback");
            Map<String, Object> starResult = StarIo10Helper.INSTANCE.printRasterViaStarIo(
                getContext(),
                command
            );
            Log.d(TAG, "StarRaster: StarIOPort fallback success");
            JSObject response = new JSObject();
            response.put("success", true);
            // bytesWritten here is whatever the helper's map holds under commandLength, not a
            // count taken in this class.
            response.put("bytesWritten", starResult.get("commandLength"));
            response.put("commandLength", command.length);
            response.put("bitmapWidth", result.getBitmapWidth());
            response.put("bitmapHeight", result.getBitmapHeight());
            response.put("portName", starResult.get("identifier"));
            response.put("transport", "StarIOPort");
            response.put("sdk", "starioextension");
            call.resolve(response);
        } catch (Exception fallbackErr) {
            Log.e(TAG, "StarRaster error (all transports failed)", fallbackErr);
            call.reject(fallbackErr.getMessage(), "STARSDK_RASTER_ERROR");
        }
    }

    /**
     * Returns the first accessory whose manufacturer string matches. It returns null when
     * usbManager is null, when the list is null or empty, or when none matches.
     */
    private UsbAccessory findStarAccessory() {
        if (usbManager == null) return null;
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories == null || accessories.length == 0) return null;
        for (UsbAccessory acc : accessories) {
            String mfr = acc.getManufacturer();
            if (mfr != null && (mfr.toUpperCase().contains("STAR") || mfr.contains("Micronics"))) {
                return acc;
            }
        }
        return null;
    }

    /**
     * Writes through the accessory's file descriptor in 16 KB pieces, pausing 20 ms between pieces
     * but not after the last. Example: 40000 bytes go out as 16384, 16384 and 7232 with two
     * pauses. It returns data.length, since each write either completes or throws. The stream is
     * closed by try-with-resources, then the descriptor in finally.
     */
    private int sendBytesToAccessory(UsbAccessory accessory, byte[] data) throws Exception {
        ParcelFileDescriptor pfd = usbManager.openAccessory(accessory);
        if (pfd == null) {
            throw new Exception("openAccessory returned null");
        }
        try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
            int chunk = 16384;
            int offset = 0;
            while (offset < data.length) {
                int len = Math.min(chunk, data.length - offset);
                fos.write(data, offset, len);
                offset += len;
                if (offset < data.length) {
                    Thread.sleep(20);
                }
            }
            fos.flush();
            Log.d(TAG, "Accessory write complete: " + data.length + " bytes");
            return data.length;
        } finally {
            pfd.close();
        }
    }

    /**
     * Packs a bitmap into one bit per pixel, with each row padded to whole bytes and the leftmost
     * pixel in the high bit. A pixel darker than mid-gray sets its bit, where gray is the plain
     * mean of red, green and blue and alpha is ignored. Example: width 10 gives 2 bytes per row,
     * and a dark pixel at x = 9 sets bit 6 of the row's second byte, value 0x40.
     */
    private byte[] bitmapToMonochrome(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] result = new byte[bytesPerRow * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = (Color.red(pixel)
                    + Color.green(pixel)
                    + Color.blue(pixel)) / 3;
                if (gray < 128) {
                    int byteIdx = y * bytesPerRow + (x / 8);
                    int bitIdx = 7 - (x % 8);
                    result[byteIdx] |= (1 << bitIdx);
                }
            }
        }
        return result;
    }

    /**
     * Linear search of the current device list by id. It returns null when usbManager is null or
     * the id is absent, so callers handle both cases with one check.
     */
    private UsbDevice findDeviceById(int deviceId) {
        if (usbManager == null) return null;
        for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
            if (entry.getValue().getDeviceId() == deviceId) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns a vendor 0x0519 device that already has permission if there is one, otherwise the
     * first such device seen, or null. "First" follows the HashMap's iteration order.
     */
    private UsbDevice findStarReceiptDevice() {
        if (usbManager == null) {
            return null;
        }
        UsbDevice fallback = null;
        for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
            UsbDevice device = entry.getValue();
            if (device.getVendorId() != 0x0519) {
                continue;
            }
            if (usbManager.hasPermission(device)) {
                return device;
            }
            if (fallback == null) {
                fallback = device;
            }
        }
        return fallback;
    }

    /**
     * Tests each interface's class, not the device class, so a device that declares its class per
     * interface still counts as a printer.
     */
    private boolean deviceHasPrinterInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in order and the first decisive one wins. Vendor 0x0483 is always a
     * candidate, and vendor 0x0519 never is, even with a printer interface. Any other device with
     * a printer-class interface is a candidate, and otherwise the lowercased product name decides.
     * A null name, or a name getter that throws, gives false.
     */
    private boolean isLabelPrinterCandidate(UsbDevice device) {
        if (device.getVendorId() == 0x0483) {
            return true;
        }
        // Star receipt printers — not labels
        if (device.getVendorId() == 0x0519) {
            return false;
        }
        if (deviceHasPrinterInterface(device)) {
            return true;
        }
        try {
            String name = device.getProductName();
            if (name != null) {
                // Locale.US keeps lowercasing independent of the device's language, so the ASCII
                // substrings match under every locale.
                String lower = name.toLowerCase(Locale.US);
                return lower.contains("dp30") || lower.contains("detong") || lower.contains("label");
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
