/*
 * Holds a playlist's metadata and its immutable Track objects, with two helpers that produce
 * Playlist instances. PlaylistStorage reads and writes a binary file, and PlaylistExpander builds
 * a playlist from metadata plus parallel arrays. Both helpers expose a volatile state that another
 * thread may set to CANCELLED. They check it between tracks and then stop, leaving their result
 * unset or returning null. PlaylistManager drives both on its worker thread.
 */
package com.RaldaRa.AnasKarim;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its metadata and its tracks. */
public class Playlist {
    public static class Track {
        /**
         * All four fields are final, so one Track can be shared by several playlists without being
         * copied.
         */
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id, title, description, author, language, category;
    /**
     * The list is final, but its contents are changed in place by the constructors and helpers.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only the nested helpers use this constructor, filling the fields themselves.
     */
    private Playlist() {
    }

    /** Builds the playlist from the one the storage read. The context and flags are not used. */
    public Playlist(PlaylistStorage storage, Context context, byte flags) {
        // The storage must have loaded a file or been given a playlist; otherwise read is null.
        Playlist read = storage.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        author = read.author;
        language = read.language;
        category = read.category;
        // The new list holds the same Track objects as the storage's playlist.
        tracks.addAll(read.tracks);
    }

    /**
     * Loads and saves a playlist as a file of the app's files dir: the time of the save, the
     * metadata, the number of tracks and each track's file, title, description and type.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        public volatile StorageState state = StorageState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * null is written as "", so after a save and load a missing field reads back as an empty
         * string.
         */
        private static String text(String value) {
            return value == null ? "" : value;
        }

        /** A missing file throws FileNotFoundException; a cancel stops the reading. */
        public void load(Context context, String filename) throws IOException {
            // A storage cancelled before it starts keeps state CANCELLED and never opens the file.
            if (isCancelled()) {
                return;
            }
            state = StorageState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                Playlist read = new Playlist();
                // The read order must match the write order in save exactly, field by field.
                timestamp = in.readLong();
                read.id = in.readUTF();
                read.title = in.readUTF();
                read.description = in.readUTF();
                read.author = in.readUTF();
                read.language = in.readUTF();
                read.category = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // Cancellation is checked before each track. Returning here leaves playlist
                    // unset, state CANCELLED and the timestamp already read.
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned only after every track has been read, so a cancelled or failed load
                // never exposes a partial playlist.
                playlist = read;
            } catch (IOException exception) {
                state = StorageState.FAILED;
                throw exception;
            }
            // A cancel that arrives after the last track keeps state CANCELLED even though
            // playlist is set.
            if (!isCancelled()) {
                state = StorageState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // save never checks for cancellation, and a null playlist makes it throw
            // NullPointerException rather than IOException.
            state = StorageState.RUNNING;
            // Taken before writing and stored as the file's first field. PlaylistManager's age
            // check later compares against it.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeUTF(text(playlist.id));
                out.writeUTF(text(playlist.title));
                out.writeUTF(text(playlist.description));
                out.writeUTF(text(playlist.author));
                out.writeUTF(text(playlist.language));
                out.writeUTF(text(playlist.category));
                // The track count comes first, so load knows how many groups of four strings
                // follow.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(text(track.file));
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.type));
                }
            } catch (IOException exception) {
                state = StorageState.FAILED;
                throw exception;
            }
            state = StorageState.FINISHED;
        }
    }

    /** Makes a new playlist of the given id and title from tracks given as parallel arrays. */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description, author, language, category;
        private final String id, title;
        /**
         * Filled by addTracks and copied by reference into the expanded playlist.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files sets the count. The other three arrays must be at least as long, or indexing
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The new playlist, or null when cancelled. */
        public Playlist expand() {
            // An expander cancelled before it starts stays CANCELLED and builds nothing.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist expanded = new Playlist();
            expanded.id = id;
            expanded.title = title;
            expanded.description = description;
            expanded.author = author;
            expanded.language = language;
            expanded.category = category;
            for (Track track : tracks) {
                // Checked before each track, so a cancel returns null and discards the partly
                // built playlist.
                if (isCancelled()) {
                    return null;
                }
                expanded.tracks.add(track);
            }
            // If a cancel lands between the last check and here, FINISHED overwrites it and the
            // playlist is still returned.
            state = ExpanderState.FINISHED;
            return expanded;
        }

        public void cancel() {
            // Called from PlaylistManager's main-thread callbacks while expand runs on the worker
            // thread, which is why state is volatile.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
