/*
 * Keeps a map of downloaded audio items for one named cache file at a time, starts downloads
 * through FileDownloader, and turns the results into its own local status broadcasts. Loads, saves
 * and later updates of cache files run in AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater;
 * their results come back as local broadcasts, which four inner receivers handle. Those receivers
 * share state with the public methods: the current map, the current file name, the set of pending
 * downloads, the active-download counter and the names of the load and save in progress. onCreate
 * must register the receivers before commands or bound calls arrive. Each download keeps the
 * service in the foreground until the counter drops to zero, and at that point a changed cache is
 * saved.
 */
package com.RaldaRa.AnasKarim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action strings in onStartCommand, and as a bound
 * service, whose clients call the AudioCacheInterface methods through the binder from onBind.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Name of the cache file that the map in cache belongs to, or empty until setCurrentFile runs.
     * It is sent with each download as AUDIO_CACHE_FILENAME so that downloader events can be
     * matched back to it, and SAVE_CACHE and LOAD_CACHE fall back to it when they get no name.
     */
    String currentFileName = "";
    /**
     * Both times come from System.currentTimeMillis(). Both start at 0, so a new service counts as
     * unchanged until its first status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Source URIs whose download this service started, or that FileDownloader reported as
     * DOWNLOADING. Each removal sets the field back to null when the set empties, which is why
     * every read checks for null first.
     */
    private Set<String> pendingDownloads;
    private StatusListener externalStatusListener;
    /**
     * Obtained in onCreate; used to update the foreground notification in place as progress
     * arrives.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so each later call changes the same builder: download() clears
     * the text and progress events write the file name into it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up once for each download() call that shows the notification. It goes down once for
     * each download that ends (DOWNLOADED, CANCELLED or ERROR of a pending or current-file item),
     * and at once when download() starts none. At zero the foreground notification is removed,
     * and after a download that ended the cache is saved if changed.
     */
    private int activeDownloads;
    /**
     * A file name to load once the save in progress ends. The saver receiver loads it and clears
     * it after SAVED, CANCELLED or ERROR.
     */
    private String queuedFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name that AudioCacheLoader was last started for, or empty when no load is pending. Loader
     * results carrying any other name are dropped.
     */
    private String pendingLoadName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name that AudioCacheSaver was last started for, or empty. saveCache drops a second request
     * for this same name while the save is still in progress.
     */
    private String pendingSaveName;
    /**
     * Static, so it outlives any single service instance. Maps are registered under their cache
     * file name and created on first use. A ConcurrentHashMap cannot hold null values, so
     * registerCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast helper goes through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to every map that becomes current. It turns the map's delete result into a DELETED
     * broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fullPath, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(fullPath, path);
        } else {
            broadcastErrorMessage(fullPath, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Fields initialize in textual order, so statusCallback is still null when this map is built.
     * onCreate attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each item state change stamps lastChangeTime, so isChangedSinceSave turns true and the next
     * saveIfChanged writes the map. It then sends STATUS_CHANGE with the state's enum name and the
     * URI, and finally calls the external listener if one is set.
     */
    private StatusListener statusCallback = (fullPath, state) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.STATUS", state.name());
        intent.putExtra("com.example.app.extra.FILE", fullPath);
        localBroadcastManager.sendBroadcast(intent);

        if (externalStatusListener != null) {
            externalStatusListener.onStatusChanged(fullPath, state);
        }
    };

    /**
     * Adds one to activeDownloads on each call. startForeground always uses the same id, so
     * repeated calls replace the single notification rather than adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the name's entry.
     */
    static public void registerCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cache != null) {
            cacheMaps.put(name, cache);
        } else {
            cacheMaps.remove(name);
        }
    }

    /**
     * Stores the flag "notfound_" plus the file name in the private preferences file
     * "AudioCacheService". apply() writes it in the background. Called when a merged-in file has
     * been deleted, and when a merge-mode load finds no file.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Registers the map under the name before starting the saver, so getCache(filename) returns it
     * from then on. A null or empty name, a null map, or a save of that name already in progress
     * ends the call with no effect.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }

        if (filename.equals(pendingSaveName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);

        intent.putExtra("com.example.app.extra.FILENAME", filename);
        // Set before the saver starts, so that the saver's result broadcast can be matched against
        // it.
        pendingSaveName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, and when nothing has been registered yet.
     */
    static public AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return (null);
        }

        return (cacheMaps.get(filename));
    }

    /**
     * Saves under currentFileName. If that name is still empty, saveCache returns without starting
     * anything.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFileName, cache);
        }
    }

    /**
     * Tells listeners that download() found the file already on disk: FROM_URI is the source and
     * TO_PATH the local file.
     */
    private void broadcastAlreadyInCache(String fullPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fullPath);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change at 1000 ms and the last SAVED at 900 ms gives true; after another
     * SAVED at 1200 ms it gives false until the next change.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * An event is applied to the current map only if it names the current cache file or its URI is
     * already in that map; other events are ignored. The one exception is DOWNLOADED for another
     * cache file, which is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // A download started before the current file changed carries the old name. Its events
            // then match only through cache.contains.
            boolean isCurrentFile = audioCacheFile != null && audioCacheFile.equals(currentFileName);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // Marking the URI pending here makes the later end event count down
                // activeDownloads. The set ignores a second DOWNLOADING for the same URI.
                if (fullPath != null && fullPath.length() > 0 && (isCurrentFile || cache.contains(fullPath))) {
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    cache.setState(fullPath, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fullPath);
                    broadcastDownloading(fullPath, path);
                }
                return;
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0) {
                    if (isCurrentFile || cache.contains(fullPath)) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The flag is set before the state, so by the time the DOWNLOADED state
                        // reaches statusCallback the item is already flagged.
                        cache.setFlag(fullPath, true);
                        cache.setState(fullPath, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            // If the autoplay PendingIntent has been cancelled, the exception is
                            // swallowed and the download still counts as done.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        // Must be read before the URI leaves pendingDownloads: afterwards
                        // isPending would be false and the counter would never come down for a
                        // non-current file.
                        boolean pendingFlag = isCurrentFile || isPending(fullPath);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fullPath, path);
                        // Only downloads that counted up count down. The counter is clamped at 0,
                        // so extra end events cannot push it negative. At zero the map is saved
                        // first and the notification removed after.
                        if (pendingFlag) { // End of active download
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above also ran, so a URI held in the current map
                    // but downloaded for another cache file updates both. The forward needs the
                    // cache file name, the URI and the path all non-empty.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (audioCacheFile != null && audioCacheFile.length() > 0 && fullPath != null && fullPath.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The updater intent carries every original extra, AUTOPLAY included,
                            // plus the key, the path and the cache file name it should update.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updaterIntent.putExtra("com.example.app.extra.KEY", fullPath);
                            updaterIntent.putExtra("com.example.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // Progress changes only the notification, not the map.
                if (fullPath != null && fullPath.length() > 0 && (isCurrentFile || cache.contains(fullPath))) {
                    long bytesRead = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long maxBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    String fileName = "";

                    // The name is whatever follows the last '/', or failing that the last '\\'.
                    // Examples: "/data/a/x.mp3" gives "x.mp3", "C:\\m\\y.ogg" gives "y.ogg" and
                    // "z.wav" stays "z.wav". A null path leaves the text empty.
                    if (filePath != null) {
                        int slashIndex = filePath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filePath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            fileName = filePath.substring(slashIndex + 1);
                        } else {
                            fileName = filePath;
                        }
                    }

                    // Byte counts are cast to int for setProgress. Because notify uses the
                    // foreground notification's id, it updates that notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) maxBytes, (int) bytesRead, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // The CANCELLED state is set on every matching item, but the counter moves only
                // when the item was current or pending.
                if (fullPath != null && fullPath.length() > 0 && (isCurrentFile || cache.contains(fullPath))) {
                    cache.setState(fullPath, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(fullPath)) { // End of active download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // The downloader's own message is passed on when it is non-empty. Otherwise
                // broadcastError sends an ERROR whose FILE extra is empty and which has no
                // message.
                if (fullPath != null && fullPath.length() > 0 && (isCurrentFile || cache.contains(fullPath))) {
                    cache.setState(fullPath, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.app.extra.FILE", fullPath);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPending(fullPath)) { // End of active download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Two kinds of load come back here. A merge load folds another file's map into the current one
     * and deletes that file. A plain load makes the loaded file current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // do/while(false) works as a block that break can leave. merged stays false on
                // every early exit, so no broadcast is sent in that case.
                if (mergeAndDelete) {
                    boolean merged = false;
                    do {
                        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
                            break;
                        }
                        // The loader must already have registered the loaded map under this name;
                        // if it did not, nothing is merged.
                        AudioCacheMap oldCache = getCache(filename);
                        if (oldCache == null) {
                            break;
                        }
                        // The loaded map gets this service's listeners, receives the current
                        // entries through mergeFrom, and then takes the current map's place under
                        // currentFileName. If currentFileName is empty, registerCache skips that
                        // registration.
                        oldCache.deleteListener = deleteListener;
                        oldCache.statusListener = statusCallback;
                        if (oldCache != cache && cache != null) {
                            oldCache.mergeFrom(cache);
                        }
                        cache = oldCache;
                        registerCache(currentFileName, cache);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The delete result is ignored, and the name is marked not
                        // found whether or not a file existed.
                        File file = getFileStreamPath(filename);
                        String fullPath = file.getAbsolutePath();
                        if (file.exists()) {
                            new FileDeleter(deleted -> {
                            }).execute(fullPath);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                        merged = true;
                    } while (false);
                    // The merge counts as a change, so the next save writes the combined map.
                    // LOADED carries the merged-in name, not the current file's name.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load counts only for the file requested last, which then becomes
                    // current. A result for a file that has since been replaced is dropped.
                    if (!filename.equals(pendingLoadName)) {
                        return;
                    }

                    // If the loader registered no map under this name, setCurrentFile makes an
                    // empty one and calls load(filename). That call does nothing, because
                    // pendingLoadName still equals filename, which is why pendingLoadName is
                    // cleared only at the end.
                    setCurrentFile(filename, true);
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // Stamps a change, so the newly current map is written on the next
                    // saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    pendingLoadName = "";
                }
                return;
            }

            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // A null name or a stale one is dropped. Only a cancel of the load in progress is
                // reported and clears the pending name.
                if (filename == null || !filename.equals(pendingLoadName)) {
                    return;
                }
                broadcastCancelled(filename);
                pendingLoadName = "";
                return;
            }

            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file only gets its not-found flag; no error goes out
                // and pendingLoadName stays as it was.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // For a plain load the current file stays as it was; listeners get a generic error
                // and the pending name is cleared.
                if ((filename == null) || !filename.equals(pendingLoadName)) {
                    return;
                }

                broadcastError();
                pendingLoadName = "";
                return;
            }

            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without any broadcast.
                if (mergeAndDelete) {
                    return;
                }
                if ((filename == null) || !filename.equals(pendingLoadName)) {
                    return;
                }

                broadcastError();
                pendingLoadName = "";
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for files
     * downloaded into another cache file. Events are keyed by the source URI in KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.KEY");
                if (fullPath == null || fullPath.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.example.app.extra.PATH");
                // Sends the autoplay PendingIntent when the SAVED broadcast carries AUTOPLAY and
                // the intent; a cancelled intent is ignored.
                if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException exception) {
                        }
                    }
                }

                // A pending URI also ends an active download. Either way, listeners get DOWNLOADED
                // with the path the updater reported.
                if (isPending(fullPath)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fullPath);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fullPath, path);
                    // End of active download
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }

                broadcastDownloaded(fullPath, path);
                return;
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.KEY");
                // A CANCELLED result only closes a pending download; no broadcast is sent.
                if (fullPath != null && fullPath.length() > 0) {
                    if (isPending(fullPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // End of active download
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String fullPath = intent.getStringExtra("com.example.app.extra.KEY");
                // An ERROR result is handled like CANCELLED: the pending download is closed and no
                // broadcast is sent.
                if (fullPath != null && fullPath.length() > 0) {
                    if (isPending(fullPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // End of active download
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Each outcome that matches pendingSaveName clears it and then starts the queued load, if any.
     * The queued load therefore begins only once the save has ended, whatever the save's outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveName)) {
                    return;
                }

                // Only a successful save moves lastSaveTime. After CANCELLED or ERROR the cache
                // still counts as changed, so the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.example.app.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                pendingSaveName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    // load clears queuedFileName itself when it starts that name. The next line
                    // also clears it for the case where load skipped the name because it was
                    // already loading.
                    load(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }

            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename == null) || !filename.equals(pendingSaveName)) {
                    return;
                }

                broadcastCancelled(filename);
                pendingSaveName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    load(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }

            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename == null) || !filename.equals(pendingSaveName)) {
                    return;
                }

                broadcastError();
                pendingSaveName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    load(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. Ongoing and
     * alert-once, so the frequent progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a URI that is already there changes nothing.
     */
    private void addPendingDownload(String fullPath) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fullPath);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this service through a ServiceBinder wrapping it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both managers are fetched first, because creating the channel and registering the
        // receivers below use them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure the service does not start on the shared EMPTY map or on none, and attaches
        // statusCallback, which the field initializer could not do.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered only once, guarded by its null check. The saver and loader
        // pending names are reset together with their registration.
        if (downloaderReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            broadcastIntentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, broadcastIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            broadcastIntentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, broadcastIntentFilter);
            pendingSaveName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            broadcastIntentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastIntentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, broadcastIntentFilter);
            pendingLoadName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, broadcastIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the save started by saveIfChanged below finishes
        // with no receiver here to handle its result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // The map can stay in the static registry after this service is gone, so its listeners are
        // detached to keep it from calling back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action without a null check. START and SET_ITEM only get the service running
        // and do nothing else.
        String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START")) {
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // An empty name falls back to currentFileName. If both are empty, saveCache ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED, the save happens only when a change is newer than the last
            // SAVED. Without it, the save always happens.
            boolean saveIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            load(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fullPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            download(fullPath, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fullPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
            delete(fullPath);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under the given name; the checks in saveCache apply.
     */
    final void saveFile(String filename) {
        saveCache(filename, cache);
    }

    /**
     * This setter and the next two pass through to the current map, and do nothing once onDestroy
     * has set cache to null.
     */
    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(key, progress, state);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final boolean delete(String fullPath) {
        // Returns false with no effect when there is no map, the URI is empty, the device is
        // offline, or the item is not cached.
        if (cache == null || fullPath == null || fullPath.length() <= 0 || !ConnectivityChecker.isOnline() || !cache.isCached(fullPath)) {
            return false;
        }
        String path = cache.getFilePath(fullPath);

        // An empty stored path does nothing, yet the method still returns true.
        do {
            //noinspection StatementWithEmptyBody
            if (path == null || path.length() <= 0) {
            } else {
                File file = new File(path);
                // If the file is already gone, the entry is reset to unflagged and READY at once,
                // with no DELETED broadcast.
                if (!file.exists()) {
                    cache.setFlag(fullPath, false);
                    cache.setState(fullPath, CacheItem.CacheState.READY);
                } else {
                    // Deletion runs through FileDeleter. Only on success is the entry reset and
                    // DELETED sent; on failure an error naming the path goes out. The return value
                    // reports only that the delete was started.
                    FileDeleter fileDeleter = new FileDeleter(deleted -> {
                        if (deleted) {
                            cache.setFlag(fullPath, false);
                            cache.setState(fullPath, CacheItem.CacheState.READY);
                            broadcastDeleted(fullPath, path);
                        } else {
                            broadcastErrorMessage(fullPath, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    fileDeleter.execute(path);
                }
            }
        } while (false);

        return true;
    }

    @Override
    public final boolean download(String fullPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fullPath)) {
            return true;
        }

        // The foreground notification is raised before the checks below, and taken down again
        // when one of them ends the call without starting a download.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        do {
            if (cache == null || fullPath == null || fullPath.length() <= 0) {
                break;
            }

            // A cached item whose file still exists is set to READY and reported as already in
            // cache; its count is returned without a save, since nothing was downloaded. If the
            // cached file is gone, the method falls through and downloads it again.
            if (!overwrite && (cache.isCached(fullPath))) {
                String filePath = cache.getFilePath(fullPath);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setState(fullPath, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fullPath, filePath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When offline, the method returns false through the shared cleanup below.
            if (!ConnectivityChecker.isOnline()) {
                break;
            }

            // The item is QUEUED and its path stored before getFilePath is read for TO_PATH; the
            // target directory is created first. mkdirs' result is not checked.
            cache.setState(fullPath, CacheItem.CacheState.QUEUED);
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            String fileName = cache.createFileName(fullPath);
            cache.setPath(fullPath, fileName);

            Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
            fileDownloaderIntent.putExtra("com.example.app.extra.FROM_URI", fullPath);
            fileDownloaderIntent.putExtra("com.example.app.extra.TO_PATH", cache.getFilePath(fullPath));
            fileDownloaderIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
            fileDownloaderIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
            // The name of the current file at start time travels with the download so that
            // FileDownloaderReceiver can compare it with currentFileName later.
            fileDownloaderIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
            fileDownloaderIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                fileDownloaderIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            fileDownloaderIntent.putExtra("com.example.app.extra.OVERWRITE", overwrite);
            // text/html is listed as an unacceptable type for FileDownloader.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            fileDownloaderIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(fileDownloaderIntent);
            // The URI is marked pending only after the downloader has been started. From here on,
            // repeat calls for this URI return true without a second download.
            addPendingDownload(fullPath);

            return true;
        } while (false);

        // Reached on an empty URI, a missing map, or offline. This undoes this call's count so
        // that the notification goes away once no other download is active.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String uri) {
        // Downloads without overwrite or autoplay; the result is that of download().
        return download(uri, false, false, null);
    }

    @Override
    public final CacheItem getItem(String fullPath) {
        // When there is no map, returns a new empty item rather than null.
        if (cache != null) {
            return cache.getItem(fullPath);
        }
        return CacheItem.createEmpty();
    }

    @Override
    public final String getCacheDirectory() {
        // This getter and the two after it return an empty string once there is no map.
        String path = "";

        do {
            if (cache == null) {
                break;
            }

            return cache.getDirectory();
        } while (false);

        return path;
    }

    @Override
    public final String getFilePath(String fullPath) {
        String path = "";

        do {
            if (cache == null) {
                break;
            }

            return cache.getFilePath(fullPath);
        } while (false);

        return path;
    }

    @Override
    public final String getFileName(String fullPath) {
        String fileName = "";

        do {
            if (cache == null) {
                break;
            }

            return cache.getFileName(fullPath);
        } while (false);

        return fileName;
    }

    @Override
    public final boolean isCached(String fullPath) {
        // Both checks return false when there is no map.
        if (cache != null) {
            return cache.isCached(fullPath);
        }
        return false;
    }

    @Override
    public final boolean containsItem(String fullPath) {
        if (cache != null) {
            return cache.contains(fullPath);
        }
        return false;
    }

    @Override
    public final void setItemFlag(String fullPath, boolean state) {
        // Does nothing once there is no map.
        if (cache != null) {
            cache.setFlag(fullPath, state);
        }
    }

    final void load(String filename) {
        do {
            // A null or empty name, or the name already loading, starts nothing. Any other name
            // replaces pendingLoadName, so a result for the earlier name is later dropped.
            if (filename == null || filename.length() <= 0) {
                break;
            }
            if (filename.equals(pendingLoadName)) {
                break;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            pendingLoadName = filename;
            startService(intent);
            // Starting the queued name here means the saver receiver will not start it a second
            // time.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        } while (false);
    }

    final void setCurrentFile(String filename, boolean mergeIntoNew) {
        do {
            // A registered map is adopted with this service's listeners. When mergeIntoNew is set,
            // it first takes the old map's entries through mergeFrom. An unregistered name gets a
            // new empty map, a registry entry and a load; the old map is not merged in that case.
            AudioCacheMap foundCache = getCache(filename);
            if (foundCache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
                cache.statusListener = statusCallback;
                registerCache(filename, cache);
                load(filename);
            } else {
                foundCache.deleteListener = deleteListener;
                foundCache.statusListener = statusCallback;
                if (mergeIntoNew && cache != null && foundCache != cache) {
                    foundCache.mergeFrom(cache);
                }
                cache = foundCache;
            }

            // Set in both branches, so the name and the map change together.
            currentFileName = filename;
        } while (false);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR for one item, carrying the source URI and a readable message.
     */
    final void broadcastErrorMessage(String fullPath, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", fullPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that FileDownloader has begun fetching a URI into the given local path.
     */
    final private void broadcastDownloading(String fullPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fullPath);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the downloader and the updater receivers when a file is in place.
     */
    final void broadcastDownloaded(String fullPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fullPath);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled load or save, under that file's name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cached item's local file is gone, for URI and path.
     */
    final void broadcastDeleted(String fullPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fullPath);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the name of the file that was loaded, or merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI and whenever no download is pending.
     */
    final boolean isPending(String fullPath) {
        return (pendingDownloads != null && fullPath != null && pendingDownloads.contains(fullPath));
    }
}
