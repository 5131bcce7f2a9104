/*
 * Tests downloading and deleting through AudioCacheService, with a loopback HTTP server in place
 * of the network. Each DOWNLOAD starts a FileDownloader, the test runs it by hand, and the result
 * comes back as a local broadcast. The server answers each path with a body built from that path.
 * It sends 404 for paths starting with /missing and a text/html type for .html paths, so tests can
 * check file contents as well as both failure cases. The server is started before each test and
 * stopped after it.
 */
package com.RaldaRa.AnasKarim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** AudioCacheService's DOWNLOAD and DELETE, with FileDownloader fetching from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.example.app.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException, ReflectiveOperationException {
        Broadcasts.reset();
        // Port 0 lets the system choose a free port on the loopback address; the chosen port is
        // read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("bytes of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body's length is passed, so the response is sent with a fixed content length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent action(String action, String uri) {
        return new Intent("com.example.app.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.example.app.extra.FROM_URI", uri);
    }

    /** Sends DOWNLOAD of the URI and runs the FileDownloader it starts, until the broadcast. */
    private Intent download(ServiceController<AudioCacheService> service, Broadcasts broadcasts, String uri, String expected)
            throws ClassNotFoundException {
        // Cleared so that await returns this download's broadcast and not one left over from an
        // earlier call.
        broadcasts.received.clear();
        service.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        Broadcasts.runNextStartedService();
        return broadcasts.await(PREFIX + expected);
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED", PREFIX + "ALREADY_IN_CACHE");
        // A broadcast PendingIntent whose sending the test can see among the application's
        // broadcast intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();

        // Two DOWNLOAD commands queue two FileDownloaders, and the service is in the foreground
        // with a notification while they are pending.
        controller.withIntent(action("DOWNLOAD", base + "/one.mp3")
                .putExtra("com.example.app.extra.AUTOPLAY", true)
                .putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        controller.withIntent(action("DOWNLOAD", base + "/two.mp3")).startCommand(0, 2);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs both downloaders; DOWNLOADED is polled until it has come twice because the results
        // arrive asynchronously.
        Broadcasts.runNextStartedService();
        Broadcasts.runNextStartedService();
        Broadcasts.until(() -> broadcasts.count(PREFIX + "DOWNLOADED") == 2);
        assertEquals(2, broadcasts.count(PREFIX + "DOWNLOADING"));

        for (String name : new String[]{"/one.mp3", "/two.mp3"}) {
            String path = service.getFilePath(base + name);
            assertTrue(service.isCached(base + name));
            // Each file lands directly in the cache directory and holds the body the server sent
            // for its path.
            assertEquals(service.getCacheDirectory(), new File(path).getParent());
            assertArrayEquals(("bytes of " + name).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path).toPath()));
        }
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(base + "/one.mp3").state);
        // Because of the AUTOPLAY extra on the first request, the given PendingIntent has been
        // sent once one.mp3 is in.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With no downloads left, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached URI requested without OVERWRITE is answered with ALREADY_IN_CACHE.
        controller.withIntent(action("DOWNLOAD", base + "/one.mp3")).startCommand(0, 3);
        assertEquals(base + "/one.mp3", broadcasts.await(PREFIX + "ALREADY_IN_CACHE").getStringExtra("com.example.app.extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches a cached item again over its file.
        File one = new File(service.getFilePath(base + "/one.mp3"));
        // The file is overwritten with other bytes, so a match afterwards shows that the new fetch
        // really replaced it.
        Files.write(one.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        controller.withIntent(action("DOWNLOAD", base + "/one.mp3").putExtra("com.example.app.extra.OVERWRITE", true)).startCommand(0, 4);
        Broadcasts.runNextStartedService();
        // The third DOWNLOADED comes from the overwrite.
        Broadcasts.until(() -> broadcasts.count(PREFIX + "DOWNLOADED") == 3);
        assertArrayEquals("bytes of /one.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(one.toPath()));

        // A DOWNLOAD with no URI starts nothing and leaves the foreground.
        controller.withIntent(action("DOWNLOAD", "")).startCommand(0, 5);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedFetchesEndInError() throws Exception {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "ERROR");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();

        // A 404 answer and a text/html answer both count as failed fetches.
        for (String name : new String[]{"/missing.mp3", "/page.html"}) {
            download(controller, broadcasts, base + name, "ERROR");
            assertEquals(CacheItem.CacheState.ERROR, controller.get().getItem(base + name).state);
            assertFalse(controller.get().isCached(base + name));
            // getFilePath still returns a path for the failed item, but no file exists there.
            assertFalse(new File(controller.get().getFilePath(base + name)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "DOWNLOADED", PREFIX + "DELETED");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = base + "/deleted.mp3";
        download(controller, broadcasts, uri, "DOWNLOADED");
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // DELETE removes the file and clears the cached flag but keeps the item in the READY
        // state, and it broadcasts DELETED with the URI.
        controller.withIntent(action("DELETE", uri)).startCommand(0, 2);
        assertEquals(uri, broadcasts.await(PREFIX + "DELETED").getStringExtra("com.example.app.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);

        // Deleting an unknown URI sends no second DELETED, creates no item and starts no service.
        controller.withIntent(action("DELETE", base + "/unknown.mp3")).startCommand(0, 3);
        // count idles the main looper first, so a DELETED posted by that command would already
        // have been counted.
        assertEquals(1, broadcasts.count(PREFIX + "DELETED"));
        assertFalse(service.containsItem(base + "/unknown.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
