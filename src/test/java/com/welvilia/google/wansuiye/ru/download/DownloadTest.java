/*
 * Tests sdk.download against files on the Device's server. Lua starts a download with a kept
 * callback, and runStartedServices runs the download service. The callback then receives
 * progress=N values until progress=100 on success or progress=-1 on failure. Files are written to
 * a downloads folder inside the app's files folder.
 */
package com.welvilia.google.wansuiye.ru.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import example.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Device device;
    private String rootPath;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.start();
        // This is the target folder passed to every download; each file is written here under the
        // name given in Lua.
        rootPath = new File(device.app.getFilesDir(), "downloads").getPath();
    }

    /** Runs the download's service until the Lua callback gets an end value; returns all it got. */
    private String download(String url) {
        device.lua("sdk.download('" + url + "', 'name.bin', '" + rootPath + "', keep('download'))");
        device.runStartedServices();
        return progress("download");
    }

    /** What the Lua callback name gets until an end value. */
    private String progress(String name) {
        String progress = device.waitFor(name);
        // Values are joined with semicolons until either end value arrives, for example
        // progress=40;progress=100.
        while (!progress.endsWith("progress=100") && !progress.endsWith("progress=-1")) {
            progress += ";" + device.waitFor(name);
        }
        return progress;
    }

    @Test
    public void downloadReportsRisingProgressAndWritesTheFile() throws Exception {
        byte[] file = new byte[50000];
        // The seeded bytes are the same on every run, and any truncated or reordered write fails
        // the byte comparison.
        new Random(1).nextBytes(file);
        device.server.serveFile("name.bin", file);
        String progress = download(device.server.url() + "/files/name.bin");
        int last = 0;
        // Each progress value must be at least the one before it.
        for (String step : progress.split(";")) {
            int value = Integer.parseInt(step.substring("progress=".length()));
            assertTrue(progress, value >= last);
            last = value;
        }
        assertArrayEquals(file, Files.readAllBytes(new File(rootPath, "name.bin").toPath()));

        // Running started services again returns the download service, which posted a foreground
        // notification and stopped itself.
        Service service = device.runStartedServices();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSecondDownloadBeforeTheFirstEndsLeavesNoReceiverBehind() {
        device.server.serveFile("a.bin", new byte[50000]);
        device.server.serveFile("b.bin", new byte[50000]);
        // Both downloads start before the service runs. b is awaited first, after which no
        // action_update receiver remains, yet a still reaches 100.
        for (String name : new String[] {"a", "b"}) {
            device.lua("sdk.download('" + device.server.url() + "/files/" + name + ".bin', '" + name + ".bin', '"
                    + rootPath + "', keep('" + name + "'))");
        }
        device.runStartedServices();
        assertTrue(progress("b").endsWith("progress=100"));
        assertFalse(shadowOf(device.app).hasReceiverForIntent(new Intent("action_update")));
        assertTrue(progress("a").endsWith("progress=100"));
    }

    @Test
    public void aTransferThatBreaksOffReportsFailure() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // The handler announces 10000 bytes but sends only 100, so the download must end with
            // progress=-1.
            exchange.sendResponseHeaders(200, 10000);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close(); // short of the length it announced: the connection is dropped
        });
        http.start();
        assertTrue(download("http://127.0.0.1:" + http.getAddress().getPort() + "/file").endsWith("progress=-1"));
    }
}
