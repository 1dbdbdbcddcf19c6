package com.pelridex.marinafmtamil;

import android.content.Intent;

import org.junit.Test;

/**
 * The README's run, not a test: hosts AudioCacheService, downloads each URL of -Durls into the
 * cache file -Dcache, and prints what the service broadcasts and each URL's item; then saves,
 * starts a new service on the same file and prints each item as loaded. It asserts nothing.
 */
public class AudioCacheRun extends AudioCacheHost {
    private String[] urls;

    @Test
    public void run() throws Exception {
        // With -Durls unset, split gives one empty string, so one empty URL is requested.
        urls = System.getProperty("urls", "").split(",");
        String cache = System.getProperty("cache", "audio_cache");
        AudioCacheService service = startService();
        service.switchToFile(cache, false);
        for (String url : urls) {
            service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        }
        runUntil(() -> {
            for (String url : urls) {
                CacheItem.Status status = service.getItem(url).status;
                // QUEUED and DOWNLOADING are the states still waiting; any other ends the wait for
                // that URL.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    return false;
                }
            }
            return true;
        });
        print("Downloaded", service);

        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        runUntil(() -> received("SAVED") != null);
        destroyService();
        // As in a new process, the file is read again from disk
        AudioCacheService.registerCache(cache, null);
        AudioCacheService loaded = startService();
        loaded.switchToFile(cache, false);
        // ERROR counts too, so a failed load ends the wait instead of timing out.
        runUntil(() -> received("LOADED") != null || received("ERROR") != null);
        print("Loaded " + cache, loaded);
    }

    private void print(String heading, AudioCacheService service) {
        for (Intent intent : broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                // Each extra goes by its last name part: ...extra.FILENAME prints as FILENAME.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        // Cleared so the next print shows only newer broadcasts.
        broadcasts.clear();
        System.out.println("== " + heading);
        for (String url : urls) {
            CacheItem item = service.getItem(url);
            System.out.println(url + " status=" + item.status + " stored=" + item.stored + " path=" + service.getItemPath(url));
        }
    }
}
