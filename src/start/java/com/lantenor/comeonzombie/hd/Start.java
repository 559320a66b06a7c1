/*
 * Runs MainActivity from the command line by driving it as a JUnit test. main passes its arguments
 * to the test through a system property, runs Run with JUnitCore, and turns the result into the
 * exit status. Run.play builds a Page, prints what was loaded at launch, then works through the
 * calls one by one. A call that starts with "/" is sent to the app's request interception. Any
 * other call goes to the bridge with zero or one argument, and play then prints what came back,
 * the events sent and the page loaded.
 */
package com.lantenor.comeonzombie.hd;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, its host here, prints the page
 * it loads and what the app serves for it, then plays the page's bridge calls given as
 * arguments, in order: "method" or "method=argument" for window.CoZNativeUpdater,
 * or "/path" for a file the page requests.
 */
public final class Start {

    /**
     * JUnitCore creates Run itself and hands it nothing, so the call list reaches the test through
     * this system property.
     */
    private static final String CALLS = "coz.start.calls";

    public static void main(String[] args) {
        // The calls are joined with newlines, so an argument that itself holds a newline reaches
        // play as several separate calls.
        System.setProperty(CALLS, String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed; each failure's stack trace has already
        // gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric builds the app's sandbox for a JUnit class alone. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void play() throws Exception {
            Page page = new Page();
            System.out.println("launched MainActivity");
            printLoaded(page);
            // Without main the property defaults to "", which splits into one empty string, and
            // the isEmpty check below skips it.
            for (String call : System.getProperty(CALLS, "").split("\n")) {
                if (call.isEmpty()) continue;
                System.out.println();
                if (call.startsWith("/")) {
                    System.out.println("page requests " + call);
                    printServed(page, "https://appassets.androidplatform.net" + call);
                    continue;
                }
                // Only the first '=' splits the call. "setServerUrl=a=b" calls
                // setServerUrl("a=b"), and "m=" passes one empty argument. Page.call looks up the
                // method by its name and argument count, so a count the bridge lacks throws and
                // the run fails.
                int eq = call.indexOf('=');
                String name = eq < 0 ? call : call.substring(0, eq);
                String[] args = eq < 0 ? new String[0] : new String[] {call.substring(eq + 1)};
                System.out.println("window.CoZNativeUpdater." + name
                        + (eq < 0 ? "()" : "(\"" + args[0] + "\")"));
                // Page.call clears events and the last loaded URL before it invokes, so everything
                // printed after this line belongs to this call alone.
                Object returned = page.call(name, args);
                if (returned != null) {
                    System.out.println("  returned \"" + returned + "\"");
                }
                for (JSONObject event : page.events) {
                    System.out.println("  coz-hot-event " + event);
                }
                // When the call did not navigate, loaded is null and this prints "no page loaded".
                printLoaded(page);
            }
        }

        private static void printLoaded(Page page) throws Exception {
            if (page.loaded == null) {
                System.out.println("  no page loaded");
                return;
            }
            System.out.println("  page loaded " + page.loaded);
            printServed(page, page.loaded);
        }

        /**
         * A null response means the app's WebViewClient did not intercept the URL.
         */
        private static void printServed(Page page, String url) throws Exception {
            WebResourceResponse response = page.serve(url);
            if (response == null) {
                System.out.println("  not served by the app: the WebView fetches it from its server");
                return;
            }
            System.out.println("  served " + response.getStatusCode() + " " + response.getMimeType()
                    + " " + response.getEncoding() + " " + response.getResponseHeaders());
            System.out.println("  " + Page.body(response).trim().replace("\n", "\n  "));
        }
    }
}
