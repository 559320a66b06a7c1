package com.lantenor.comeonzombie.hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native OTA shell.
 *
 *   - Bundles `www/` in the APK assets.
 *   - At runtime, the game checks the server's `hot-manifest.json` and
 *     streams a delta into app-private `filesDir/hot_www/`.
 *   - At page-load time we serve assets with this priority:
 *         1. hot overlay  (filesDir/hot_www/<path>)
 *         2. offline APK assets (assets/www/<path>)
 *   - `liveDevMode`: when active, the WebView loads `<server>/?hmr=...`
 *     directly from the dev server.
 *   - The chosen server URL is persisted in `coz_hot_prefs`.
 */
public class MainActivity extends Activity {

    private static final String TAG = "ComeOnZombieHD";

    // Virtual host that the WebView treats as a normal HTTPS origin so that
    // ES modules / fetch / cookies all behave like a real web app.
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String ENTRY_URL = "https://" + ASSET_HOST + "/index.html";

    // Persisted server URL chosen from the WebView.
    private static final String PREFS_NAME = "coz_hot_prefs";
    private static final String PREF_SERVER_URL = "saved_server_url";
    // Tracks which APK buildId the current `hot_www/` overlay was sanitized
    // against. On every boot we compare the current builtin `buildId`
    // against this stored value; on mismatch we wipe the overlay so the
    // new APK's content wins.
    private static final String PREF_LAST_BUILTIN_BUILD = "last_builtin_build_id";
    // Stable hot-manifest filename and OTA path prefix on the server.
    private static final String HOT_MANIFEST_NAME = "hot-manifest.json";
    private static final String HOT_OTA_PREFIX = "/__hot_ota__/";

    // APK version reported through the status bridge.
    private static final String APK_VERSION = "1.1.1";

    // Background painted under the WebView.
    private static final int BG_COLOR = Color.parseColor("#09070a");

    private WebView webView;

    // ---- Hot-OTA state ----
    private File hotWwwDir;       // filesDir/hot_www  (live overlay)
    private File hotStageDir;     // filesDir/hot_www_stage (transient download staging)
    private File hotOldDir;       // filesDir/hot_www_old   (transient swap helper)
    private SharedPreferences hotPrefs;

    private final AtomicBoolean updateBusy = new AtomicBoolean(false);

    // ---- Live HMR dev-mode state ----
    // When `liveDevMode` is true, the WebView is currently connected to a
    // dev server; its origin is kept in `liveDevOrigin` so same-origin
    // navigation stays inside the WebView.
    private volatile boolean liveDevMode = false;
    private volatile String liveDevOrigin = null;
    private volatile String currentLoadedUrl = ENTRY_URL;

    // Cached `buildId` of the APK's bundled `assets/www/hot-manifest.json`,
    // populated by `reconcileApkUpgradeOverlay()` on boot. The delta planner
    // uses it as the current build when no hot overlay is present.
    // May be "" when the manifest is missing/unparsable.
    private volatile String builtinBuildId = "";

    // ---- Persistent live-HMR pill view ----
    // The pill is a native view at the Activity root (not part of the page),
    // so it stays visible across page reloads during a dev session.
    private TextView liveHmrPill;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---- Init hot-OTA paths & prefs BEFORE WebView setup, so the
        //      shouldInterceptRequest hook (which reads hotWwwDir) can
        //      safely fire on the very first request. ----
        hotPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        hotWwwDir = new File(getFilesDir(), "hot_www");
        hotStageDir = new File(getFilesDir(), "hot_www_stage");
        hotOldDir = new File(getFilesDir(), "hot_www_old");
        // If the bundled APK has changed since the overlay was last
        // applied, stale hot-OTA files get wiped.
        reconcileApkUpgradeOverlay();

        // ---- Window setup ----
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawable(new ColorDrawable(BG_COLOR));
        window.setStatusBarColor(BG_COLOR);
        window.setNavigationBarColor(BG_COLOR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Render fullscreen across notches/cutouts on Android 9+.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // ---- WebView ----
        webView = new WebView(this);
        webView.setBackgroundColor(BG_COLOR);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; // suppress text-selection menus
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        // Assets are served through the virtual host, not file:// URLs.
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Bridge for hot-update and live-HMR control from the page.
        webView.addJavascriptInterface(new CoZNativeUpdater(), "CoZNativeUpdater");

        webView.setWebViewClient(new LocalAssetWebViewClient());
        webView.setWebChromeClient(new GameWebChromeClient());

        // Wrap the WebView in a FrameLayout so we can float the native
        // live-HMR pill above it.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG_COLOR);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        liveHmrPill = buildLiveHmrPill();
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pillLp.topMargin = dpToPx(6);
        root.addView(liveHmrPill, pillLp);

        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        applyImmersiveFullscreen();

        // ---- Load ----
        currentLoadedUrl = ENTRY_URL;
        webView.loadUrl(ENTRY_URL);
    }

