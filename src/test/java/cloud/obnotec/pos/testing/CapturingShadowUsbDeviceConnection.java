package cloud.obnotec.pos.testing;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The stock ShadowUsbDeviceConnection pipes every bulkTransfer buffer (IN or OUT) into a 1 KiB
 * PipedInputStream created by claimInterface: writes block once it is full unless a thread reads,
 * and releaseInterface discards what was not read yet. This shadow records OUT transfers instead,
 * and answers IN transfers like the stock one (length returned, buffer left as is). A class
 * control read (the printer's port status) answers with {@link #portStatus}.
 */
@Implements(UsbDeviceConnection.class)
public class CapturingShadowUsbDeviceConnection extends ShadowUsbDeviceConnection {
    public static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    public static int inTransfers;
    public static int zeroLengthPackets;
    public static byte portStatus;

    public static synchronized void reset() { OUT.reset(); inTransfers = 0; zeroLengthPackets = 0; portStatus = 0; }
    public static synchronized byte[] written() { return OUT.toByteArray(); }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (CapturingShadowUsbDeviceConnection.class) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                OUT.write(buffer, offset, length);
                if (length == 0) zeroLengthPackets++;
            } else {
                inTransfers++;
            }
        }
        return length;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (length > 0) buffer[0] = portStatus;
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
