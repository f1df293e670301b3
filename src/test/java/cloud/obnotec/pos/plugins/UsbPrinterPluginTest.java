package cloud.obnotec.pos.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cloud.obnotec.pos.testing.BridgeHarness.assertRejected;
import static cloud.obnotec.pos.testing.BridgeHarness.options;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import cloud.obnotec.pos.testing.BridgeHarness;
import cloud.obnotec.pos.testing.BridgeHarness.Reply;
import cloud.obnotec.pos.testing.CapturingShadowUsbDeviceConnection;
import cloud.obnotec.pos.testing.Fixtures;
import cloud.obnotec.pos.testing.RecordingShadowUsbManager;
import com.getcapacitor.JSObject;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** UsbPrinter through the bridge; Robolectric's USB manager holds the printers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CapturingShadowUsbDeviceConnection.class, RecordingShadowUsbManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbPrinterPluginTest {
    private BridgeHarness app;
    private UsbManager usb;

    @Before
    public void start() {
        CapturingShadowUsbDeviceConnection.reset();
        RecordingShadowUsbManager.permissionRequest = null;
        usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        app = new BridgeHarness();
    }

    @After
    public void stop() {
        app.close();
    }

    private UsbDevice plug(String name, int vendorId, boolean granted) {
        UsbDevice device = Fixtures.usbPrinter(name, vendorId, 0x0003, vendorId == 0x0483 ? "DP30" : "TSP100");
        shadowOf(usb).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    private UsbAccessory starAccessory(boolean granted) {
        UsbAccessory accessory = new UsbAccessory("Star Micronics", "TSP143IV", "", "1.0", "", "SN-9");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        if (granted) shadowOf(usb).grantPermission(accessory);
        return accessory;
    }

    private Reply call(String method, Object... keyValues) {
        return app.callAndAwait("UsbPrinter", method, options(keyValues));
    }

    private Reply callAdvancing(String method, Runnable eachRound, Object... keyValues) {
        return app.awaitAdvancing(app.call("UsbPrinter", method, options(keyValues)), 500, 20_000, eachRound);
    }

    /** The user answers the dialog: the system sends the app's PendingIntent with these extras. */
    private void permissionBroadcast(String extra, android.os.Parcelable target, boolean granted) {
        if (RecordingShadowUsbManager.permissionRequest == null) return;
        try {
            RecordingShadowUsbManager.permissionRequest.send(app.activity, 0,
                new Intent().putExtra(extra, target).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 7);
        return bytes;
    }

    @Test
    public void attachAndDetachBroadcastsBecomeEventsAndDetachClosesTheConnection() {
        UsbDevice label = plug("/dev/bus/usb/001/002", 0x0483, true);
        assertTrue(call("openUsbDevice", "deviceId", 0).success);
        String[] events = {"usbPrinterAttached", "usbLabelPrinterAttached", "usbPrinterDetached", "usbLabelPrinterDetached"};
        String[] listeners = new String[events.length];
        for (int i = 0; i < events.length; i++) listeners[i] = app.call("UsbPrinter", "addListener", options("eventName", events[i]));
        app.settle();
        app.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, label));
        app.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, label));
        for (String listener : listeners) assertEquals(0x0483, app.await(listener, 5000).data.getInteger("vendorId").intValue());
        assertEquals("DP30", app.await(listeners[1], 5000).data.getString("productName"));
        assertFalse(call("isUsbDeviceConnected", "deviceId", 0).data.getBool("connected"));
    }

    @Test
    public void getUsbDevicesListsTheBusWithPermissionAndLabelFlags() throws Exception {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        plug("/dev/bus/usb/001/003", 0x0483, false);
        JSONArray devices = call("getUsbDevices").data.getJSONArray("devices");
        assertEquals(2, devices.length());
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            boolean star = device.getInt("vendorId") == 0x0519;
            assertEquals(star, device.getBoolean("hasPermission"));
            assertEquals(!star, device.getBoolean("isLabelPrinter"));
            assertTrue(device.getBoolean("hasPrinterInterface"));
            assertEquals("SN-0001", device.getString("serialNumber"));
        }
    }

    @Test
    public void connectionStatusIsNoneHostOrAccessoryWithItsHint() throws Exception {
        assertEquals("none", call("getUsbConnectionStatus").data.getString("connectionMode"));
        plug("/dev/bus/usb/001/002", 0x0519, true);
        JSObject host = call("getUsbConnectionStatus").data;
        assertEquals("host", host.getString("connectionMode"));
        assertTrue(host.getString("hint").contains("USB-B (OTG)"));
        assertEquals(0x0519, host.getJSONArray("hostDevices").getJSONObject(0).getInt("vendorId"));
        starAccessory(false);
        JSObject accessory = call("getUsbConnectionStatus").data;
        assertEquals("accessory", accessory.getString("connectionMode"));
        assertTrue(accessory.getBool("hasStarHostPrinter"));
        assertEquals("TSP143IV", accessory.getJSONArray("accessories").getJSONObject(0).getString("model"));
    }

    @Test
    public void usbPermissionIsHeldAlreadyOrGrantedByTheBroadcast() {
        UsbDevice printer = plug("/dev/bus/usb/001/002", 0x0519, false);
        Reply granted = callAdvancing("requestUsbPermission", () -> permissionBroadcast(UsbManager.EXTRA_DEVICE, printer, true), "deviceId", 0);
        assertTrue(granted.data.getBool("granted"));
        assertEquals("TSP100", granted.data.getString("productName"));
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        Reply held = call("requestUsbPermission", "deviceId", 0);
        assertTrue(held.data.getBool("granted"));
        assertFalse(held.data.has("productName"));
    }

    @Test
    public void newerPermissionRequestSupersedesAndDenialRejects() {
        UsbDevice printer = plug("/dev/bus/usb/001/002", 0x0519, false);
        String first = app.call("UsbPrinter", "requestUsbPermission", options("deviceId", 0));
        app.settle();
        String second = app.call("UsbPrinter", "requestUsbPermission", options("deviceId", 0));
        assertRejected(app.await(first, 5000), "SUPERSEDED", "New USB permission request started");
        app.settle();
        permissionBroadcast(UsbManager.EXTRA_DEVICE, printer, false);
        assertRejected(app.await(second, 5000), "PERMISSION_DENIED", "User denied USB permission");
    }

    @Test
    public void permissionTimeoutRechecksTheDeviceAfter15Seconds() {
        UsbDevice printer = plug("/dev/bus/usb/001/002", 0x0519, false);
        assertRejected(callAdvancing("requestUsbPermission", null, "deviceId", 0), "TIMEOUT", "USB permission timed out");
        String id = app.call("UsbPrinter", "requestUsbPermission", options("deviceId", 0));
        app.settle();
        // Allowed without a broadcast reaching the app: the timeout finds the permission.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        assertTrue(app.awaitAdvancing(id, 500, 20_000, null).data.getBool("granted"));
    }

    @Test
    public void labelAccessPrefersVendor0483AndRejectsNotFoundAfterItsPolls() {
        // The bus lists 006 first: the generic printer-class device comes before the DeTong one.
        plug("/dev/bus/usb/001/006", 0x1234, true);
        plug("/dev/bus/usb/001/005", 0x0483, true);
        Reply found = callAdvancing("requestLabelUsbAccess", null);
        assertEquals(0x0483, found.data.getInteger("vendorId").intValue());
        assertEquals(2, found.data.getInteger("deviceCount").intValue());
        shadowOf(usb).removeUsbDevice(Fixtures.usbPrinter("/dev/bus/usb/001/006", 0x1234, 0x0003, "TSP100"));
        shadowOf(usb).removeUsbDevice(Fixtures.usbPrinter("/dev/bus/usb/001/005", 0x0483, 0x0003, "DP30"));
        assertRejected(callAdvancing("requestLabelUsbAccess", null), "NOT_FOUND", "No USB devices on the bus after 25 seconds");
        plug("/dev/bus/usb/001/002", 0x0519, true);
        assertRejected(callAdvancing("requestLabelUsbAccess", null), "NOT_FOUND", "Saw 1 device(s) [vid=0x519 pid=0x3] but none matched");
    }

    @Test
    public void accessoryPermissionIsHeldOrSettledByTheBroadcast() {
        UsbAccessory accessory = starAccessory(false);
        Reply granted = callAdvancing("requestUsbAccessoryPermission", () -> permissionBroadcast(UsbManager.EXTRA_ACCESSORY, accessory, true));
        assertEquals("Star Micronics", granted.data.getString("manufacturer"));
        shadowOf(usb).grantPermission(accessory);
        assertEquals("TSP143IV", call("requestUsbAccessoryPermission").data.getString("model"));
    }

    @Test
    public void writeEscPosOneShotSendsTheBytes() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        Reply reply = call("writeEscPosOneShot", "deviceId", 0, "data", base64(bytes(3000)));
        assertEquals(3000, reply.data.getInteger("bytesWritten").intValue());
        assertArrayEquals(bytes(3000), CapturingShadowUsbDeviceConnection.written());
    }

    @Test
    public void openedDeviceIsConnectedUntilClosed() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        assertEquals(64, call("openUsbDevice", "deviceId", 0).data.getInteger("endpointMaxPacketSize").intValue());
        assertTrue(call("isUsbDeviceConnected", "deviceId", 0).data.getBool("connected"));
        assertTrue(call("closeUsbDevice", "deviceId", 0).success);
        assertFalse(call("isUsbDeviceConnected", "deviceId", 0).data.getBool("connected"));
    }

    @Test
    public void writeToUsbDeviceEndsWithAZeroLengthPacketOnlyOnAPacketBoundary() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        call("openUsbDevice", "deviceId", 0);
        assertEquals(1000, call("writeToUsbDevice", "deviceId", 0, "data", base64(bytes(1000))).data.getInteger("bytesWritten").intValue());
        assertEquals(0, CapturingShadowUsbDeviceConnection.zeroLengthPackets);
        call("writeToUsbDevice", "deviceId", 0, "data", base64(bytes(1024)));
        assertEquals(1, CapturingShadowUsbDeviceConnection.zeroLengthPackets);
        byte[] written = CapturingShadowUsbDeviceConnection.written();
        assertArrayEquals(bytes(1024), java.util.Arrays.copyOfRange(written, 1000, written.length));
    }

    @Test
    public void sendPlainTextSendsTheTestPage() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        call("openUsbDevice", "deviceId", 0);
        assertEquals(37, call("sendPlainText", "deviceId", 0).data.getInteger("bytesWritten").intValue());
        String page = new String(CapturingShadowUsbDeviceConnection.written(), java.nio.charset.StandardCharsets.US_ASCII);
        assertEquals("\u001b@\u001bt\u0000HELLO WORLD\nTEST PRINT\n\n\n\n\u001bd\u0003\u001dV\u0001", page);
    }

    @Test
    public void deviceStatusDecodesThePrinterStatusByte() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        call("openUsbDevice", "deviceId", 0);
        CapturingShadowUsbDeviceConnection.portStatus = 0x18;
        JSObject ready = call("getUsbDeviceStatus", "deviceId", 0).data;
        assertFalse(ready.getBool("hasError"));
        assertTrue(ready.getBool("nErrorBit"));
        assertTrue(ready.getBool("isSelected"));
        CapturingShadowUsbDeviceConnection.portStatus = 0x30;
        JSObject paperOut = call("getUsbDeviceStatus", "deviceId", 0).data;
        assertTrue(paperOut.getBool("hasError"));
        assertTrue(paperOut.getBool("hasPaperError"));
        assertEquals("0x30", paperOut.getString("rawHex"));
    }

    @Test
    public void starRasterTestGoesByHostBulkThenAccessoryThenStarIoPort() throws Exception {
        byte[] command = StarIo10Helper.INSTANCE.buildRasterTestCommand();
        UsbDevice star = plug("/dev/bus/usb/001/002", 0x0519, true);
        Reply host = call("printStarRasterTest", "deviceId", 0);
        assertEquals("raw-bulk-host", host.data.getString("transport"));
        assertEquals(command.length, host.data.getInteger("bytesWritten").intValue());
        assertArrayEquals(command, CapturingShadowUsbDeviceConnection.written());

        File file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        Files.write(file.toPath(), new byte[0]);
        starAccessory(true);
        Reply accessory = call("printStarEscPosTest");
        assertEquals("usb-accessory-aoa", accessory.data.getString("transport"));
        assertArrayEquals(command, Files.readAllBytes(file.toPath()));

        // Unknown id, no accessory, a Star printer not yet allowed: StarIOPort asks, the system allows.
        shadowOf(usb).setAttachedUsbAccessory(null);
        shadowOf(usb).addOrUpdateUsbDevice(star, false);
        CapturingShadowUsbDeviceConnection.reset();
        Reply starIo = callAdvancing("printStarRasterTest", () -> {
            if (ShadowLog.getLogsForTag("UsbPrinter").stream().anyMatch(l -> l.msg.contains("StarIOPort fallback"))) {
                shadowOf(usb).addOrUpdateUsbDevice(star, true);
            }
        }, "deviceId", 9);
        assertEquals("StarIOPort", starIo.data.getString("transport"));
        assertEquals("USB:SN:SN-0001", starIo.data.getString("portName"));
        assertArrayEquals(command, CapturingShadowUsbDeviceConnection.written());
    }

    @Test
    public void rasterImageIsScaledTo576Or384DotsAndSent() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        Reply wide = call("printRasterImage", "deviceId", 0, "imageBase64", base64(Fixtures.png(600, 1000, true)));
        assertEquals(576, wide.data.getInteger("bitmapWidth").intValue());
        assertEquals(960, wide.data.getInteger("bitmapHeight").intValue());
        assertEquals(wide.data.getInteger("commandLength"), wide.data.getInteger("bytesWritten"));
        assertEquals(wide.data.getInteger("commandLength").intValue(), CapturingShadowUsbDeviceConnection.written().length);
        Reply narrow = call("printRasterImage", "deviceId", 0, "imageBase64", base64(Fixtures.png(300, 200, true)));
        assertEquals(384, narrow.data.getInteger("bitmapWidth").intValue());
        assertEquals(256, narrow.data.getInteger("bitmapHeight").intValue());
    }

    @Test
    public void rasterImageRefusesEmptyTruncatedBlankAndPrinterlessJobs() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        assertRejected(call("printRasterImage", "deviceId", 0, "imageBase64", ""), "MISSING_IMAGE", "imageBase64 is required");
        assertRejected(call("printRasterImage", "deviceId", 0, "imageBase64", base64(bytes(10))), "RASTER_PRINT_ERROR", "Receipt PNG too small (10 bytes)");
        assertRejected(call("printRasterImage", "deviceId", 0, "imageBase64", base64(bytes(80))), "RASTER_PRINT_ERROR", "Failed to decode receipt PNG");
        assertRejected(call("printRasterImage", "deviceId", 0, "imageBase64", base64(Fixtures.png(300, 200, false))), "RASTER_PRINT_ERROR", "Receipt image is blank");
        assertRejected(call("printRasterImage", "imageBase64", base64(Fixtures.png(300, 200, true))), "NO_PRINTER", "No printer for printing");
        assertEquals(0, CapturingShadowUsbDeviceConnection.written().length);
    }

    @Test
    public void starSdkDiagnosticsReportsTheStarIoPort() {
        plug("/dev/bus/usb/001/002", 0x0519, true);
        String report = call("starSdkDiagnostics", "deviceId", 0).data.getString("report");
        assertTrue(report, report.contains("Found: USB:SN:SN-0001 model=TSP100\nPort opened OK (StarGraphic)\n"));
        assertTrue(report, report.endsWith("Port released\n"));
    }

    @Test
    public void printWithStarSdkIsUnsupported() {
        assertRejected(call("printWithStarSdk", "deviceId", 0), "STARSDK_UNSUPPORTED", "TSP100 requires StarIO10 bitmap printing");
    }

    @Test
    public void deviceErrorsReachJsAsCodeAndMessage() {
        plug("/dev/bus/usb/001/002", 0x0519, false);
        assertRejected(call("openUsbDevice"), "MISSING_DEVICE_ID", "deviceId is required");
        assertRejected(call("requestUsbPermission", "deviceId", 9), "DEVICE_NOT_FOUND", "USB device not found: 9");
        assertRejected(call("writeEscPosOneShot", "deviceId", 0), "MISSING_DATA", "data (base64) is required");
        assertRejected(call("writeEscPosOneShot", "deviceId", 0, "data", "AA=="), "PERMISSION_DENIED", "No USB permission for device: 0");
        assertRejected(call("openUsbDevice", "deviceId", 0), "PERMISSION_DENIED", "No permission for USB device: 0");
        assertRejected(call("writeToUsbDevice", "deviceId", 0, "data", "AA=="), "NOT_CONNECTED", "No USB printer connected for deviceId: 0");
        assertRejected(call("getUsbDeviceStatus", "deviceId", 0), "NOT_CONNECTED", "No USB printer connected");
        assertRejected(call("requestUsbAccessoryPermission"), "ACCESSORY_NOT_FOUND", "No Star USB accessory connected");
    }
}