    /**
     * Build the floating "即時開發連線中 · 點此回離線版" pill. Hidden by
     * default; toggled by `openLiveHmr` / `exitLiveHmr`. Tapping it
     * returns to the offline bundle.
     */
    private TextView buildLiveHmrPill() {
        TextView pill = new TextView(this);
        pill.setText("⚡ 即時開發連線中 · 點此回離線版");
        pill.setTextColor(Color.parseColor("#fff7d6"));
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        int padH = dpToPx(12);
        int padV = dpToPx(4);
        pill.setPadding(padH, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#CC7c1d0d"));
        bg.setStroke(dpToPx(1), Color.parseColor("#ffd644"));
        bg.setCornerRadius(dpToPx(14));
        pill.setBackground(bg);
        pill.setVisibility(View.GONE);
        pill.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exitLiveHmrInternal(false);
            }
        });
        return pill;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Detect APK upgrades by comparing the bundled `assets/www/hot-manifest.json`
     * `buildId` against the value persisted at last boot. On mismatch:
     *
     *   1. Wipe `filesDir/hot_www`, `hot_www_stage`, `hot_www_old`.
     *   2. Persist the new builtin `buildId`.
     *
     * If the bundled manifest is missing or has no `buildId`, nothing is
     * wiped and the stored value is left unchanged.
     */
    private void reconcileApkUpgradeOverlay() {
        JSONObject builtin = readBuiltinManifest();
        builtinBuildId = (builtin != null) ? builtin.optString("buildId", "") : "";
        String storedBuildId = hotPrefs.getString(PREF_LAST_BUILTIN_BUILD, "");

        if (builtinBuildId.isEmpty() || builtinBuildId.equals(storedBuildId)) {
            return;   // Same APK OR no change detected — nothing to do.
        }

        Log.i(TAG, "Detected APK builtin build change ("
                + storedBuildId + " -> " + builtinBuildId + "); clearing stale hot_www.");
        deleteRecursively(hotWwwDir);
        deleteRecursively(hotStageDir);
        deleteRecursively(hotOldDir);

        // Persist the new APK as the latest authoritative source. Does NOT
        // touch `PREF_SERVER_URL`, so the saved server survives the APK swap.
        hotPrefs.edit().putString(PREF_LAST_BUILTIN_BUILD, builtinBuildId).apply();
    }

    private void applyImmersiveFullscreen() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        applyImmersiveFullscreen();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveFullscreen();
        }
    }

    @Override
    public void onBackPressed() {
        // Forward Android back button to the page as an Escape key press
        // instead of leaving the app.
        if (webView != null) {
            String js = "(function(){var evt=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,which:27,bubbles:true,cancelable:true});"
                    + "window.dispatchEvent(evt);document.dispatchEvent(evt);})();";
            webView.evaluateJavascript(js, null);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ----------------------------------------------------------------
    //  Live HMR dev-mode helpers (called from JS bridge)
    // ----------------------------------------------------------------

    private void exitLiveHmrInternal(final boolean fromError) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                liveDevMode = false;
                liveDevOrigin = null;
                if (liveHmrPill != null) liveHmrPill.setVisibility(View.GONE);
                if (fromError) {
                    Toast.makeText(MainActivity.this,
                            "無法連線開發伺服器，已切回離線版", Toast.LENGTH_LONG).show();
                }
                if (webView != null) {
                    currentLoadedUrl = ENTRY_URL;
                    webView.loadUrl(ENTRY_URL);
                }
            }
        });
    }

    private static String extractOrigin(Uri uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return "";
        int port = uri.getPort();
        String base = uri.getScheme().toLowerCase(Locale.US) + "://"
                + uri.getHost().toLowerCase(Locale.US);
        return port >= 0 ? (base + ":" + port) : base;
    }

    /**
     * Push a JSON event back to the WebView via
     * `window.dispatchEvent(new CustomEvent('coz-hot-event', ...))`. The
     * injected JS swallows any error inside a try/catch so malformed
     * payloads can never break the running game.
     */
    private void emitHotEvent(JSONObject payload) {
        if (payload == null) return;
        final String quoted = JSONObject.quote(payload.toString());
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView == null) return;
                String js = "(function(){try{var d=JSON.parse(" + quoted + ");"
                        + "window.dispatchEvent(new CustomEvent('coz-hot-event',{detail:d}));"
                        + "}catch(e){}})();";
                webView.evaluateJavascript(js, null);
            }
        });
    }

    private void emitHotError(String action, String message) {
        JSONObject err = new JSONObject();
        try {
            err.put("phase", "error");
            err.put("action", action);
            err.put("message", message == null ? "Unknown error" : message);
        } catch (JSONException ignore) { /* not thrown for these keys and values */ }
        emitHotEvent(err);
    }

    private void finishApplyAndReload(String remoteBuildId, int downloadedFiles, long downloadedBytes) {
        JSONObject ev = new JSONObject();
        try {
            ev.put("phase", "applied");
            ev.put("action", "apply");
            ev.put("remoteBuildId", remoteBuildId);
            ev.put("downloadedFiles", downloadedFiles);
            ev.put("downloadedBytes", downloadedBytes);
        } catch (JSONException ignore) { /* see emitHotError */ }
        emitHotEvent(ev);

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Applying a fresh hot update always exits any pending
                // live-HMR connection: the user is in offline-bundle mode
                // post-reload, the persistent pill view hides accordingly.
                liveDevMode = false;
                liveDevOrigin = null;
                if (liveHmrPill != null) liveHmrPill.setVisibility(View.GONE);
                if (webView != null) {
                    // Tear down any cached JS/CSS, then reload from the new
                    // overlay. The shouldInterceptRequest hook will pick up
                    // freshly-written files transparently.
                    webView.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (webView != null) {
                                webView.clearCache(true);
                                currentLoadedUrl = ENTRY_URL;
                                webView.loadUrl(ENTRY_URL);
                            }
                        }
                    }, 350);
                }
            }
        });
    }

    // ----------------------------------------------------------------
    //  Local asset server override (WebViewClient inner class)
    // ----------------------------------------------------------------

    private final class LocalAssetWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request != null ? request.getUrl() : null;
            if (uri == null) return true;
            if (ASSET_HOST.equalsIgnoreCase(uri.getHost())) {
                return false; // keep navigation inside the WebView (offline www)
            }
            // In dev-mode + same-origin to the connected dev server → keep
            // navigation inside the WebView. Anything else is blocked.
            if (liveDevMode && liveDevOrigin != null && liveDevOrigin.equalsIgnoreCase(extractOrigin(uri))) {
                return false;
            }
            return true; // block external nav entirely (kiosk-style)
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Mirror the loaded URL for the status bridge.
            if (url != null) {
                currentLoadedUrl = url;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // If the live dev server became unreachable mid-session, fall
            // back to the offline bundle so the player keeps a playable
            // game instead of staring at a blank WebView.
            if (liveDevMode && request != null && request.isForMainFrame()) {
                Log.w(TAG, "Live dev server unreachable; falling back to local offline APK assets.");
                exitLiveHmrInternal(true);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request == null || request.getUrl() == null) {
                return super.shouldInterceptRequest(view, request);
            }
            Uri uri = request.getUrl();
            if (!ASSET_HOST.equalsIgnoreCase(uri.getHost())) {
                return super.shouldInterceptRequest(view, request);
            }

            String rawPath = uri.getPath();
            String relPath = normalizeAssetPath(rawPath);
            if (relPath == null) {
                return createNotFoundResponse();
            }

            // ----- 1) Hot-OTA overlay: serve from filesDir/hot_www/<rel> if
            //         the file is present and readable. -----
            try {
                if (hotWwwDir != null && hotWwwDir.isDirectory()) {
                    File overlay = resolveSafeChild(hotWwwDir, relPath);
                    if (overlay.isFile() && overlay.canRead()) {
                        FileInputStream fileIn = new FileInputStream(overlay);
                        String mimeType = getMimeType(relPath);
                        String encoding = isUtf8MimeType(mimeType) ? "UTF-8" : null;
                        return new WebResourceResponse(
                                mimeType,
                                encoding,
                                200,
                                "OK",
                                createResponseHeaders(),
                                fileIn
                        );
                    }
                }
            } catch (IOException overlayErr) {
                Log.w(TAG, "Hot overlay read error for " + relPath + ": " + overlayErr.getMessage());
                // Fall through to the offline asset copy.
            }

            // ----- 2) Offline APK asset fallback:
            //         `appassets.androidplatform.net/<path>` -> `assets/www/<path>`. -----
            try {
                InputStream in = getAssets().open("www/" + relPath);
                String mimeType = getMimeType(relPath);
                String encoding = isUtf8MimeType(mimeType) ? "UTF-8" : null;

                // Same headers across all assets (Access-Control-Allow-Origin: *
                // for ES module imports across the virtual host).
                Map<String, String> headers = createResponseHeaders();

                return new WebResourceResponse(
                        mimeType,
                        encoding,
                        200,
                        "OK",
                        headers,
                        in
                );
            } catch (IOException e) {
                Log.w(TAG, "Asset not found: www/" + relPath);
                return createNotFoundResponse();
            }
        }
    }

    // ----------------------------------------------------------------
    //  WebView chrome client — surfaces JS errors into Logcat for
    //  on-device debugging without an attached DevTools.
    // ----------------------------------------------------------------

    private static final class GameWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage == null) return true;
            String line = consoleMessage.message() + " ("
                    + consoleMessage.sourceId() + ":"
                    + consoleMessage.lineNumber() + ")";
            ConsoleMessage.MessageLevel lvl = consoleMessage.messageLevel();
            if (lvl == ConsoleMessage.MessageLevel.ERROR) {
                Log.e(TAG, line);
            } else if (lvl == ConsoleMessage.MessageLevel.WARNING) {
                Log.w(TAG, line);
            } else {
                Log.i(TAG, line);
            }
            return true;
        }
    }

    // ----------------------------------------------------------------
    //  Bridge exposed to the WebView as `window.CoZNativeUpdater`.
    //  Check/apply run on a background thread and emit JSON events back
    //  through the `coz-hot-event` CustomEvent dispatched on `window`.
    // ----------------------------------------------------------------

    private final class CoZNativeUpdater {

        /** Synchronous status snapshot. */
        @JavascriptInterface
        public String getStatusJson() {
            JSONObject out = new JSONObject();
            JSONObject hot = readHotManifest();
            String hotBuildId = hot != null ? hot.optString("buildId", "") : "";
            String hotBuiltAt = hot != null ? hot.optString("builtAt", "") : "";
            int hotOverlayFiles = countOverlayFiles(hotWwwDir);
            String layer;
            if (liveDevMode) {
                layer = "live-hmr";
            } else if (!hotBuildId.isEmpty() && hotOverlayFiles > 0) {
                layer = "hot";
            } else {
                layer = "builtin";
            }
            try {
                out.put("isAndroidApk", true);
                out.put("apkVersion", APK_VERSION);
                out.put("activeLayer", layer);
                out.put("builtinBuildId", builtinBuildId);
                out.put("hotBuildId", hotBuildId);
                out.put("hotBuiltAt", hotBuiltAt);
                out.put("hotOverlayFiles", hotOverlayFiles);
                out.put("savedServerUrl", hotPrefs.getString(PREF_SERVER_URL, ""));
                out.put("currentUrl", currentLoadedUrl);
                out.put("busy", updateBusy.get());
            } catch (JSONException ignore) { /* not thrown for these keys and values */ }
            return out.toString();
        }

        /** Persist a chosen server URL; returns the normalized URL. */
        @JavascriptInterface
        public String setServerUrl(String url) {
            String normalized = normalizeBaseUrl(url);
            if (!normalized.isEmpty()) {
                hotPrefs.edit().putString(PREF_SERVER_URL, normalized).apply();
            }
            return normalized;
        }

        /** Lightweight: fetch hot-manifest.json + delta plan, no downloads. */
        @JavascriptInterface
        public void checkHotUpdate(final String url) {
            final String base = normalizeBaseUrl(url);
            if (base.isEmpty()) {
                emitHotError("check", "Invalid server URL");
                return;
            }
            hotPrefs.edit().putString(PREF_SERVER_URL, base).apply();
            if (!updateBusy.compareAndSet(false, true)) {
                emitHotError("check", "Another update task is already running");
                return;
            }
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject start = new JSONObject();
                        start.put("phase", "checking");
                        start.put("action", "check");
                        emitHotEvent(start);

                        String manifestUrl = base + HOT_OTA_PREFIX + HOT_MANIFEST_NAME;
                        String text = httpGetText(manifestUrl);
                        JSONObject remote = new JSONObject(text);
                        DeltaPlan plan = computeDeltaPlan(remote);

                        JSONObject out = new JSONObject();
                        out.put("phase", "checked");
                        out.put("action", "check");
                        out.put("remoteBuildId", plan.remoteBuildId);
                        out.put("remoteBuiltAt", plan.remoteBuiltAt);
                        out.put("remoteVersion", remote.optString("version", ""));
                        out.put("remoteNotes", remote.optString("notes", ""));
                        out.put("downloadCount", plan.toDownload.size());
                        out.put("downloadBytes", plan.downloadBytes);
                        out.put("keepCount", plan.toKeepFromOverlay.size());
                        out.put("builtinCount", plan.useBuiltinCount);
                        out.put("isUpToDate", plan.isUpToDate);
                        emitHotEvent(out);
                    } catch (Exception err) {
                        Log.w(TAG, "checkHotUpdate failed: " + err.getMessage());
                        emitHotError("check", err.getMessage());
                    } finally {
                        updateBusy.set(false);
                    }
                }
            }, "coz-hot-check").start();
        }

        /** Heavy: download missing files, swap hot_www, then reload page. */
        @JavascriptInterface
        public void applyHotUpdate(final String url) {
            // In live mode the page is the dev server's: it may not install an overlay.
            if (liveDevMode) {
                emitHotError("apply", "Not available in live dev mode");
                return;
            }
            final String base = normalizeBaseUrl(url);
            if (base.isEmpty()) {
                emitHotError("apply", "Invalid server URL");
                return;
            }
            hotPrefs.edit().putString(PREF_SERVER_URL, base).apply();
            if (!updateBusy.compareAndSet(false, true)) {
                emitHotError("apply", "Another update task is already running");
                return;
            }
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // 1) Fetch manifest + plan delta.
                        JSONObject start = new JSONObject();
                        start.put("phase", "checking");
                        start.put("action", "apply");
                        emitHotEvent(start);

                        String manifestUrl = base + HOT_OTA_PREFIX + HOT_MANIFEST_NAME;
                        String manifestText = httpGetText(manifestUrl);
                        JSONObject remote = new JSONObject(manifestText);
                        DeltaPlan plan = computeDeltaPlan(remote);

                        if (plan.isUpToDate) {
                            JSONObject upToDate = new JSONObject();
                            upToDate.put("phase", "up-to-date");
                            upToDate.put("action", "apply");
                            upToDate.put("remoteBuildId", plan.remoteBuildId);
                            upToDate.put("downloadCount", 0);
                            upToDate.put("downloadBytes", 0);
                            emitHotEvent(upToDate);
                            return;
                        }

                        // Remote build is the APK builtin with nothing to
                        // fetch or keep: drop the overlay and serve builtin.
                        if (plan.toDownload.isEmpty() && plan.toKeepFromOverlay.isEmpty()
                                && plan.remoteBuildId.equals(builtinBuildId)) {
                            deleteRecursively(hotWwwDir);
                            deleteRecursively(hotStageDir);
                            deleteRecursively(hotOldDir);
                            finishApplyAndReload(plan.remoteBuildId, 0, 0L);
                            return;
                        }

                        // 2) Build the staging snapshot. We always wipe
                        //    staging first so partial state from a crashed
                        //    previous run cannot poison the new build.
                        deleteRecursively(hotStageDir);
                        if (!hotStageDir.mkdirs() && !hotStageDir.isDirectory()) {
                            throw new IOException("Failed to create staging directory");
                        }

                        // 3) Pre-copy unchanged files from the live overlay so
                        //    the staging directory becomes a complete snapshot
                        //    and hot_www is never mutated in place.
                        for (String keep : plan.toKeepFromOverlay) {
                            File src = resolveSafeChild(hotWwwDir, keep);
                            File dst = resolveSafeChild(hotStageDir, keep);
                            copyFile(src, dst);
                        }

                        // 4) Download all missing files (sha256-verified).
                        int totalFiles = plan.toDownload.size();
                        int completedFiles = 0;
                        long totalBytes = plan.downloadBytes;
                        long downloadedBytes = 0;

                        for (DownloadItem item : plan.toDownload) {
                            JSONObject progress = new JSONObject();
                            progress.put("phase", "downloading");
                            progress.put("action", "apply");
                            progress.put("completedFiles", completedFiles);
                            progress.put("totalFiles", totalFiles);
                            progress.put("downloadedBytes", downloadedBytes);
                            progress.put("totalBytes", totalBytes);
                            progress.put("currentFile", item.relPath);
                            emitHotEvent(progress);

                            File target = resolveSafeChild(hotStageDir, item.relPath);
                            long got = downloadAndVerifyFile(
                                    base + HOT_OTA_PREFIX + encodeRelPath(item.relPath),
                                    target,
                                    item.sha256
                            );
                            completedFiles++;
                            downloadedBytes += got;
                        }

                        // 5) Save the manifest snapshot into staging so the
                        //    overlay reports which build it holds.
                        File stagedManifest = new File(hotStageDir, HOT_MANIFEST_NAME);
                        writeUtf8File(stagedManifest, manifestText);

                        // 6) Swap: hot_www -> hot_www_old (rename), then
                        //    stage -> hot_www (rename). If the second rename
                        //    fails, restore the rotated old_dir when possible.
                        deleteRecursively(hotOldDir);
                        boolean rotated = false;
                        if (hotWwwDir.exists()) {
                            rotated = hotWwwDir.renameTo(hotOldDir);
                            if (!rotated) {
                                // Rename failed: drop the live overlay instead.
                                deleteRecursively(hotWwwDir);
                            }
                        }
                        if (!hotStageDir.renameTo(hotWwwDir)) {
                            // Restore the previous overlay from old_dir.
                            if (rotated && hotOldDir.exists()) {
                                hotOldDir.renameTo(hotWwwDir);
                            }
                            throw new IOException("Failed to activate staged hot update");
                        }
                        deleteRecursively(hotOldDir);

                        finishApplyAndReload(plan.remoteBuildId, completedFiles, downloadedBytes);
                    } catch (Exception err) {
                        Log.w(TAG, "applyHotUpdate failed: " + err.getMessage());
                        deleteRecursively(hotStageDir);
                        emitHotError("apply", err.getMessage());
                    } finally {
                        updateBusy.set(false);
                    }
                }
            }, "coz-hot-apply").start();
        }

        /** Wipe the hot overlay — next page reload serves pure offline assets. */
        @JavascriptInterface
        public String resetHotUpdate() {
            if (updateBusy.get()) return "busy";
            deleteRecursively(hotWwwDir);
            deleteRecursively(hotStageDir);
            deleteRecursively(hotOldDir);
            // A full reset always drops the user back to the bundled
            // offline build; tear down any in-flight live HMR session
            // and reload from app-local assets.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    liveDevMode = false;
                    liveDevOrigin = null;
                    if (liveHmrPill != null) liveHmrPill.setVisibility(View.GONE);
                    if (webView != null) {
                        webView.clearCache(true);
                        currentLoadedUrl = ENTRY_URL;
                        webView.loadUrl(ENTRY_URL);
                    }
                }
            });
            return "ok";
        }

        /**
         * Enter Live HMR development mode: validate `url`, persist it,
         * then navigate the WebView to `<url>/?hmr=<timestamp>` so the
         * dev server serves the page directly. The native pill lets the
         * player tap to return to the offline APK bundle.
         */
        @JavascriptInterface
        public String openLiveHmr(String url) {
            final String base = normalizeBaseUrl(url);
            if (base.isEmpty()) return "invalid";
            Uri parsed = Uri.parse(base);
            String scheme = parsed.getScheme();
            String host = parsed.getHost();
            if (scheme == null || host == null) return "invalid";
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return "invalid";
            }
            final String origin = extractOrigin(parsed);
            hotPrefs.edit().putString(PREF_SERVER_URL, base).apply();
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    liveDevMode = true;
                    liveDevOrigin = origin;
                    if (liveHmrPill != null) liveHmrPill.setVisibility(View.VISIBLE);
                    if (webView != null) {
                        String target = base + "/?hmr=" + System.currentTimeMillis();
                        currentLoadedUrl = target;
                        webView.loadUrl(target);
                    }
                }
            });
            return "ok";
        }

        /** Return to the offline APK bundle (idempotent). */
        @JavascriptInterface
        public String exitLiveHmr() {
            exitLiveHmrInternal(false);
            return "ok";
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try { c.close(); } catch (IOException ignored) {}
        }
    }

    // ----------------------------------------------------------------
    //  Helper methods
    // ----------------------------------------------------------------

    private static String normalizeAssetPath(String rawPath) {
        if (rawPath == null || rawPath.isEmpty() || "/".equals(rawPath)) {
            return "index.html";
        }

        // Strip query/fragment if present.
        int qIdx = rawPath.indexOf('?');
        if (qIdx >= 0) rawPath = rawPath.substring(0, qIdx);
        int hIdx = rawPath.indexOf('#');
        if (hIdx >= 0) rawPath = rawPath.substring(0, hIdx);

        // Reject path traversal attempts.
        if (rawPath.indexOf('\\') >= 0 || rawPath.indexOf('\0') >= 0) return null;
        String[] segments = rawPath.split("/");
        StringBuilder out = new StringBuilder();
        for (String seg : segments) {
            if (seg.isEmpty()) continue;
            if (".".equals(seg) || "..".equals(seg) || seg.contains("..")) return null;
            if (out.length() > 0) out.append('/');
            out.append(seg);
        }
        if (out.length() == 0) return "index.html";
        if (rawPath.endsWith("/")) out.append("/index.html");
        return out.toString();
    }

    private static Map<String, String> createResponseHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
        return headers;
    }

    private static WebResourceResponse createNotFoundResponse() {
        Map<String, String> headers = createResponseHeaders();
        byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                headers,
                new ByteArrayInputStream(body)
        );
    }

    private static String getMimeType(String path) {
        int dotIdx = path.lastIndexOf('.');
        if (dotIdx < 0 || dotIdx == path.length() - 1) return "application/octet-stream";
        String ext = path.substring(dotIdx + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "html":
            case "htm":   return "text/html";
            case "js":
            case "mjs":   return "application/javascript";
            case "css":   return "text/css";
            case "json":  return "application/json";
            case "webmanifest": return "application/manifest+json";
            case "png":   return "image/png";
            case "jpg":
            case "jpeg":  return "image/jpeg";
            case "webp":  return "image/webp";
            case "svg":   return "image/svg+xml";
            case "mp3":   return "audio/mpeg";
            case "wav":   return "audio/wav";
            case "ogg":   return "audio/ogg";
            case "ttf":   return "font/ttf";
            case "woff2": return "font/woff2";
            default:      return "application/octet-stream";
        }
    }

    private static boolean isUtf8MimeType(String mimeType) {
        return mimeType.startsWith("text/")
                || "application/javascript".equals(mimeType)
                || "application/json".equals(mimeType)
                || "application/manifest+json".equals(mimeType)
                || "image/svg+xml".equals(mimeType);
    }

    // ================================================================
    //  Hot-OTA — file-system + manifest + delta helpers
    // ================================================================

    /** Pure POJO holding the outcome of `computeDeltaPlan`. */
    private static final class DeltaPlan {
        final String remoteBuildId;
        final String remoteBuiltAt;
        final List<DownloadItem> toDownload = new ArrayList<>();
        final List<String> toKeepFromOverlay = new ArrayList<>();
        int useBuiltinCount = 0;
        long downloadBytes = 0L;
        boolean isUpToDate = false;
        DeltaPlan(String remoteBuildId, String remoteBuiltAt) {
            this.remoteBuildId = remoteBuildId;
            this.remoteBuiltAt = remoteBuiltAt;
        }
    }

    private static final class DownloadItem {
        final String relPath;
        final String sha256;
        final long size;
        DownloadItem(String relPath, String sha256, long size) {
            this.relPath = relPath;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    /**
     * Compare `remoteManifest` against the bundled offline APK manifest and
     * the currently-live hot overlay, returning the minimal set of files we
     * need to download into the staging directory.
     */
    private DeltaPlan computeDeltaPlan(JSONObject remoteManifest) throws JSONException {
        JSONObject remoteFiles = remoteManifest.optJSONObject("files");
        if (remoteFiles == null) {
            throw new JSONException("Remote manifest missing 'files' table");
        }

        JSONObject builtinManifest = readBuiltinManifest();
        JSONObject builtinFiles = builtinManifest != null ? builtinManifest.optJSONObject("files") : null;

        JSONObject hotManifest = readHotManifest();
        String currentHotBuildId = (hotManifest != null && !hotManifest.optString("buildId", "").isEmpty())
                ? hotManifest.optString("buildId", "")
                : builtinBuildId;

        String remoteBuildId = remoteManifest.optString("buildId", "");
        String remoteBuiltAt = remoteManifest.optString("builtAt", "");
        DeltaPlan plan = new DeltaPlan(remoteBuildId, remoteBuiltAt);

        Iterator<String> keys = remoteFiles.keys();
        while (keys.hasNext()) {
            String rawKey = keys.next();
            String relPath = normalizeAssetPath(rawKey);
            if (relPath == null || HOT_MANIFEST_NAME.equals(relPath)) continue;

            JSONObject remoteEntry = remoteFiles.optJSONObject(rawKey);
            if (remoteEntry == null) continue;
            String remoteSha256 = remoteEntry.optString("sha256", "");
            long   remoteSize   = remoteEntry.optLong("size", 0);
            if (remoteSha256.isEmpty()) continue;

            String builtinSha256 = null;
            if (builtinFiles != null) {
                JSONObject builtinEntry = builtinFiles.optJSONObject(relPath);
                if (builtinEntry != null) {
                    builtinSha256 = builtinEntry.optString("sha256", null);
                }
            }

            // 1) APK builtin already matches → no need to fetch, no need to keep.
            if (builtinSha256 != null && remoteSha256.equalsIgnoreCase(builtinSha256)) {
                plan.useBuiltinCount++;
                continue;
            }

            // 2) Current hot overlay also matches → reuse via staging copy.
            try {
                File liveFile = resolveSafeChild(hotWwwDir, relPath);
                if (liveFile.isFile() && liveFile.canRead()
                        && remoteSha256.equalsIgnoreCase(sha256File(liveFile))) {
                    plan.toKeepFromOverlay.add(relPath);
                    continue;
                }
            } catch (IOException ignored) {
                // Unreadable or unsafe overlay path: download it instead.
            }

            // 3) Otherwise we need to download it from the remote server.
            plan.toDownload.add(new DownloadItem(relPath, remoteSha256, remoteSize));
            plan.downloadBytes += Math.max(0L, remoteSize);
        }

        // Overlay files missing from the remote manifest are not carried
        // into staging, so the apply step drops them; a differing overlay
        // file count therefore means the overlay is not up to date.
        int overlayFiles = countOverlayFiles(hotWwwDir);
        plan.isUpToDate = plan.toDownload.isEmpty()
                && !remoteBuildId.isEmpty()
                && remoteBuildId.equals(currentHotBuildId)
                && plan.toKeepFromOverlay.size() == overlayFiles;

        return plan;
    }

    private static int countOverlayFiles(File root) {
        if (root == null || !root.isDirectory()) return 0;
        int total = 0;
        File[] files = root.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f.isDirectory()) {
                total += countOverlayFiles(f);
            } else if (f.isFile() && !HOT_MANIFEST_NAME.equals(f.getName())) {
                total++;
            }
        }
        return total;
    }

    private JSONObject readBuiltinManifest() {
        InputStream in = null;
        try {
            in = getAssets().open("www/" + HOT_MANIFEST_NAME);
            String text = readStreamUtf8(in);
            return new JSONObject(text);
        } catch (Exception ignored) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private JSONObject readHotManifest() {
        File f = new File(hotWwwDir, HOT_MANIFEST_NAME);
        if (!f.isFile() || !f.canRead()) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            return new JSONObject(readStreamUtf8(in));
        } catch (Exception ignored) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Normalize a base URL supplied by the WebView (defends against trailing
     * slashes + missing scheme). Returns "" on null or blank input.
     */
    private static String normalizeBaseUrl(String url) {
        if (url == null) return "";
        String s = url.trim();
        if (s.isEmpty()) return "";
        if (!s.contains("://")) {
            s = "http://" + s;
        }
        // Drop a trailing `/__hot_ota__/...` part.
        int idx = s.indexOf(HOT_OTA_PREFIX);
        if (idx >= 0) s = s.substring(0, idx);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * URL-encode each path segment so spaces / CJK characters round-trip
     * cleanly through HTTP. We deliberately keep `/` as a separator (we do
     * NOT call URLEncoder on the whole path because that would also escape
     * the slashes, breaking the request).
     */
    private static String encodeRelPath(String relPath) throws IOException {
        String[] segs = relPath.split("/");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            if (i > 0) out.append('/');
            out.append(URLEncoder.encode(segs[i], "UTF-8").replace("+", "%20"));
        }
        return out.toString();
    }

    /** Plain GET → UTF-8 string body. Throws on non-2xx. */
    private static String httpGetText(String url) throws IOException {
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(12_000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " (" + url + ")");
            }
            in = new BufferedInputStream(conn.getInputStream());
            return readStreamUtf8(in);
        } finally {
            closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Stream-download a single file into `target`, computing SHA-256 on the
     * fly. Throws if the computed digest does not equal `expectedSha256`.
     * Returns the number of bytes written.
     */
    private static long downloadAndVerifyFile(String url, File target, String expectedSha256) throws Exception {
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        FileOutputStream out = null;
        long written = 0;
        try {
            // Make sure the parent exists before we open the write stream.
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Unable to create parent dir: " + parent.getAbsolutePath());
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6_000);
            conn.setReadTimeout(20_000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " downloading " + url);
            }
            in = new BufferedInputStream(conn.getInputStream());
            out = new FileOutputStream(target);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                written += n;
            }
            out.flush();
            String actual = bytesToHex(digest.digest());
            if (!expectedSha256.equalsIgnoreCase(actual)) {
                throw new IOException("SHA-256 mismatch for " + target.getName());
            }
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
        return written;
    }

    /** Stream a file through SHA-256. Returns lowercase hex. */
    private static String sha256File(File file) throws IOException {
        BufferedInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return bytesToHex(digest.digest());
        } catch (IOException err) {
            throw err;
        } catch (Exception err) {
            throw new IOException("SHA-256 failed", err);
        } finally {
            closeQuietly(in);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hex = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2]     = hex[v >>> 4];
            out[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * Resolve `relPath` against `root` and reject anything that escapes
     * `root` (path-traversal defense) with an IOException.
     */
    private static File resolveSafeChild(File root, String relPath) throws IOException {
        File resolved = new File(root, relPath);
        String canonRoot = root.getCanonicalPath();
        String canonResolved = resolved.getCanonicalPath();
        if (!canonResolved.startsWith(canonRoot + File.separator)) {
            throw new IOException("Path escapes root: " + relPath);
        }
        return resolved;
    }

    private static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create parent dir for copy");
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new FileOutputStream(dst);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    private static void writeUtf8File(File dst, String content) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create parent dir for manifest");
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            closeQuietly(out);
        }
    }

    private static String readStreamUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[8 * 1024];
        int n;
        while ((n = in.read(tmp)) != -1) {
            buf.write(tmp, 0, n);
        }
        return buf.toString("UTF-8");
    }

    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) {
            File[] kids = target.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursively(k);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
    }

}
