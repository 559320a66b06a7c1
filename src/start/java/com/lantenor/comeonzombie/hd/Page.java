package com.lantenor.comeonzombie.hd;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's side of MainActivity under Robolectric, whose WebView runs no JavaScript:
 * calls window.CoZNativeUpdater.<method>(...) on a bridge thread, reads back the
 * coz-hot-event payloads the app sends, and requests URLs from the app's WebViewClient.
 */
final class Page {

    static final String ENTRY_URL = "https://appassets.androidplatform.net/index.html";
    private static final String EVENT_START = "JSON.parse(";
    private static final String EVENT_END = ");window.dispatchEvent";
    private static final long EVENT_TIMEOUT_MS = 30_000;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final TextView pill;
    final ShadowWebView shadow;
    /** coz-hot-event payloads sent during the last call, in order. */
    final List<JSONObject> events = new ArrayList<>();
    /** The URL the WebView was sent to during the last call, or null. */
    String loaded;

    /** Starts MainActivity as Android does for the launcher. */
    Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        pill = (TextView) root.getChildAt(1);
        shadow = shadowOf(webView);
        loaded = shadow.getLastLoadedUrl();
    }

    /**
     * Calls a bridge method as the page does; for a void one, waits for the
     * event that ends its task. Then lets the app's reload delay pass.
     */
    Object call(String name, String... args) throws Exception {
        events.clear();
        ReflectionHelpers.setField(shadow, "lastUrl", null);
        boolean waits = bridgeMethod(name, args.length).getReturnType() == void.class;
        Object returned = invoke(name, args);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + EVENT_TIMEOUT_MS;
        String seen = shadow.getLastEvaluatedJavascript();
        while (waits && !ended() && System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String js = shadow.getLastEvaluatedJavascript();
            if (js != seen && js != null && js.contains(EVENT_START)) {
                int start = js.indexOf(EVENT_START) + EVENT_START.length();
                String payload = (String) new JSONTokener(js.substring(start, js.indexOf(EVENT_END))).nextValue();
                events.add(new JSONObject(payload));
            }
            seen = js;
        }
        looper.idleFor(Duration.ofSeconds(1));
        loaded = shadow.getLastLoadedUrl();
        return returned;
    }

    /** Calls a bridge method on a bridge thread and returns at once, as the page's call does. */
    Object invoke(String name, String... args) throws Exception {
        Object bridge = shadow.getJavascriptInterface("CoZNativeUpdater");
        Method target = bridgeMethod(name, args.length);
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = target.invoke(bridge, (Object[]) args);
            } catch (InvocationTargetException e) {
                failure[0] = e.getCause();
            } catch (IllegalAccessException e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw new IllegalStateException(failure[0]);
        return result[0];
    }

    /** The page sees only the bridge's @JavascriptInterface methods. */
    private Method bridgeMethod(String name, int argCount) throws NoSuchMethodException {
        for (Method m : shadow.getJavascriptInterface("CoZNativeUpdater").getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException("CoZNativeUpdater." + name);
    }

    private boolean ended() {
        if (events.isEmpty()) return false;
        String phase = events.get(events.size() - 1).optString("phase");
        return !"checking".equals(phase) && !"downloading".equals(phase);
    }

    JSONObject lastEvent() {
        return events.get(events.size() - 1);
    }

    JSONObject status() throws Exception {
        return new JSONObject((String) call("getStatusJson"));
    }

    /** What the app's WebViewClient serves for url, or null when the WebView fetches it itself. */
    WebResourceResponse serve(String url) {
        return shadow.getWebViewClient().shouldInterceptRequest(webView, request(url, false));
    }

    static String body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
