/*
 * Checks AudioCacheService's in-memory item model. A client bound through onBind sets states,
 * flags and progress and hears STATUS_CHANGE broadcasts. A cache map that is already full drops
 * its first item and deletes that item's file. Eviction results arrive as local broadcasts:
 * DELETED when the file was removed, ERROR when it could not be.
 */
package com.RaldaRa.AnasKarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheModelTest {
    private static final String STATUS_CHANGE = "com.example.app.AudioCache.broadcast.STATUS_CHANGE";
    private static final String DELETED = "com.example.app.AudioCache.broadcast.DELETED";
    private static final String ERROR = "com.example.app.AudioCache.broadcast.ERROR";

    private final Intent bindIntent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);

    @Before
    public void freshBroadcastManager() throws ReflectiveOperationException {
        Broadcasts.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsItemsAndHearsStatusChanges() {
        Broadcasts broadcasts = new Broadcasts(STATUS_CHANGE);
        // The service is built with the bind intent and onBind is called by hand to get the
        // ServiceBinder; the cast is unchecked because the type argument is erased.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, bindIntent).create().get();
        AudioCacheInterface client = ((ServiceBinder<AudioCacheInterface>) service.onBind(bindIntent)).getService();

        // Setting the state of an unknown key creates the item and broadcasts its URI as FILE and
        // the state's name as STATUS.
        client.setItemState("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        Intent change = broadcasts.await(STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra("com.example.app.extra.STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra("com.example.app.extra.FILE"));
        assertTrue(client.containsItem("http://host/a.mp3"));
        // A new item is not cached until its flag is set.
        assertFalse(client.isCached("http://host/a.mp3"));

        client.setItemFlag("http://host/a.mp3", true);
        // The later setProgress call replaces the progress of 40 with 60 and leaves the
        // DOWNLOADING state in place.
        client.setProgressState("http://host/a.mp3", 40, CacheItem.CacheState.DOWNLOADING);
        client.setProgress("http://host/a.mp3", 60);
        CacheItem item = client.getItem("http://host/a.mp3");
        assertTrue(client.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, item.state);
        assertEquals(60, item.progress);
        // Only one of the three calls above adds a STATUS_CHANGE, which makes two broadcasts in
        // all.
        assertEquals(2, broadcasts.count(STATUS_CHANGE));
        assertFalse(client.containsItem("http://host/b.mp3"));
    }

    @Test
    public void fullMapDropsItsOldestItemAndDeletesItsFile() throws IOException {
        Broadcasts broadcasts = new Broadcasts(DELETED, ERROR);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, bindIntent).create().get();
        // A map of size two, registered under the name small and made the current file, so that
        // the service's setters act on it.
        AudioCacheMap small = new AudioCacheMap(2, null);
        AudioCacheService.registerCache("small", small);
        service.setCurrentFile("small", false);

        File directory = new File(small.getDirectory());
        directory.mkdirs();
        File file = new File(directory, "oldest.mp3");
        file.createNewFile();
        // A directory that holds a file can't be deleted as a file.
        File undeletable = new File(directory, "undeletable");
        new File(undeletable, "inside").mkdirs();
        // Paths are stored as names relative to the map's directory.
        small.setPath("http://host/1.mp3", file.getName());
        service.setItemFlag("http://host/1.mp3", true);
        small.setPath("http://host/2.mp3", undeletable.getName());
        service.setItemFlag("http://host/2.mp3", true);

        // A third item overflows the map, so 1.mp3, which was set first, is dropped, its file is
        // deleted and DELETED carries its URI.
        service.setItemState("http://host/3.mp3", CacheItem.CacheState.QUEUED);
        Intent deleted = broadcasts.await(DELETED);
        assertEquals("http://host/1.mp3", deleted.getStringExtra("com.example.app.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.containsItem("http://host/1.mp3"));

        // A fourth item drops 2.mp3, whose path can't be deleted: the service reports ERROR with
        // the item's URI and a message naming the full path, and the directory stays in place.
        service.setItemState("http://host/4.mp3", CacheItem.CacheState.QUEUED);
        Intent error = broadcasts.await(ERROR);
        assertEquals("http://host/2.mp3", error.getStringExtra("com.example.app.extra.FILE"));
        assertEquals(service.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                error.getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
        assertTrue(undeletable.exists());
    }
}
