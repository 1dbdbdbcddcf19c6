package com.pelridex.marinafmtamil;

/**
 * One entry of an AudioCacheMap: the file's name inside the cache directory, whether the file is
 * stored there, and the item's status and download progress.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Empty, never null, until a path is set; getItemPath treats "" as no file.
     */
    public String file = "";
    public boolean stored;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item for a key the map doesn't hold: no file, not stored, READY.
     */
    public static CacheItem empty() {
        // A new instance each call, so changing it reaches no map.
        return new CacheItem();
    }
}
