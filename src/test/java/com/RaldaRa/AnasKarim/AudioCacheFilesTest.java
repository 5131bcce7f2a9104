/*
 * Runs AudioCacheService's cache-file actions end to end under Robolectric. Each test sends an
 * action intent, runs by hand the worker service that the action starts, and waits for the local
 * broadcast that reports the result. serviceWithItems seeds a first service with one cached item
 * and one failed item, so that both kinds are checked after a save and a load. After a save the
 * in-memory map is unregistered, so a later load has to read the file from app storage.
 * Broadcasts.reset runs before each test so that receivers from an earlier test are dropped.
 */
package com.RaldaRa.AnasKarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** SAVE_CACHE, LOAD_CACHE, merge-and-delete loads and the updater, each worker run as started. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Every broadcast action is this prefix followed by a result name such as SAVED, LOADED, ERROR
     * or DOWNLOADED.
     */
    private static final String PREFIX = "com.example.app.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an explicit intent for AudioCacheService whose action is the action prefix plus the
     * given name, and which carries the cache file name as FILENAME.
     */
    private Intent action(String action, String filename) {
        return new Intent("com.example.app.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.example.app.extra.FILENAME", filename);
    }

    /** A service whose cache holds a.mp3 cached at a.file and, under another key, an item in ERROR. */
    private ServiceController<AudioCacheService> serviceWithItems(String other) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // The path is stored as a bare file name; getFilePath later resolves it against the cache
        // directory, as the load test checks.
        service.cache.setPath("http://host/a.mp3", "a.file");
        // The flag is what marks a.mp3 as cached; the ERROR item is given none and is expected to
        // load back as not cached.
        service.setItemFlag("http://host/a.mp3", true);
        service.setItemState("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // setItemState on a key that isn't present yet creates the item, so the other key holds
        // only a state, with no path and no flag.
        service.setItemState(other, CacheItem.CacheState.ERROR);
        return controller;
    }

    private void save(ServiceController<AudioCacheService> controller, Broadcasts broadcasts, String filename) throws Exception {
        // SAVE_CACHE hands the writing to another started service; that service's intent is popped
        // and run here, and the SAVED broadcast shows the file has been written.
        controller.withIntent(action("SAVE_CACHE", filename)).startCommand(0, 1);
        Broadcasts.runNextStartedService();
        broadcasts.await(PREFIX + "SAVED");
        // Forget the map, so that only the file holds it.
        AudioCacheService.registerCache(filename, null);
    }

    @Before
    public void freshBroadcastManager() throws ReflectiveOperationException {
        Broadcasts.reset();
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "SAVED", PREFIX + "LOADED", PREFIX + "ERROR");
        ServiceController<AudioCacheService> first = serviceWithItems("http://host/b.mp3");
        save(first, broadcasts, "saved.cache");
        // A second request with ONLY_IF_CHANGED, made when nothing has changed since the save,
        // starts no worker, so the started-service queue stays empty.
        first.withIntent(action("SAVE_CACHE", "saved.cache").putExtra("com.example.app.extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        first.destroy();

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = second.get();
        // A fresh service has no registered map for saved.cache, so LOAD_CACHE has to read the
        // file written above.
        second.withIntent(action("LOAD_CACHE", "saved.cache")).startCommand(0, 1);
        Broadcasts.runNextStartedService();
        assertEquals("saved.cache", broadcasts.await(PREFIX + "LOADED").getStringExtra("com.example.app.extra.FILENAME"));
        // A successful load makes the loaded name the current file.
        assertEquals("saved.cache", service.currentFileName);
        assertTrue(service.isCached("http://host/a.mp3"));
        assertEquals(new File(service.getCacheDirectory(), "a.file").getPath(), service.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://host/a.mp3").state);
        // The failed item comes back with its ERROR state but still not cached.
        assertFalse(service.isCached("http://host/b.mp3"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem("http://host/b.mp3").state);

        // Loading a file that doesn't exist ends in ERROR and leaves the current file name as it
        // was.
        second.withIntent(action("LOAD_CACHE", "missing.cache")).startCommand(0, 2);
        Broadcasts.runNextStartedService();
        broadcasts.await(PREFIX + "ERROR");
        assertEquals("saved.cache", service.currentFileName);
    }

    @Test
    public void mergeAndDeleteLoadAbsorbsTheCurrentItems() throws Exception {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "SAVED", PREFIX + "LOADED");
        ServiceController<AudioCacheService> first = serviceWithItems("http://host/b.mp3");
        save(first, broadcasts, "merged.cache");
        first.destroy();

        // This service holds a.mp3 and c.mp3 and the file holds a.mp3 and b.mp3, so after the
        // merge all three keys must be present.
        AudioCacheService service = serviceWithItems("http://host/c.mp3").get();
        // AudioCacheLoader is started directly with MERGE_AND_DELETE rather than through the
        // LOAD_CACHE action.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.example.app.extra.FILENAME", "merged.cache")
                .putExtra("com.example.app.extra.MERGE_AND_DELETE", true));
        Broadcasts.runNextStartedService();
        broadcasts.await(PREFIX + "LOADED");
        assertTrue(service.isCached("http://host/a.mp3"));
        assertTrue(service.containsItem("http://host/b.mp3"));
        assertTrue(service.containsItem("http://host/c.mp3"));
        // After the merge the map of merged.cache is unregistered and its file removed; the
        // deletion is polled because it may finish after LOADED has arrived.
        assertNull(AudioCacheService.getCache("merged.cache"));
        Broadcasts.until(() -> !app.getFileStreamPath("merged.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "SAVED", PREFIX + "DOWNLOADED");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        save(controller, broadcasts, "other.cache");

        // A download for other.cache, not the current cache, whose file is already in place.
        File file = new File(controller.get().getCacheDirectory(), "song.mp3");
        // A fresh service's cache directory may not exist yet, so it is created before the file.
        file.getParentFile().mkdirs();
        file.createNewFile();
        String path = file.getPath();
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra("com.example.app.extra.FROM_URI", "http://host/song.mp3")
                .putExtra("com.example.app.extra.TO_PATH", path)
                .putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", "other.cache"));
        Broadcasts.runNextStartedService();
        // The downloader starts a further service, and only once that service has run does
        // DOWNLOADED arrive; until then the current cache has no entry for song.mp3.
        Broadcasts.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertFalse(controller.get().containsItem("http://host/song.mp3"));
        Broadcasts.runNextStartedService();
        assertEquals("http://host/song.mp3", broadcasts.await(PREFIX + "DOWNLOADED").getStringExtra("com.example.app.extra.FROM_URI"));

        // Reads other.cache into a separate map of the default size, which shows that the item was
        // written to that file and not to the current cache.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.load(app.getFileStreamPath("other.cache"));
        assertTrue(other.isCached("http://host/song.mp3"));
        assertEquals(path, other.getFilePath("http://host/song.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getItem("http://host/song.mp3").state);
    }
}
