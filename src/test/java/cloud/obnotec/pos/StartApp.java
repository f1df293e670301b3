package cloud.obnotec.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import cloud.obnotec.pos.testing.BridgeHarness;
import com.getcapacitor.MessageHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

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
            ShadowWebView webView = shadowOf(app.bridge.getWebView());
            System.out.println("JS -> androidBridge.postMessage(" + message + ")");
            ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                String reply = webView.getLastEvaluatedJavascript();
                if (reply != null && reply.contains("\"callbackId\":\"1\"")) {
                    System.out.println("native -> JS: " + reply);
                    return;
                }
            }
            throw new AssertionError("no reply within 30 s");
        }
    }
}
