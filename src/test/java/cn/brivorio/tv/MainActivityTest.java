/*
 * Drives MainActivity under Robolectric. On launch it must keep the screen on, load the local home
 * page into the WebView and answer /api/status. It must call fit after a page finishes, reload
 * home after a load error, forward D-pad keys to page JavaScript and serve the reader and config
 * pages, with other paths returning 404. close skips teardown when app is null, which the launch
 * test relies on after destroying the activity itself.
 */
package cn.brivorio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "http://127.0.0.1:8088/";
    private ActivityController<MainActivity> app;

    @Before public void launch() { app = Api.start(); }

    @After public void close() { if (app != null) app.pause().stop().destroy(); }

    /**
     * Assumes the WebView is the first child of the activity's content view.
     */
    private WebView webView() {
        ViewGroup content = app.get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    private ShadowWebView web() { return shadowOf(webView()); }

    @Test
    public void launchServesHomeAndStopsOnDestroy() throws Exception {
        MainActivity a = app.get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(HOME, web().getLastLoadedUrl());
        assertEquals("BrivorioTV", Api.json("/api/status").getString("app"));
        assertEquals("BrivorioTV", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());

        WebView w = webView();
        web().getWebViewClient().onPageFinished(w, HOME);
        // The fit call is only seen after the main looper has run, so the activity posts it rather
        // than evaluating it inline.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("window.fit && fit()", web().getLastEvaluatedJavascript());

        w.loadUrl("about:blank");
        // about:blank is loaded first, so returning to HOME within two seconds of looper time
        // proves the activity reloaded after the host-lookup error.
        web().getWebViewClient().onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "net", HOME);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(HOME, web().getLastLoadedUrl());

        app.pause().stop().destroy();
        app = null;
        // After destroy, connecting to 8088 must be refused; any successful connection fails the
        // test.
        try { new Socket("127.0.0.1", 8088).close(); throw new AssertionError("8088 still open"); }
        catch (ConnectException expected) {}
    }

    @Test
    public void remoteKeysReachThePage() {
        MainActivity a = app.get();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("window.handleKey && handleKey('UP')", web().getLastEvaluatedJavascript());
        // An unhandled key returns false and evaluates no script, so the last script is still the
        // UP call.
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)));
        assertEquals("window.handleKey && handleKey('UP')", web().getLastEvaluatedJavascript());
    }

    @Test
    public void pagesAreServed() throws Exception {
        String reader = Api.get("/");
        assertTrue(reader.contains("function handleKey(") && reader.contains("function fit("));
        String config = Api.get("/config");
        assertTrue(config.contains("<form") && config.contains("name=\"proto\"") && config.contains("/api/test"));
        // status is used because Api.get would throw on the expected 404.
        assertEquals(404, Api.status("/favicon.ico"));
        assertEquals(404, Api.status("/nothing"));
    }
}
