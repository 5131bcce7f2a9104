/*
 * Declares the one callback through which changes to a cache item's state are reported.
 */
package com.RaldaRa.AnasKarim;

/** Told of every state change of a cache item; fullPath is the item's URI. */
public interface StatusListener {
    void onStatusChanged(String fullPath, CacheItem.CacheState state);
}
