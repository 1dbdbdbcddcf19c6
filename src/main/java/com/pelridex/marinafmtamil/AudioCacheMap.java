package com.pelridex.marinafmtamil;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL and kept in least recently used order. Past its
 * capacity the least recently used item is dropped and its stored file deleted. A cache file holds
 * one line an item: key, file, stored flag and status, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * Reports a file deletion that the map started: the item's key, the file's path and whether
     * the file is gone.
     */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0: every put evicts the new entry at once, so writes to EMPTY are dropped and reads
     * give empty items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.Listener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, MapListener mapListener) {
        this.mapListener = mapListener;
        // Access order (third argument true): get and put move an item to the end, so the first
        // entry is the least recently used. 16 and 0.75 are the usual defaults.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, so the size is capacity + 1 when it trips; one eviction per
                // put keeps the size at capacity.
                if (size() <= capacity) {
                    return false;
                }
                // Only stored items have a file to delete; the deletion runs in the background
                // after the entry is gone.
                if (eldest.getValue().stored) {
                    deleteFile(eldest.getKey(), new File(getDirectory(), eldest.getValue().file).getPath());
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // The listener is read when the deletion finishes, on the main thread, not when it starts.
        new FileDeleter(success -> {
            if (mapListener != null) {
                mapListener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }

    // Makes a new item for a key the map doesn't hold
    private CacheItem item(String key) {
        // An existing item is returned as it is; both get and put mark the key most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get a fresh empty item, never null, and are not added.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isStored(String key) {
        return getItem(key).stored;
    }

    public String getItemPath(String key) {
        String file = getItemFile(key);
        // An item without a file name has no path: "" rather than the bare directory.
        return file.length() > 0 ? new File(getDirectory(), file).getPath() : "";
    }

    public String getItemFile(String key) {
        return getItem(key).file;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelridex.marinafmtamil/files/audio_cache").getPath();
    }

    public void setItemFlag(String key, boolean flag) {
        item(key).stored = flag;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = items.get(key);
        // No change, no notification. An unknown key still gets an item and a notification, even
        // for READY.
        if (item != null && item.status == status) {
            return;
        }
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setItemProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public void setItemProgressStatus(String key, int percent, CacheItem.Status status) {
        setItemProgress(key, percent);
        setItemStatus(key, status);
    }

    public void setItemPath(String key, String file) {
        item(key).file = file;
    }

    /**
     * A name inside the directory from the URL's last segment, numbered before its extension when
     * another key already has it.
     */
    public String allocatePath(String from) {
        // Null for a URL without a path.
        String name = Uri.parse(from).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading-dot name whole: ".mp3" has no extension. If another key holds
        // a.mp3, this gives a-1.mp3, then a-2.mp3; base and extension are taken once, so numbers
        // never stack.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String file = name;
        for (int number = 1; isAllocated(file, from); number++) {
            file = base + "-" + number + extension;
        }
        return file;
    }

    private boolean isAllocated(String file, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own item doesn't count, so the same URL downloaded again keeps its name.
            if (!entry.getKey().equals(key) && entry.getValue().file.equals(file)) {
                return true;
            }
        }
        return false;
    }

    // The other map's items replace this map's items of the same key
    public void mergeFrom(AudioCacheMap other) {
        // Items enter one by one, so past capacity they can evict this map's older items or each
        // other.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = item(entry.getKey());
            item.file = entry.getValue().file;
            item.stored = entry.getValue().stored;
            item.status = entry.getValue().status;
            item.progress = entry.getValue().progress;
        }
    }

    public void write(OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Progress isn't written, so a loaded item starts at 0. Lines go out least recently
            // used first, and read puts them back in that order.
            writer.write(entry.getKey() + "\t" + item.file + "\t" + item.stored + "\t" + item.status.name() + "\n");
        }
        // Flushes rather than closes, so the caller's stream stays open and stays the caller's to
        // close.
        writer.flush();
    }

    // A line without four fields or with an unknown status throws, and the read stops there
    public void read(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so "k\t\tfalse\tREADY" (no file) still has
            // four.
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Malformed cache line: " + line);
            }
            CacheItem item = item(fields[0]);
            item.file = fields[1];
            // Anything but "true", ignoring case, reads as false.
            item.stored = Boolean.parseBoolean(fields[2]);
            // valueOf throws IllegalArgumentException; the lines before the bad one are already in
            // the map.
            item.status = CacheItem.Status.valueOf(fields[3]);
        }
    }
}
