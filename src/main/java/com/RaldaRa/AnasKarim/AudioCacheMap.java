/*
 * Keeps one cache item per URI in an access-ordered LinkedHashMap, so iteration runs from least to
 * most recently used, and trims the map to a fixed capacity each time a new key goes in. Every
 * read or write of the items takes the map's own lock, and listener callbacks run once that lock
 * has been released. Any setter creates an item on demand. save and load persist the items in one
 * binary layout, and mergeFrom copies item references in from another map.
 */
package com.RaldaRa.AnasKarim;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by URI, least recently used first. Past its capacity the map drops its
 * least recently used item and deletes that item's cached file, telling deleteListener how that
 * went. The files live in the "audio" folder of java.io.tmpdir, which Android points at the
 * app's cache directory.
 */
public class AudioCacheMap {
    /**
     * Receives the outcome of deleting an evicted item's file: the item's URI key, the file path
     * that was tried and whether File.delete returned true.
     */
    public interface DeleteListener {
        void onDeleted(String fullPath, String path, boolean deleted);
    }

    /** A map that holds nothing: with capacity 0 every item is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called with each state that setState or setProgressState sets. setProgress alone never calls
     * it.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * In access order, get and put move a key to the end and containsKey does not. So contains
     * leaves recency alone, while isCached and getItem refresh it.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key. Example: capacity 2 holding a then b;
                // getItem(a) reorders them to b, a, and adding c evicts b. With capacity 0 the
                // entry just inserted is itself the eldest and is removed at once.
                if (size() <= capacity) {
                    return false;
                }
                // Only the file is deleted. A caller that still holds the evicted CacheItem, as
                // item() does, goes on writing to an object the map no longer contains.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String fullPath, CacheItem item) {
        // An unflagged item, or one with no file name, has nothing on disk to remove. In that case
        // no task starts and the listener is never called.
        if (!item.flag || item.fileName.length() <= 0) {
            return;
        }
        String path = new File(getDirectory(), item.fileName).getPath();
        // deleteListener is read when the task finishes, not at eviction time, so a listener
        // assigned in between still receives the result.
        new FileDeleter(deleted -> {
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(fullPath, path, deleted);
            }
        }).execute(path);
    }

    /**
     * Callers hold the lock. Any setter given an unknown key inserts a READY, unflagged item, and
     * that insert can evict the least recently used entry.
     */
    private CacheItem item(String fullPath) {
        CacheItem item = items.get(fullPath);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(fullPath, item);
        }
        return item;
    }

    private void reportStatus(String fullPath, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fullPath, state);
        }
    }

    public synchronized boolean contains(String fullPath) {
        return items.containsKey(fullPath);
    }

    public synchronized boolean isCached(String fullPath) {
        CacheItem item = items.get(fullPath);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String fullPath) {
        return items.get(fullPath);
    }

    public void setState(String fullPath, CacheItem.CacheState state) {
        // The lock covers only the write. The listener runs after it is released, so other threads
        // are not held up while it works.
        synchronized (this) {
            item(fullPath).state = state;
        }
        reportStatus(fullPath, state);
    }

    public void setProgressState(String fullPath, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(fullPath);
            item.progress = progress;
            item.state = state;
        }
        reportStatus(fullPath, state);
    }

    public synchronized void setProgress(String fullPath, int progress) {
        item(fullPath).progress = progress;
    }

    public synchronized void setFlag(String fullPath, boolean flag) {
        item(fullPath).flag = flag;
    }

    public synchronized void setPath(String fullPath, String fileName) {
        item(fullPath).fileName = fileName;
    }

    /**
     * Rebuilt from the system property on every call. Nothing here creates the folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A name of its own for each URI, ending in the URI's last path segment. */
    public String createFileName(String fullPath) {
        String lastSegment = Uri.parse(fullPath).getLastPathSegment();
        // Example: a hash printed as 1f3a and a last segment track.mp3 give 1f3a_track.mp3, while
        // a URI with no path gives just the hex. A negative hash prints as eight hex digits with
        // no sign.
        return Integer.toHexString(fullPath.hashCode()) + (lastSegment == null ? "" : "_" + lastSegment);
    }

    public synchronized String getFileName(String fullPath) {
        CacheItem item = items.get(fullPath);
        // Returns an empty string, never null, for an unknown key. The lookup counts as an access
        // and moves the key to the end.
        return item == null ? "" : item.fileName;
    }

    public String getFilePath(String fullPath) {
        String fileName = getFileName(fullPath);
        // Returns an empty string when the key is unknown or has no file name yet; otherwise the
        // name is joined to the audio folder.
        return fileName.length() <= 0 ? "" : new File(getDirectory(), fileName).getPath();
    }

    /** Takes in the other map's items, except where this map has one and the other's is not cached. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its own lock and inserted under this one's
            // afterwards, so the two locks are never held at the same time.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Both maps then hold the same CacheItem objects. Example: an entry for K here is
                // replaced only if the other map's K is flagged, while a key found only in the
                // other map is added whatever its flag. Each insert can evict.
                if (entry.getValue().flag || !items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the items, least recently used first, in the format {@link #load(File)} reads. */
    public synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // The layout is a count, then per item the key, file name, flag, state name and
            // progress. load reads the fields back in exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.flag);
                // The state is stored by enum name, so renaming a CacheState constant makes files
                // written earlier fail to load.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /** Adds the items a {@link #save(File)} wrote; a missing file throws FileNotFoundException. */
    public synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Entries are added in file order, which restores the saved recency order. A key
            // already present is updated in place and moved to the end. A count above the capacity
            // evicts the earliest entries as they arrive, and a truncated file ends in
            // EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.fileName = in.readUTF();
                item.flag = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException exception) {
            // valueOf throws IllegalArgumentException for an unknown state name; wrapping it gives
            // callers a single exception type to handle.
            throw new IOException(exception);
        }
    }
}
