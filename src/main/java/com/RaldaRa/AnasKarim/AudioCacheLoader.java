/*
 * Reads a saved audio cache map on IntentService's single worker thread, one intent at a time. It
 * hands the map to AudioCacheService so other components can share it, then reports the outcome
 * through a local broadcast. Cancellation is a volatile flag that onDestroy sets and that is
 * checked once reading has finished.
 */
package com.RaldaRa.AnasKarim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files dir into a new {@link AudioCacheMap},
 * registers it with {@link AudioCacheService#registerCache} under that name and broadcasts
 * com.example.app.AudioCacheLoader.broadcast.LOADED; else FILE_NOT_FOUND, ERROR or, when
 * destroyed while reading, CANCELLED. Each carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String event;
        try {
            // The map gets no delete listener. Its capacity comes from AudioCacheService, so a
            // file holding more entries than that keeps only the most recent ones.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.load(getFileStreamPath(filename));
            // A map read after the service was destroyed is never registered, so a cancel leaves
            // whatever was registered under this name in place.
            if (!cancelled) {
                AudioCacheService.registerCache(filename, map);
            }
            event = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException exception) {
            event = "FILE_NOT_FOUND";
        } catch (IOException exception) {
            event = "ERROR";
        }

        Intent reply = new Intent("com.example.app.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.app.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through. It defaults to false when the starting intent
        // lacked it.
        reply.putExtra("com.example.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
