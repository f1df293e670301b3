package cloud.obnotec.pos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import cloud.obnotec.pos.MainActivity;
import cloud.obnotec.pos.plugins.UsbPrinterPlugin;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity (a BridgeActivity) and calls plugin methods the way MessageHandler does. */
public final class BridgeHarness implements AutoCloseable {

    /** One reply that the bridge would send to JS. */
    public static final class Reply {
        public final String callbackId; public final boolean success; public final JSObject data; public final JSObject error;
        Reply(String id, boolean ok, JSObject data, JSObject error) { callbackId = id; success = ok; this.data = data; this.error = error; }
        @Override public String toString() { return callbackId + (success ? " OK " + data : " ERR " + error); }
    }

    /** MessageHandler whose replies are recorded before going on to the WebView as usual. */
    static final class CapturingMessageHandler extends MessageHandler {
        final List<Reply> replies = Collections.synchronizedList(new ArrayList<>());
        CapturingMessageHandler(Bridge bridge) { super(bridge, bridge.getWebView(), null); }
        @Override public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
            try {
                replies.add(new Reply(call.getCallbackId(), err == null,
                    ok == null ? null : new JSObject(ok.toString()), err == null ? null : new JSObject(err.toString())));
            } catch (Exception e) { throw new RuntimeException(e); }
            super.sendResponseMessage(call, ok, err);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    private final CapturingMessageHandler handler;
    private int nextId = 1;

    public BridgeHarness() { this(null); }

    /** Starts MainActivity with the given intent (null: the launcher's). */
    public BridgeHarness(Intent start) {
        // UsbPrinterPlugin's attach cache is static and checked against the wall clock: one test's
        // attach would look fresh in the next.
        org.robolectric.util.ReflectionHelpers.setStaticField(UsbPrinterPlugin.class, "sAttachedLabelDevice", null);
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        handler = new CapturingMessageHandler(bridge);
    }

    /** Same as MessageHandler.callPluginMethod: new PluginCall, then bridge.callPluginMethod. */
    public String call(String pluginId, String method, JSObject options) {
        String id = "cb" + (nextId++);
        bridge.callPluginMethod(pluginId, method, new PluginCall(handler, pluginId, id, method, options));
        return id;
    }

    /**
     * Posts a message to the WebView's androidBridge interface, as the app's JavaScript does, and
     * returns the script that answers callbackId: window.Capacitor.fromNative({...}).
     */
    public String postFromJs(String message, String callbackId, long timeoutMs) {
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            // The main looper's clock moves on as the app's would, so plugin timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            String reply = webView.getLastEvaluatedJavascript();
            if (reply != null && reply.contains("\"callbackId\":\"" + callbackId + "\"")) return reply;
        }
        throw new AssertionError("no reply to " + message + " within " + timeoutMs + " ms");
    }

    /** Runs the main looper (and lets the plugin thread work) until a reply for callbackId arrives. */
    public Reply await(String callbackId, long timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Reply reply = replyFor(callbackId);
            if (reply != null) return reply;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("no reply for " + callbackId + " within " + timeoutMs + " ms; replies: " + handler.replies);
    }

    /** Like await, but also advances the main looper's (fake) clock by stepMs per round, for plugin timers. */
    public Reply awaitAdvancing(String callbackId, long stepMs, long timeoutMs, Runnable eachRound) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < deadline) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            if (eachRound != null) eachRound.run();
            Reply reply = replyFor(callbackId);
            if (reply != null) return reply;
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("no reply for " + callbackId + " within " + timeoutMs + " ms; replies: " + handler.replies);
    }

    private Reply replyFor(String callbackId) {
        synchronized (handler.replies) {
            for (Reply r : handler.replies) if (r.callbackId.equals(callbackId)) return r;
        }
        return null;
    }

    /** Waits until the plugin thread has run every call made so far. */
    public void settle() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        bridge.execute(done::countDown);
        try { done.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Call options from key, value pairs. */
    public static JSObject options(Object... keyValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keyValues.length; i += 2) options.put((String) keyValues[i], keyValues[i + 1]);
        return options;
    }

    /** The call was rejected as JS sees it: this code, a message that starts with this text. */
    public static void assertRejected(Reply reply, String code, String message) {
        org.junit.Assert.assertFalse(reply.toString(), reply.success);
        org.junit.Assert.assertEquals(code, reply.error.getString("code"));
        org.junit.Assert.assertTrue(reply.toString(), reply.error.getString("message").startsWith(message));
    }

    public Reply callAndAwait(String pluginId, String method, JSObject options) {
        return await(call(pluginId, method, options), 10_000);
    }

    @Override public void close() { controller.close(); }
}
