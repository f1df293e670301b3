/*
 * A Capacitor plugin that lets the web layer open or close the Android soft keyboard. Both calls
 * run on the UI thread and look up the InputMethodManager. They resolve without doing anything if
 * no manager is available, and reject with the exception message, or a fixed fallback text, if a
 * step throws. show picks and focuses a view, then asks for the keyboard at once and again 120 ms
 * later.
 */
package cloud.obnotec.pos.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ImeHelper")
public class ImeHelperPlugin extends Plugin {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void show(PluginCall call) {
        // View focus and input-method calls are view operations, which Android requires on the
        // main thread.
        getActivity().runOnUiThread(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    call.resolve();
                    return;
                }

                // Resize the window when the IME is shown
                Window window = getActivity().getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }

                // Choose a target view to focus (current focus, else WebView, else decor view)
                View target = null;
                WebView webView = null;
                if (getBridge() != null) {
                    webView = getBridge().getWebView();
                    target = webView;
                }
                // An existing focus wins over the WebView. With no focus and no bridge, target
                // ends up null here and falls to the decor view below.
                View focused = getActivity().getCurrentFocus();
                // Only when nothing is focused does the WebView stay the target, after first being
                // asked to take focus.
                if (focused == null && target != null) {
                    webView.requestFocus();
                } else {
                    target = focused;
                }
                if (target == null && window != null) {
                    target = window.getDecorView();
                }

                if (target != null) {
                    // Ensure the target is focused, then request the IME
                    final View editorView = target;
                    editorView.requestFocus();
                    // A failing restartInput is swallowed so the showSoftInput request below still
                    // runs.
                    try { imm.restartInput(editorView); } catch (Exception ignored) {}
                    imm.showSoftInput(editorView, InputMethodManager.SHOW_IMPLICIT);

                    // Retry after a short delay with the then-focused view
                    editorView.postDelayed(() -> {
                        try {
                            View current = getActivity().getCurrentFocus();
                            // By the time the retry runs, focus may have moved, so the view
                            // focused then is used, falling back to the original target.
                            View retryTarget = current != null ? current : editorView;
                            imm.showSoftInput(retryTarget, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception ignored) {}
                    }, 120);
                }

                // Resolves before the delayed retry fires, so success only means the requests were
                // made, not that the keyboard appeared.
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Failed to show IME");
            }
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    call.resolve();
                    return;
                }
                View target = getActivity().getCurrentFocus();
                // With neither a focused view nor a WebView there is no window token to use, so
                // nothing is hidden but the call still resolves.
                if (target != null) {
                    imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
                } else if (getBridge() != null && getBridge().getWebView() != null) {
                    imm.hideSoftInputFromWindow(getBridge().getWebView().getWindowToken(), 0);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Failed to hide IME");
            }
        });
    }
}
