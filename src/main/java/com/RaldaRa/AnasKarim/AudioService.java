/*
 * Holds a single static playlist reference. PlaylistManager's worker thread writes it, and it is
 * volatile so other threads read the latest value.
 */
package com.RaldaRa.AnasKarim;

/**
 * Keeps the playlist the player is to play. The playlist manager calls its hooks; there is no
 * player here beyond that.
 */
public class AudioService {
    static volatile Playlist playlist;

    /** A playlist has been loaded: it becomes the one to play. */
    static void onStorageFinished(Playlist loaded) {
        playlist = loaded;
    }

    /** The original has been expanded into a new playlist: it is let go if still held. */
    static void onExpansionFinished(Playlist original) {
        // The comparison is by reference, so an equal but distinct playlist is kept.
        if (playlist == original) {
            playlist = null;
        }
    }
}
