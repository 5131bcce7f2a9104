/*
 * A mutable record with public fields. AudioCacheMap changes them under its own lock and persists
 * them in its cache file.
 */
package com.RaldaRa.AnasKarim;

/**
 * One entry of an {@link AudioCacheMap}: the name of its file in the cache directory, its flag
 * (true while the file is in the cache), its state and its download progress.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean flag;
    public CacheState state = CacheState.READY;
    public int progress;

    /**
     * Returns an item with no file name, no flag, state READY and progress 0.
     */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
