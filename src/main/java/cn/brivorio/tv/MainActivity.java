/*
 * Runs a full-screen WebView that shows pages from an HttpServer on this device, which onCreate
 * starts just before loading the home page and onDestroy stops. Remote-control key presses are
 * caught before the WebView sees them, turned into action names by map, and handed to the page's
 * JavaScript handleKey function. After every page load the page's fit function is called twice.
 * Any load error on the home URL schedules another load 1200 ms later, so the page keeps retrying
 * until it loads.
 */
package cn.brivorio.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 全屏承载 WebView，加载本机 HttpServer 的页面；用户按键转成 JS 调用传给前端。 */
public class MainActivity extends Activity {
    private static final int PORT = 8088;
    /**
     * Loopback address, so the page only ever comes from this device's own server; onReceivedError
     * and ReloadTask compare against this exact string.
     */
    private static final String HOME = "http://127.0.0.1:" + PORT + "/";
    private WebView web;
    private HttpServer server;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideBars();

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setDefaultTextEncodingName("utf-8");
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Lets page media start without a tap on API levels where the check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) s.setMediaPlaybackRequiresUserGesture(false);
        WebView.setWebContentsDebuggingEnabled(true);
        web.setBackgroundColor(0xFF0A0C12);
        web.setWebViewClient(new MjWebViewClient());
        web.setWebChromeClient(new WebChromeClient());

        // The server is created and started before loadUrl is issued; if the first load still
        // fails, MjWebViewClient retries it.
        server = new HttpServer(this, PORT);
        server.start();
        web.loadUrl(HOME);
    }

    /**
     * Sticky immersive mode lets a swipe show the bars briefly before they hide again; the layout
     * flags place content where the bars would be, so the page size does not change when they
     * appear.
     */
    private void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can clear these flags while focus is elsewhere, so they are set again each
        // time the window regains focus.
        if (hasFocus) hideBars();
    }

    /** 机顶盒遥控按键 → JS handleKey(动作) */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down is translated. A mapped key-down is consumed, so BACK never reaches the
        // activity's default back handling and the page alone decides what it does; key-up and
        // unmapped keys go to the default path.
        if (e.getAction() == KeyEvent.ACTION_DOWN && web != null) {
            String k = map(e.getKeyCode());
            if (k != null) {
                // k is always one of map's fixed literals, so it needs no escaping. The
                // window.handleKey guard makes this a no-op when the page has not defined it.
                // Example: DPAD_LEFT becomes handleKey('LEFT').
                web.evaluateJavascript("window.handleKey && handleKey('" + k + "')", null);
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Several physical keys collapse into one action: centre, Enter, numpad Enter and Space all
     * give OK. Only digits 1 to 8 are mapped, so 0 and 9 return null and get default handling.
     */
    private static String map(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:    return "UP";
            case KeyEvent.KEYCODE_DPAD_DOWN:  return "DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT:  return "LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "RIGHT";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                return "OK";
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return "BACK";
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
                return "MENU";
            case KeyEvent.KEYCODE_H:
                return "H";
            case KeyEvent.KEYCODE_G:
                return "GUIDE";
            case KeyEvent.KEYCODE_1: return "1";
            case KeyEvent.KEYCODE_2: return "2";
            case KeyEvent.KEYCODE_3: return "3";
            case KeyEvent.KEYCODE_4: return "4";
            case KeyEvent.KEYCODE_5: return "5";
            case KeyEvent.KEYCODE_6: return "6";
            case KeyEvent.KEYCODE_7: return "7";
            case KeyEvent.KEYCODE_8: return "8";
            default: return null;
        }
    }

    private final class MjWebViewClient extends WebViewClient {
        /**
         * Returning false keeps every navigation inside this WebView rather than handing it to
         * another app.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return false; }

        @Override
        public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
            // Only a failure of the exact home URL triggers a reload; each failure posts its own
            // ReloadTask.
            if (HOME.equals(failingUrl)) {
                web.postDelayed(new ReloadTask(), 1200);
            }
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            // 页面就绪后让前端按当前视口重算一次（兜底自适应）
            web.postDelayed(new FitTask(), 120);
            // Two passes, at 120 ms and 700 ms after load; fit must therefore tolerate repeated
            // calls, and the window.fit guard makes a missing function harmless.
            web.postDelayed(new FitTask(), 700);
        }
    }

    private final class ReloadTask implements Runnable {
        /**
         * Posted through the WebView's handler, so it runs on the UI thread where WebView calls
         * belong.
         */
        @Override public void run() { web.loadUrl(HOME); }
    }

    private final class FitTask implements Runnable {
        @Override public void run() {
            web.evaluateJavascript("window.fit && fit()", null);
        }
    }

    @Override
    protected void onDestroy() {
        // server is null only when onCreate ended before creating it.
        if (server != null) server.stop();
        super.onDestroy();
    }
}
