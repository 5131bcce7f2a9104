/*
 * Writes the registered audio cache map for one file name on IntentService's worker thread while
 * holding a foreground notification, then reports the outcome as a local broadcast. The map is
 * looked up at run time, so the write reflects whatever it holds when the intent is handled, not
 * when it was queued. Its static notification builder is shared with AudioCacheUpdater.
 */
package com.RaldaRa.AnasKarim;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map {@link AudioCacheService#getCache} returns for FILENAME to that file in the
 * app's files dir and broadcasts com.example.app.AudioCacheSaver.broadcast.SAVED; else ERROR or,
 * when destroyed while writing, CANCELLED. Each carries FILENAME. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a service that writes a cache file, on AudioCacheService's channel. */
    static Notification cacheFileNotification(Context context) {
        // On Android 8 and later the notification is shown only if a channel with this ID has been
        // created.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this is done in onCreate, before any intent is handled.
        startForeground(R.id.audio_cache_file_notification, cacheFileNotification(this));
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
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays the result both when no map is registered under the name and when save
        // throws.
        String event = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                // A cancel noticed only after save has returned still reports CANCELLED, although
                // the file has already been written.
                event = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException exception) {
            }
        }

        Intent reply = new Intent("com.example.app.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
