/*
 * Starts the Capacitor bridge activity with three plugins and hands USB attach intents to the USB
 * printer plugin. When an attach intent launches the activity, the device is recorded statically
 * before the bridge is built, so the plugin can pick it up as it loads. When an attach intent
 * reaches the running activity, the device goes straight to the live plugin instance.
 */
package cloud.obnotec.pos;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import cloud.obnotec.pos.plugins.ImeHelperPlugin;
import cloud.obnotec.pos.plugins.LabelBluetoothPlugin;
import cloud.obnotec.pos.plugins.UsbPrinterPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge it builds includes all three.
        registerPlugin(UsbPrinterPlugin.class);
        registerPlugin(LabelBluetoothPlugin.class);
        registerPlugin(ImeHelperPlugin.class);
        // The plugins load inside super.onCreate: UsbPrinterPlugin.load() replays this attach.
        UsbDevice attached = attachedDevice(getIntent());
        if (attached != null) {
            UsbPrinterPlugin.noteUsbAttachFromActivity(attached);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() hands the starting intent in here too; load() has replayed that one.
        UsbDevice attached = intent == getIntent() ? null : attachedDevice(intent);
        // The null checks skip the hand-off when the bridge or a UsbPrinter handle is not there.
        PluginHandle usbPrinter = bridge == null ? null : bridge.getPlugin("UsbPrinter");
        if (attached != null && usbPrinter != null) {
            ((UsbPrinterPlugin) usbPrinter.getInstance()).handleUsbDeviceAttached(attached);
        }
    }

    /**
     * Yields a device only for an attach intent, and null for a null intent or any other action.
     */
    private static UsbDevice attachedDevice(Intent intent) {
        if (intent == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            return null;
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }
}
