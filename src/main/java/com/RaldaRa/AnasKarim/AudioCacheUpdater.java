/*
 * Marks one URI as downloaded in a cache map and writes that map back to its file, on
 * IntentService's worker thread and under a foreground notification. A registered map is changed
 * in place, so live listeners see the new state. Otherwise a private copy is read from the file,
 * changed and saved. Only the SET_DOWNLOADED action does any work.
 */
package com.RaldaRa.AnasKarim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: in the map of the cache file AUDIO_CACHE_FILENAME (the registered one, else
 * read from the file) marks KEY cached and DOWNLOADED at the file PATH, saves that file and
 * broadcasts com.example.app.AudioCacheUpdater.broadcast.SAVED; else ERROR or, when destroyed
 * while working, CANCELLED. Each carries the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed for the startForegroundService start, exactly as in AudioCacheSaver.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.cacheFileNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, and no broadcast is sent for them.
        if (intent == null || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String event;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map loaded here is never registered, so the change lives only in the file. A
            // missing file makes load throw FileNotFoundException, which is reported as ERROR.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.load(file);
            }
            // Only the last name segment of PATH is kept, because the map resolves its file names
            // against its own audio directory.
            map.setPath(key, new File(intent.getStringExtra("com.example.app.extra.PATH")).getName());
            map.setFlag(key, true);
            // On a registered map this call also notifies its statusListener.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            event = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException exception) {
            event = "ERROR";
        }

        Intent reply = new Intent("com.example.app.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the received extras, so receivers can match the reply to its KEY and PATH.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
