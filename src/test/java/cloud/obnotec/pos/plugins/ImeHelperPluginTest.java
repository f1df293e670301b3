/*
 * Tests the ImeHelper plugin's show and hide calls through a fresh bridge for each test. Keyboard
 * visibility is read from Robolectric's InputMethodManager shadow, and the resize behaviour from
 * the window's soft input mode.
 */
package cloud.obnotec.pos.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import cloud.obnotec.pos.testing.BridgeHarness;
import com.getcapacitor.JSObject;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** ImeHelper through the bridge; Robolectric's input method manager stands in for the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ImeHelperPluginTest {
    /**
     * Rebuilt before each test and closed after it, so no keyboard or window state carries over.
     */
    private BridgeHarness app;

    @Before
    public void start() {
        app = new BridgeHarness();
    }

    @After
    public void stop() {
        app.close();
    }

    private boolean keyboardShown() {
        // Idling the main looper for 200 ms lets the show or hide work posted by the plugin run
        // before the state is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return shadowOf((InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void showRequestsTheKeyboardAndResizesTheWindow() {
        // Under Robolectric nothing holds focus, so the WebView is the target.
        assertTrue(app.callAndAwait("ImeHelper", "show", new JSObject()).success);
        assertTrue(keyboardShown());
        // softInputMode also holds state bits, so only the adjust field is compared after masking
        // with SOFT_INPUT_MASK_ADJUST.
        int mode = app.activity.getWindow().getAttributes().softInputMode;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, mode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void hideHidesTheKeyboard() {
        // Showing first means the hide has a visible keyboard to act on, and the check that
        // follows confirms it was shown.
        app.callAndAwait("ImeHelper", "show", new JSObject());
        assertTrue(keyboardShown());
        assertTrue(app.callAndAwait("ImeHelper", "hide", new JSObject()).success);
        assertFalse(keyboardShown());
    }
}
