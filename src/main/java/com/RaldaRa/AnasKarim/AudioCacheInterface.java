/*
 * Declares the cache operations a bound client may call, each keyed by the audio file's URI. They
 * update an item's state, progress and cached flag, start a download or a delete, and look up
 * items, the cache directory and an item's file name and path.
 */
package com.RaldaRa.AnasKarim;

import android.app.PendingIntent;

/**
 * What a bound client gets from {@link AudioCacheService} through its {@link ServiceBinder}.
 * Keys are the URIs of the audio files.
 */
public interface AudioCacheInterface {
    void setItemState(String key, CacheItem.CacheState state);

    void setProgressState(String key, int progress, CacheItem.CacheState state);

    void setProgress(String key, int progress);

    boolean delete(String fullPath);

    boolean download(String fullPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    CacheItem getItem(String fullPath);

    String getCacheDirectory();

    String getFilePath(String fullPath);

    String getFileName(String fullPath);

    boolean isCached(String fullPath);

    boolean containsItem(String fullPath);

    void setItemFlag(String fullPath, boolean state);
}
