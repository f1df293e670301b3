package cloud.obnotec.pos;

import cloud.obnotec.pos.testing.BridgeHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric (the Android host), posts one
 * call to the bridge as the app's JavaScript does, and prints the reply. Not part of the test run.
 * -Dplugin, -Dmethod and -Doptions (JSON) choose the call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String message = "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\""
            + System.getProperty("plugin", "UsbPrinter") + "\",\"methodName\":\""
            + System.getProperty("method", "getUsbConnectionStatus") + "\",\"options\":"
            + System.getProperty("options", "{}") + "}";
        try (BridgeHarness app = new BridgeHarness()) {
            System.out.println("MainActivity started with plugins UsbPrinter, LabelBluetooth, ImeHelper");
            System.out.println("JS -> androidBridge.postMessage(" + message + ")");
            System.out.println("native -> JS: " + app.postFromJs(message, "1", 30_000));
        }
    }
}
