/*
 * Tests the hot-update side of the bridge against local HotOtaServer instances, each serving a
 * temporary folder under a build id of its own. Every test launches a fresh Page and notes where
 * the applied overlay lives under filesDir. It then reads the outcome from the phase of the last
 * coz-hot-event, from getStatusJson and from the files on disk. Servers started through serve are
 * collected and stopped after each test.
 */
package com.lantenor.comeonzombie.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HotOtaServer;

/** Jobs 4 to 8: status, saved server, check, apply and reset against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    /**
     * This is the build id the tests expect status to report for the bundled assets. Serving a
     * folder under this id makes the server look as if it were on the bundled build.
     */
    private static final String BUILTIN_BUILD = "builtin-1.1.1";

    /**
     * Each call to serve gets its own new folder from this rule, and JUnit deletes the folders
     * after the test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final List<HttpServer> servers = new ArrayList<>();
    private Page page;
    private File hotWww;

    @Before
    public void launch() {
        page = new Page();
        // The tests check this folder to see whether an overlay was written, kept or wiped.
        hotWww = new File(page.activity.getFilesDir(), "hot_www");
    }

    @After
    public void stopServers() {
        // stop(0) closes each server at once, without waiting for exchanges still in progress.
        for (HttpServer server : servers) server.stop(0);
    }

    /** Serves a build: the bundled index.html plus the given files. */
    private String serve(String buildId, String... namesAndContents) throws IOException {
        // namesAndContents holds name, content pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. For example, serve("build-2", "extra.js", "two") serves
        // index.html and a 3-byte extra.js.
        Path folder = temp.newFolder().toPath();
        // This path resolves against the working directory, so the tests must run from the module
        // folder. Copying the bundled index.html lets the app count that file as builtin in its
        // plan.
        Files.copy(Paths.get("src/main/assets/www/index.html"), folder.resolve("index.html"));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.write(folder.resolve(namesAndContents[i]),
                    namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 gives each server a free port, so several servers can run within one test.
        HttpServer server = HotOtaServer.start(0, folder, buildId);
        servers.add(server);
        // The address has no scheme; the bridge methods are given it as it is.
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * lastEvent throws IndexOutOfBoundsException when the call sent no event.
     */
    private String phase() {
        return page.lastEvent().optString("phase");
    }

    @Test
    public void statusReportsTheBundledBuild() throws Exception {
        // getStatusJson returns a value rather than void, so Page.call returns without waiting for
        // any event.
        JSONObject status = page.status();
        assertEquals("1.1.1", status.getString("apkVersion"));
        assertEquals("builtin", status.getString("activeLayer"));
        assertEquals(BUILTIN_BUILD, status.getString("builtinBuildId"));
        // With no overlay, hotBuildId is an empty string rather than a missing key.
        assertEquals("", status.getString("hotBuildId"));
        assertEquals(0, status.getInt("hotOverlayFiles"));
        assertEquals(Page.ENTRY_URL, status.getString("currentUrl"));
        assertFalse(status.getBoolean("busy"));
    }

    @Test
    public void setServerUrlNormalisesAndSavesIt() throws Exception {
        assertEquals("http://localhost:5173", page.call("setServerUrl", " localhost:5173/__hot_ota__/hot-manifest.json "));
        assertEquals("", page.call("setServerUrl", "  "));
        assertEquals("http://localhost:5173", page.status().getString("savedServerUrl"));
    }

    @Test
    public void checkPlansTheDelta() throws Exception {
        // The plan compares the server's files with the bundled ones. index.html matches the
        // bundled file, so builtinCount is 1. extra.js is new, so downloadCount is 1 and
        // downloadBytes is 3, the length of "two". keepCount is 0 because no overlay exists yet.
        page.call("checkHotUpdate", serve("build-2", "extra.js", "two"));
        // Page.call keeps running the looper while the last phase is "checking" or "downloading",
        // so the first event is "checking" and the last one is the result.
        assertEquals("checking", page.events.get(0).getString("phase"));
        JSONObject checked = page.lastEvent();
        assertEquals("checked", checked.getString("phase"));
        assertEquals(1, checked.getInt("downloadCount"));
        assertEquals(3, checked.getLong("downloadBytes"));
        assertEquals(0, checked.getInt("keepCount"));
        assertEquals(1, checked.getInt("builtinCount"));
        assertFalse(checked.getBoolean("isUpToDate"));
        // A check only plans; it writes nothing into hot_www.
        assertFalse(new File(hotWww, "extra.js").exists());
    }

    @Test
    public void applyDownloadsSwapsAndReloads() throws Exception {
        String server = serve("build-2", "extra.js", "two");
        page.call("applyHotUpdate", server);
        assertEquals("applied", phase());
        assertEquals(1, page.lastEvent().getInt("downloadedFiles"));
        // The reload happens after a delay, which falls inside the one second that Page.call idles
        // before it reads loaded.
        assertEquals(Page.ENTRY_URL, page.loaded);
        assertTrue(page.shadow.wasClearCacheCalled());
        assertEquals("two", Page.body(page.serve("https://appassets.androidplatform.net/extra.js")));
        JSONObject status = page.status();
        assertEquals("hot", status.getString("activeLayer"));
        assertEquals("build-2", status.getString("hotBuildId"));

        // Applying the same build again finds nothing to do.
        page.call("applyHotUpdate", server);
        assertEquals("up-to-date", phase());

        // While live mode is open, the test expects apply to end in "error" and the applied
        // build-2 to stay in place.
        page.call("openLiveHmr", "127.0.0.1:5173");
        page.call("applyHotUpdate", serve("build-3", "extra.js", "three"));
        assertEquals("error", phase());
        assertEquals("build-2", page.status().getString("hotBuildId"));
    }

    @Test
    public void resetWipesTheOverlayAndReloadsTheBundle() throws Exception {
        page.call("applyHotUpdate", serve("build-2", "extra.js", "two"));
        page.call("openLiveHmr", "127.0.0.1:5173");
        // Reset still returns "ok" while live mode is open. It removes hot_www and loads the
        // bundled entry page.
        assertEquals("ok", page.call("resetHotUpdate"));
        assertFalse(hotWww.exists());
        assertEquals(Page.ENTRY_URL, page.loaded);
        assertEquals("builtin", page.status().getString("activeLayer"));
    }

    @Test
    public void resetIsRefusedWhileACheckRuns() throws Exception {
        // A server that accepts the connection and never answers keeps the check running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // invoke is used rather than call because call would wait up to 30 seconds for an
            // ending phase. invoke returns as soon as the bridge method does, which leaves the
            // check running for the status and reset calls below.
            page.invoke("checkHotUpdate", "127.0.0.1:" + silent.getLocalPort());
            assertTrue(page.status().getBoolean("busy"));
            assertEquals("busy", page.call("resetHotUpdate"));
        }
    }

    @Test
    public void checkFailuresSendPhaseError() throws Exception {
        // A blank server URL fails before any request is made, with this exact message.
        page.call("checkHotUpdate", "  ");
        assertEquals("error", phase());
        assertEquals("Invalid server URL", page.lastEvent().getString("message"));

        // The extra path makes the server answer 404, and the test expects the message to begin
        // with that status.
        page.call("checkHotUpdate", serve("build-2") + "/missing");
        assertEquals("error", phase());
        assertTrue(page.lastEvent().getString("message").startsWith("HTTP 404"));

        // A hot-manifest.json in the folder replaces the one the server would compute, so here the
        // manifest has a buildId but no files map, and the test expects that to fail.
        page.call("checkHotUpdate", serve("build-2", "hot-manifest.json", "{\"buildId\":\"build-2\"}"));
        assertEquals("error", phase());
    }

    @Test
    public void checksumMismatchLeavesTheOverlayAsItWas() throws Exception {
        page.call("applyHotUpdate", serve("build-2", "extra.js", "two"));
        // The served manifest names build-3 with a size of 5, which is the length of "three", so
        // the size agrees with the served file and only the sha256 field is set by the test.
        String badManifest = "{\"buildId\":\"build-3\",\"files\":{\"extra.js\":{\"sha256\":\""
                + "0".repeat(64) + "\",\"size\":5}}}";
        page.call("applyHotUpdate", serve("build-3", "extra.js", "three", "hot-manifest.json", badManifest));
        assertEquals("error", phase());
        // After the failed apply, the old overlay bytes, the hot build id and the absence of a
        // staging folder all show the swap never happened.
        assertEquals("two", new String(Files.readAllBytes(new File(hotWww, "extra.js").toPath()), StandardCharsets.UTF_8));
        assertEquals("build-2", page.status().getString("hotBuildId"));
        assertFalse(new File(page.activity.getFilesDir(), "hot_www_stage").exists());
    }

    @Test
    public void serverOnTheBundledBuildDropsTheOverlay() throws Exception {
        page.call("applyHotUpdate", serve("build-2", "extra.js", "two"));
        // This server offers only the bundled index.html under the bundled build id. Applying it
        // still reports "applied", and it removes hot_www.
        page.call("applyHotUpdate", serve(BUILTIN_BUILD));
        assertEquals("applied", phase());
        assertFalse(hotWww.exists());
        assertEquals("builtin", page.status().getString("activeLayer"));
    }

    @Test
    public void overlayFileThatMatchesIsKeptNotDownloaded() throws Exception {
        page.call("applyHotUpdate", serve("build-2", "extra.js", "two"));
        // extra.js again holds "two", which matches the file already in the overlay, so the plan
        // keeps it. Only more.js has to be downloaded.
        String server = serve("build-3", "extra.js", "two", "more.js", "three");
        page.call("checkHotUpdate", server);
        assertEquals(1, page.lastEvent().getInt("keepCount"));
        assertEquals(1, page.lastEvent().getInt("downloadCount"));

        page.call("applyHotUpdate", server);
        // Only more.js was fetched, yet both files sit in hot_www after the swap, so a kept file
        // is carried over into the new overlay.
        assertEquals(1, page.lastEvent().getInt("downloadedFiles"));
        assertTrue(new File(hotWww, "extra.js").isFile());
        assertTrue(new File(hotWww, "more.js").isFile());
    }
}
