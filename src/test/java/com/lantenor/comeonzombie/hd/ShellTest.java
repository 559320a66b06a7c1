/*
 * Tests MainActivity's shell around the page. This covers the window setup at launch, how the
 * WebViewClient serves and blocks URLs, and live mode with its pill and its fallback on error. It
 * also covers the back key, the lifecycle calls passed on to the WebView, clearing a stale overlay
 * when the bundled build id changes, and console logging. Each test launches its own Page. Files
 * and preferences meant to be seen at launch are written before new Page(); the overlay files in
 * servingRules are written after it.
 */
package com.lantenor.comeonzombie.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 9 to 13: the shell around the page. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The tag under which the app's console messages are logged.
     */
    private static final String TAG = "ComeOnZombieHD";
    private static final String ASSETS = "https://appassets.androidplatform.net/";
    private static final String DEV = "http://127.0.0.1:5173";
    /**
     * A mask of the three immersive flags. The tests AND the visibility with it, so other flags do
     * not affect the result.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static void write(File file, String text) throws IOException {
        // mkdirs creates folders such as hot_www/x; its return value is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns true when the client stops the WebView from navigating to url. The request is marked
     * as a main-frame load.
     */
    private static boolean blocks(Page page, String url) {
        return page.shadow.getWebViewClient().shouldOverrideUrlLoading(page.webView, Page.request(url, true));
    }

    @Test
    public void launchShowsTheGameFullScreen() {
        Page page = new Page();
        assertTrue((page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIVE, page.activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
        // The status bar colour must be exactly #09070a.
        assertEquals(Color.parseColor("#09070a"), page.activity.getWindow().getStatusBarColor());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page.shadow.getJavascriptInterface("CoZNativeUpdater"));
        assertEquals(View.GONE, page.pill.getVisibility());
        // loaded was read when Page was built, so it holds the URL loaded at launch.
        assertEquals(Page.ENTRY_URL, page.loaded);
    }

    @Test
    public void servesBundledFilesWithHeaders() throws Exception {
        WebResourceResponse index = new Page().serve(Page.ENTRY_URL);
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        assertEquals("UTF-8", index.getEncoding());
        // Each bundled response carries a wildcard CORS header and a Cache-Control header
        // containing no-cache.
        assertEquals("*", index.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertTrue(index.getResponseHeaders().get("Cache-Control").contains("no-cache"));
        assertTrue(Page.body(index).contains("<html"));
    }

    @Test
    public void servingRules() throws Exception {
        Page page = new Page();
        // The overlay is written after launch yet is still served, so the app reads hot_www on
        // each request, and an overlay file wins over the bundled one.
        write(new File(filesDir(), "hot_www/index.html"), "overlay");
        write(new File(filesDir(), "hot_www/x/app.js"), "x");
        assertEquals("overlay", Page.body(page.serve(Page.ENTRY_URL)));
        // A missing asset gets a 404 response from the app rather than null, so the WebView never
        // fetches asset-host URLs itself.
        assertEquals(404, page.serve(ASSETS + "missing.js").getStatusCode());
        // A path containing ".." is refused with 404, even though x/../index.html names an overlay
        // file that exists.
        assertEquals(404, page.serve(ASSETS + "x/../index.html").getStatusCode());
        // Other origins return null, which leaves those requests to the WebView.
        assertNull(page.serve(DEV + "/index.html"));
    }

    @Test
    public void navigationStaysOnTheAssetHost() {
        Page page = new Page();
        assertFalse(blocks(page, ASSETS + "level2.html"));
        assertTrue(blocks(page, "https://example.com/"));
    }

    @Test
    public void devServerOriginIsAllowedOnlyInLiveMode() throws Exception {
        Page page = new Page();
        // The dev origin is blocked until live mode opens. Even then only that origin is allowed:
        // the same host on port 5174 stays blocked.
        assertTrue(blocks(page, DEV + "/src/main.js"));
        page.call("openLiveHmr", DEV);
        assertFalse(blocks(page, DEV + "/src/main.js"));
        assertTrue(blocks(page, "http://127.0.0.1:5174/"));
        page.call("exitLiveHmr");
        assertTrue(blocks(page, DEV + "/src/main.js"));
    }

    @Test
    public void liveModeOpensAndLeaves() throws Exception {
        Page page = new Page();
        // The address without a scheme but with a trailing slash is accepted. The loaded URL is
        // the dev origin plus "/?hmr=" and a value the test does not check.
        assertEquals("ok", page.call("openLiveHmr", "127.0.0.1:5173/"));
        assertTrue(page.loaded.startsWith(DEV + "/?hmr="));
        assertEquals(View.VISIBLE, page.pill.getVisibility());
        assertEquals("live-hmr", page.status().getString("activeLayer"));

        assertEquals("ok", page.call("exitLiveHmr"));
        assertEquals(Page.ENTRY_URL, page.loaded);
        assertEquals(View.GONE, page.pill.getVisibility());

        page.call("openLiveHmr", DEV);
        // The click does not go through Page.call, so loaded is stale; the shadow is read
        // directly. The click leaves live mode just as exitLiveHmr does.
        page.pill.performClick();
        assertEquals(Page.ENTRY_URL, page.shadow.getLastLoadedUrl());
        assertEquals(View.GONE, page.pill.getVisibility());
    }

    @Test
    public void openLiveHmrRejectsNonHttpAndBlank() throws Exception {
        Page page = new Page();
        // Both calls return "invalid", and since Page.call cleared the last URL, null proves no
        // page was loaded.
        assertEquals("invalid", page.call("openLiveHmr", "ftp://example.com"));
        assertEquals("invalid", page.call("openLiveHmr", " "));
        assertNull(page.loaded);
    }

    @Test
    public void mainFrameErrorInLiveModeGoesBackToTheBundle() throws Exception {
        Page page = new Page();
        page.call("openLiveHmr", DEV);
        WebViewClient client = page.shadow.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        };
        // A main-frame connection error in live mode posts the switch back, so the main looper is
        // idled before the checks. The toast text must match this exact Chinese string.
        client.onReceivedError(page.webView, Page.request(DEV + "/", true), error);
        ShadowLooper.idleMainLooper();
        assertEquals(Page.ENTRY_URL, page.shadow.getLastLoadedUrl());
        assertEquals("無法連線開發伺服器，已切回離線版", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.pill.getVisibility());
    }

    @Test
    public void backSendsEscapeToThePage() {
        Page page = new Page();
        // Back is passed to the page as an Escape key event through evaluated JavaScript, and the
        // activity does not finish.
        page.activity.onBackPressed();
        assertTrue(page.shadow.getLastEvaluatedJavascript().contains("key:'Escape'"));
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void lifeCycleReachesTheWebView() {
        Page page = new Page();
        page.controller.pause();
        assertTrue(page.shadow.wasOnPauseCalled());
        page.controller.resume();
        assertTrue(page.shadow.wasOnResumeCalled());
        View decor = page.activity.getWindow().getDecorView();
        // The flags are cleared first, so the immersive bits seen afterwards can only come from
        // onWindowFocusChanged(true) setting them again.
        decor.setSystemUiVisibility(0);
        page.activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        page.controller.pause().stop().destroy();
        assertTrue(page.shadow.wasDestroyCalled());
        // After destroy, the WebView is destroyed and detached from its parent.
        assertNull(page.webView.getParent());
    }

    @Test
    public void apkUpgradeDropsAStaleOverlay() throws Exception {
        // commit() writes the old build id synchronously before launch. A stored id that differs
        // from builtin-1.1.1 makes launch delete all three overlay folders and store the current
        // id.
        prefs().edit().putString("last_builtin_build_id", "builtin-1.0.0").commit();
        for (String dir : new String[] {"hot_www", "hot_www_stage", "hot_www_old"}) {
            write(new File(filesDir(), dir + "/index.html"), "old");
        }
        new Page();
        assertFalse(new File(filesDir(), "hot_www").exists());
        assertFalse(new File(filesDir(), "hot_www_stage").exists());
        assertFalse(new File(filesDir(), "hot_www_old").exists());
        assertEquals("builtin-1.1.1", prefs().getString("last_builtin_build_id", ""));
    }

    @Test
    public void sameApkBuildKeepsTheOverlay() throws Exception {
        // When the stored id equals the bundled build, launch leaves the overlay untouched.
        prefs().edit().putString("last_builtin_build_id", "builtin-1.1.1").commit();
        write(new File(filesDir(), "hot_www/index.html"), "overlay");
        new Page();
        assertTrue(new File(filesDir(), "hot_www/index.html").isFile());
    }

    @Test
    public void consoleMessagesAreLoggedAtTheirLevel() {
        Page page = new Page();
        for (ConsoleMessage.MessageLevel level : new ConsoleMessage.MessageLevel[] {
                ConsoleMessage.MessageLevel.ERROR, ConsoleMessage.MessageLevel.WARNING,
                ConsoleMessage.MessageLevel.LOG}) {
            page.shadow.getWebChromeClient().onConsoleMessage(new ConsoleMessage(level.name(), "game.js", 7, level));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(Log.ERROR, find(logs, "ERROR (game.js:7)").type);
        assertEquals(Log.WARN, find(logs, "WARNING (game.js:7)").type);
        assertEquals(Log.INFO, find(logs, "LOG (game.js:7)").type);
    }

    /**
     * Returns the first log item whose text matches exactly, or fails the test with the text that
     * is missing.
     */
    private static ShadowLog.LogItem find(List<ShadowLog.LogItem> logs, String msg) {
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.equals(msg)) return item;
        }
        throw new AssertionError("not logged: " + msg);
    }

    private static SharedPreferences prefs() {
        // The file name and key must match the ones the app uses, or the upgrade tests would set a
        // preference the app never reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("coz_hot_prefs", Context.MODE_PRIVATE);
    }
}
