/*
 * Robolectric tests that run MainActivity through BridgeHarness. They check that the plugins are
 * registered on every start and that a raw message posted as the JavaScript side does gets its
 * fromNative reply. They also cover both routes an attach intent takes: a new intent to the
 * running activity, and the launch intent.
 */
package cloud.obnotec.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import cloud.obnotec.pos.plugins.ImeHelperPlugin;
import cloud.obnotec.pos.plugins.LabelBluetoothPlugin;
import cloud.obnotec.pos.plugins.UsbPrinterPlugin;
import cloud.obnotec.pos.testing.BridgeHarness;
import cloud.obnotec.pos.testing.Fixtures;
import com.getcapacitor.JSObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The shadow of this manager lets a test put devices on the USB bus before the harness starts.
     */
    private static UsbManager usb() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
    }

    /**
     * Builds the intent the system sends on attach; it is used both as a new intent and as the
     * launch intent.
     */
    private static Intent attach(UsbDevice device) {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    @Test
    public void startsWithThePluginsAlsoOnALaterStart() {
        // Two starts in one test show that registration also holds on a later start, not only on
        // the first.
        for (int start = 0; start < 2; start++) {
            try (BridgeHarness app = new BridgeHarness()) {
                assertTrue(app.bridge.getPlugin("UsbPrinter").getInstance() instanceof UsbPrinterPlugin);
                assertTrue(app.bridge.getPlugin("LabelBluetooth").getInstance() instanceof LabelBluetoothPlugin);
                assertTrue(app.bridge.getPlugin("ImeHelper").getInstance() instanceof ImeHelperPlugin);
            }
        }
    }

    @Test
    public void messagePostedToAndroidBridgeComesBackThroughFromNative() {
        // The device is added with permission granted, so getUsbDevices lists it.
        shadowOf(usb()).addOrUpdateUsbDevice(Fixtures.usbPrinter("/dev/bus/usb/001/002", 0x0519, 0x0003, "TSP100"), true);
        try (BridgeHarness app = new BridgeHarness()) {
            // The callbackId in the message must match the one passed to postFromJs, which waits
            // for the reply carrying that id.
            String reply = app.postFromJs("{\"type\":\"message\",\"callbackId\":\"42\",\"pluginId\":\"UsbPrinter\","
                + "\"methodName\":\"getUsbDevices\",\"options\":{}}", "42", 10_000);
            assertTrue(reply, reply.startsWith("window.Capacitor.fromNative("));
            assertTrue(reply, reply.contains("\"success\":true"));
            // JSON escapes each slash in the device path as a backslash followed by a slash, so
            // the expected text does too.
            assertTrue(reply, reply.contains("\"deviceName\":\"\\/dev\\/bus\\/usb\\/001\\/002\""));
            // 1305 is 0x0519 in decimal (5 × 256 + 25).
            assertTrue(reply, reply.contains("\"vendorId\":1305"));
        }
    }

    @Test
    public void attachIntentToTheRunningActivityReachesJsListeners() {
        UsbDevice label = Fixtures.usbPrinter("/dev/bus/usb/001/003", 0x0483, 0x5740, "DP30");
        try (BridgeHarness app = new BridgeHarness()) {
            String printer = app.call("UsbPrinter", "addListener", BridgeHarness.options("eventName", "usbPrinterAttached"));
            String labelPrinter = app.call("UsbPrinter", "addListener", BridgeHarness.options("eventName", "usbLabelPrinterAttached"));
            // Settling first lets both listener registrations take effect before the intent
            // arrives.
            app.settle();
            // Pausing, delivering and resuming routes the intent through onNewIntent rather than a
            // fresh onCreate.
            app.controller.pause().newIntent(attach(label)).resume();
            assertEquals(0x0483, app.await(printer, 5000).data.getInteger("vendorId").intValue());
            assertEquals("DP30", app.await(labelPrinter, 5000).data.getString("productName"));
        }
    }

    @Test
    public void startByAttachHandsTheDeviceToThePluginBeforeItLoads() {
        // The printer is gone from the bus list again, so only the attach the activity saw can name it.
        UsbDevice label = Fixtures.usbPrinter("/dev/bus/usb/001/004", 0x0483, 0x5740, "DP30");
        // The attach is the launch intent, so the device reaches the plugin only by way of the
        // static note made before super.onCreate.
        try (BridgeHarness app = new BridgeHarness(attach(label))) {
            String id = app.call("UsbPrinter", "requestLabelUsbAccess", new JSObject());
            // Each round resends a granting permission broadcast aimed at this package, naming the
            // same device, until the call settles.
            BridgeHarness.Reply reply = app.awaitAdvancing(id, 100, 5000, () -> app.activity.sendBroadcast(
                new Intent("cloud.obnotec.pos.USB_PERMISSION").setPackage(app.activity.getPackageName())
                    .putExtra(UsbManager.EXTRA_DEVICE, label).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)));
            assertTrue(reply.toString(), reply.success);
            assertEquals("/dev/bus/usb/001/004", reply.data.getString("deviceName"));
        }
    }
}
