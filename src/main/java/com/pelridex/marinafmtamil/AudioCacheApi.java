package com.pelridex.marinafmtamil;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it, and
 * AudioServiceBinder hands the service to the client.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of an item in the current cache. The key is the item's URL.
     */
    interface Listener {
        /**
         * Called on each change only; setting the same status again is not reported.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setListener(Listener listener);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    /**
     * Whether the item's file is in the cache directory.
     */
    boolean isStored(String key);

    /**
     * The item's full path under getDirectory(); getItemFile gives the bare name held in the item.
     */
    String getItemPath(String key);

    String getItemFile(String key);

    String getDirectory();

    boolean deleteItem(String key);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int percent);

    void setItemProgressStatus(String key, int percent, CacheItem.Status status);
}
