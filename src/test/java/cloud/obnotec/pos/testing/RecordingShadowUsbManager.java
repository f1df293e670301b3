package cloud.obnotec.pos.testing;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Keeps the PendingIntent that the app hands to requestPermission, as the system's permission
 * dialog does, so that a test answers through it with the system's extras.
 */
@Implements(UsbManager.class)
public class RecordingShadowUsbManager extends ShadowUsbManager {
    public static PendingIntent permissionRequest;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        permissionRequest = pi;
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
        permissionRequest = pi;
    }
}
