/*
 * Runs an Android service that owns the current audio cache map and drives the helper services
 * that download, save, load and update cache data. It sends explicit service intents out and gets
 * results back as local broadcasts. Bound clients reach it through the AudioCacheApi getters and
 * setters, which delegate to cacheMap. Start intents reach it through actions that select save,
 * load, download or delete. Four receivers registered in onCreate turn the helpers' results into
 * map changes and AudioCache broadcasts, and a static registry passes maps between cache
 * filenames. Saves and loads are kept in order by savingFilename, loadingFilename and
 * queuedFilename. Downloads are tracked by pendingDownloads and activeDownloadCount, which keep
 * the foreground notification up until the last download ends and then start a save if the map
 * changed.
 */
package com.pelridex.marinafmtamil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static map from cache filename to its AudioCacheMap, created by the first registerCache and
     * kept across service instances. startSaver registers the map before starting the saver,
     * switchToFile registers a fresh map before loading, and mergeLoadedCache removes the entry of
     * the file it merged.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private static final String SHARED_PREFS_FILENAME = "AudioCacheService";
    /**
     * Put before a filename to form the SharedPreferences key that markNotFound sets to true.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Name of the cache file whose map is cacheMap. switchToFile sets it, SAVE_CACHE and
     * LOAD_CACHE fall back to it when they get no filename, and each download is tagged with it so
     * the downloader receiver can tell results for this file from results for another.
     */
    String currentFilename = "";
    /**
     * A load asked for while a save runs. It holds one name only, so a later queued load replaces
     * an earlier one; the saver receiver starts it once the save ends in any way.
     */
    private String queuedFilename = "";
    /**
     * Milliseconds of the last map status change or adopted load, compared with lastSaveTime by
     * isChangedSinceSave. Both start at 0, so a new service counts as unchanged until something
     * happens.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Foreground-notification starts not yet balanced by finishDownload. Between calls, each key
     * in pendingDownloads accounts for exactly one of them, and finishDownload clamps the value at
     * 0.
     */
    private int activeDownloadCount;
    // Keys of downloads started by this service that have not finished yet
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set on it carry into later builds unless
     * a caller overwrites them. download and the DOWNLOADING handler reset the text to empty.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name, and
     * only a saver result with this exact name is acted on; starting a save for another name
     * therefore makes the earlier save's result ignored.
     */
    private String savingFilename;
    /**
     * Taken just before the saver starts, and copied into lastSaveTime on SAVED.
     */
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the load in flight, or empty; loadFile skips a repeat of this name.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Obtained in onCreate; every broadcast method and receiver registration uses it, so they
     * depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
  /**
   * Rebroadcasts deletions the map reports: DELETED with key and path on success, otherwise ERROR
   * with the unable_to_delete_file text formatted with the path. It is attached to each map this
   * service creates or adopts.
   */
  private AudioCacheMap.MapListener mapListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map of the current cache file. Each map the service creates holds up to getCapacity
     * items.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCapacity(), mapListener);
    /**
     * The single bound-client listener, set through setListener; while it is null, status changes
     * are only broadcast.
     */
    private Listener clientListener;
  /**
   * Installed on the current map. Each item status change stamps lastChangeTime, which makes
   * isChangedSinceSave true so the next conditional save runs. It then broadcasts STATUS_CHANGE
   * and forwards the change to the client listener.
   */
  private Listener statusListener = (filename, status) -> {
    lastChangeTime = System.currentTimeMillis();
    broadcastStatusChange(filename, status);
    if (clientListener != null) {
      clientListener.onStatusChanged(filename, status);
    }
  };

    /**
     * Static so the field initializer, onCreate and switchToFile all build maps of the same
     * capacity without needing an instance.
     */
    static int getCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is local, so just return a binder that references it
        return new AudioServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, makes sure a map exists with the status listener attached,
     * and registers one receiver per helper service; each receiver is registered only while its
     * field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id must match the one given to
        // the builder in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so this only replaces a missing or EMPTY
        // one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCapacity(), mapListener);
        }
        // Without this, map status changes would neither mark the cache as changed nor be
        // broadcast.
        cacheMap.statusListener = statusListener;

        // Listens for all five FileDownloader outcomes: downloading, progress, downloaded,
        // cancelled and error.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelridex.marinafmtamil.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelridex.marinafmtamil.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelridex.marinafmtamil.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelridex.marinafmtamil.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.marinafmtamil.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelridex.marinafmtamil.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelridex.marinafmtamil.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.marinafmtamil.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Empty means no save is running, which LOAD_CACHE and startSaver both test.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelridex.marinafmtamil.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelridex.marinafmtamil.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelridex.marinafmtamil.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no helper result touches the map during teardown. The
     * final save has to come before cacheMap is cleared, because startSaver returns at once on a
     * null map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveCurrentIfChanged stops the duplicate guard in startSaver
            // from skipping the final save, even when the same file was being saved.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // The map may still sit in the static registry, so its listeners are detached to stop it
        // calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action of the start intent; each branch reads its extras and hands off to
     * the same methods that bound clients call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing here; a START intent only gets the service created, which
        // runs onCreate.
        if (action.equals("com.pelridex.marinafmtamil.AudioCache.action.START")) {
        } else if (action.equals("com.pelridex.marinafmtamil.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
            // An absent or empty FILENAME falls back to the current file; if both are empty,
            // startSaver drops the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status change or load came after
            // the start time of the last successful save.
            if (!intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.pelridex.marinafmtamil.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // A load asked for while a save runs waits for the saver's result
            if (savingFilename != null && savingFilename.length() > 0) {
                // loadFile is not called, so loadingFilename stays as it was until the saver
                // receiver runs the queued load.
                queuedFilename = filename;
            } else {
                loadFile(filename);
            }
        } else if (action.equals("com.pelridex.marinafmtamil.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelridex.marinafmtamil.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pelridex.marinafmtamil.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI");
            deleteItem(from);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * A null map removes the entry and an empty filename is ignored. This also keeps null keys and
     * values away from ConcurrentHashMap, which rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheRegistry.put(filename, cacheMap);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Writes true under NOTFOUND_PREFIX plus the filename in the service's private preferences.
     * apply updates memory at once and writes to disk in the background. Empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    @Override
    public void setListener(Listener listener) {
        clientListener = listener;
    }

    /**
     * This getter and the ones below delegate to the current map. Once onDestroy has cleared it,
     * they answer with an empty item, false or an empty string.
     */
    @Override
    public CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    @Override
    public boolean isStored(String key) {
        return cacheMap != null ? cacheMap.isStored(key) : false;
    }

    @Override
    public String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    @Override
    public String getItemFile(String key) {
        return cacheMap != null ? cacheMap.getItemFile(key) : "";
    }

    @Override
    public String getDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns false and does nothing when there is no map, the key is empty, storage is
     * unavailable or the map does not report the key as stored. Otherwise it returns true before
     * any background deletion ends, so a failed deletion is reported only through an ERROR
     * broadcast.
     */
    @Override
    public boolean deleteItem(String key) {
        if (cacheMap == null || key == null || key.length() == 0 || !Storage.isAvailable() || !cacheMap.isStored(key)) {
            return false;
        }
        String path = cacheMap.getItemPath(key);
        // With an empty stored path nothing changes, yet the call still returns true.
        if (path != null && path.length() > 0) {
            File targetFile = new File(path);
            // An existing file is deleted in the background by FileDeleter. Flag and status are
            // reset only in its callback, after a successful delete.
            if (targetFile.exists()) {
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cacheMap.setItemFlag(key, false);
                            cacheMap.setItemStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the entry is reset at once to unflagged and READY,
                // with no DELETED broadcast.
                cacheMap.setItemFlag(key, false);
                cacheMap.setItemStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * A key that is already pending returns true before any notification is posted. Every later
     * call posts the foreground notification and increments activeDownloadCount. A call that
     * returns without starting the downloader ends its count with finishDownload; otherwise the
     * downloader and updater result paths call it.
     */
    @Override
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns before the notification, so it takes no second
        // count and starts no second downloader.
        if (isPendingDownload(from)) {
            return true;
        }
        // Posted before the input is checked, so every return below must balance the increment.
        // The early returns call finishDownload; a started download leaves that to the result
        // receivers.
        startForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build()
        );
        if (cacheMap == null || from == null || from.length() <= 0) {
            finishDownload();
            return false;
        }
        // Without overwrite, a stored key whose file still exists is answered from the cache with
        // READY and ALREADY_IN_CACHE. A stored key whose file has vanished falls through and is
        // downloaded again.
        if (!overwrite && cacheMap.isStored(from)) {
            String existingPath = cacheMap.getItemPath(from);
            File existingFile = new File(existingPath);
            if (existingFile.exists()) {
                cacheMap.setItemStatus(from, CacheItem.Status.READY);
                broadcastAlreadyInCache(from, existingPath);
                finishDownload();
                return true;
            }
        }
        // If storage is unavailable, none of this runs: the call balances its count and returns
        // false.
        if (Storage.isAvailable()) {
            cacheMap.setItemStatus(from, CacheItem.Status.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();
            // TO_PATH below is read back through getItemPath after the allocated path is stored,
            // rather than passing relativePath itself.
            String relativePath = cacheMap.allocatePath(from);
            cacheMap.setItemPath(from, relativePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.pelridex.marinafmtamil.extra.FROM_URI", from);
            intent.putExtra("com.pelridex.marinafmtamil.extra.TO_PATH", cacheMap.getItemPath(from));
            intent.putExtra("com.pelridex.marinafmtamil.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY", autoplay);
            // Tags the download with the file that is current now. If the current file has changed
            // by the time DOWNLOADED arrives, the downloader receiver also passes the result to
            // AudioCacheUpdater.
            intent.putExtra("com.pelridex.marinafmtamil.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.pelridex.marinafmtamil.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.pelridex.marinafmtamil.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.pelridex.marinafmtamil.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Marked pending only after the downloader is started. The DOWNLOADING broadcast then
            // finds the key pending and adds no second count.
            addPendingDownload(from);
            return true;
        }
        finishDownload();
        return false;
    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under the filename before starting the saver, so getCache returns that map
     * for the file while the save runs. Refuses an empty name, a null map and a name already being
     * saved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time, not the finish time, later becomes lastSaveTime.
        savingStartTime = System.currentTimeMillis();
        // ContextCompat.startForegroundService uses startForegroundService from API 26 and
        // startService below it.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for a name not already loading, and the result comes back to
     * AudioCacheLoaderReceiver. A load started here also clears a matching queued load, so that
     * load does not run twice.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelridex.marinafmtamil.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Makes filename current. If the registry has no map for it, an empty map is created and
     * registered, and a load is started. Otherwise the registered map is adopted with this
     * service's listeners; when merge is set and it differs from the current map, mergeFrom is
     * first called on it with the current map. In both cases currentFilename changes at once.
     */
    void switchToFile(String filename, boolean merge) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            cacheMap = new AudioCacheMap(getCapacity(), mapListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            // When reached from the LOADED handler while loadingFilename still equals this name,
            // the duplicate guard in loadFile skips this call.
            loadFile(filename);
        } else {
            loadedCache.mapListener = mapListener;
            loadedCache.statusListener = statusListener;
            if (merge && cacheMap != null && loadedCache != cacheMap) {
                loadedCache.mergeFrom(cacheMap);
            }
            cacheMap = loadedCache;
        }
        currentFilename = filename;
    }

    /**
     * Folds a loaded file that is not the current one into the current cache. mergeFrom is called
     * on the loaded map with the current map, and the loaded map becomes current under
     * currentFilename. The loaded file's data file is then deleted, the file is marked not found
     * and its registry entry is removed. Returns false for an empty name, the current name, or a
     * name with no registered map.
     */
    boolean mergeLoadedCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                loadedCache.mapListener = mapListener;
                loadedCache.statusListener = statusListener;
                if (loadedCache != cacheMap && cacheMap != null) {
                    loadedCache.mergeFrom(cacheMap);
                }
                cacheMap = loadedCache;
                // currentFilename is unchanged, so the merged data now belongs to the current
                // file. The caller stamps lastChangeTime so the next conditional save writes it.
                registerCache(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the outcome of the deletion is ignored.
                File targetFile = getFileStreamPath(filename);
                String path = targetFile.getAbsolutePath();
                if (targetFile.exists()) {
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // Do nothing
                        }
                    }).execute(path);
                }
                markNotFound(this, filename);
                if (cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an empty name or before any map has been registered; ConcurrentHashMap.get
     * would throw on a null key.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * pendingDownloads is null whenever nothing is pending, which this check allows for.
     */
    boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public boolean requestDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Example: a save starts at 100 ms, a status change at 150 ms sets lastChangeTime, and SAVED
     * then sets lastSaveTime to 100. Since 150 > 100, the cache still counts as changed.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last download finishes and from onDestroy; it always saves under
     * currentFilename.
     */
    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Each call raises the count; calling startForeground again with the same id replaces the
     * notification on screen.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, so isPendingDownload and addPendingDownload treat null as no
     * pending downloads.
     */
    private void removePendingDownload(String from) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(from);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two downloads running, the count goes from 2 to 1 and the notification stays.
     * The next call takes it to 0, starts a save if the map changed and removes the notification.
     * An unmatched extra call is clamped back to 0.
     */
    private void finishDownload() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the part after the last slash, or after the last backslash when there is no slash. So
     * "music/a/b.mp3" gives "b.mp3", a bare name comes back unchanged, and a trailing separator
     * gives an empty string.
     */
    private static String getBaseName(String path) {
        if (path == null) {
            return "";
        }
        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }
        if (separator >= 0) {
            path = path.substring(separator + 1);
        }
        return path;
    }

    // Lets AudioCacheUpdater record a download that belongs to another cache file
    private void startDownloadedUpdater(String filename, String from, String path, Intent origIntent) {
        if (filename == null || filename.isEmpty()
                || from == null || from.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }
        // Copies every extra of the downloader broadcast, AUTOPLAY and AUTOPLAY_INTENT included,
        // then sets the cache filename, KEY and PATH over them.
        Intent intent = new Intent("com.pelridex.marinafmtamil.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (origIntent != null) {
            intent.putExtras(origIntent.getExtras());
        }
        intent.putExtra("com.pelridex.marinafmtamil.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.pelridex.marinafmtamil.extra.KEY", from);
        intent.putExtra("com.pelridex.marinafmtamil.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * ArraySet ignores a repeated key, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * These methods send this service's own events through the local broadcast manager, each with
     * CATEGORY_DEFAULT. STATUS_CHANGE carries the status enum name under STATUS and the key under
     * FILE.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.STATUS", status.name());
        intent.putExtra("com.pelridex.marinafmtamil.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadingFile(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FROM_URI", key);
        intent.putExtra("com.pelridex.marinafmtamil.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FROM_URI", key);
        intent.putExtra("com.pelridex.marinafmtamil.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FROM_URI", key);
        intent.putExtra("com.pelridex.marinafmtamil.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FROM_URI", key);
        intent.putExtra("com.pelridex.marinafmtamil.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both error methods use the same ERROR action. This one sends an empty FILE and no
     * ERROR_MESSAGE, so receivers tell the two apart by the message extra. FILE holds a download
     * key for download errors and a cache filename for saver and loader errors.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.pelridex.marinafmtamil.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.marinafmtamil.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has cleared it.
     */
    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, flag);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public void setItemProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, percent);
        }
    }

    @Override
    public void setItemProgressStatus(String key, int percent, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemProgressStatus(key, percent, status);
        }
    }

    /**
     * Turns FileDownloader results into map updates and AudioCache broadcasts. A result updates
     * this map when its cache filename is the current one or the map already has the key.
     * DOWNLOADED for any other cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));
            if ("com.pelridex.marinafmtamil.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI");
                // The service marks the key pending when the downloader reports it, so downloads
                // started elsewhere are also counted as pending, and in activeDownloadCount.
                if (from != null && from.length() > 0 && (isCurrentFilename || cacheMap.hasItem(from))) {
                    String path = intent.getStringExtra("com.pelridex.marinafmtamil.extra.TO_PATH");
                    cacheMap.setItemStatus(from, CacheItem.Status.DOWNLOADING);
                    // Only a key not yet pending takes a notification count here. Downloads
                    // started through download keep exactly one count, and downloads started
                    // elsewhere get theirs now.
                    if (!isPendingDownload(from)) {
                        startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    }
                    addPendingDownload(from);
                    AudioCacheService.this.broadcastDownloadingFile(from, path);
                }
            }
            if ("com.pelridex.marinafmtamil.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(from)) {
                        String path = intent.getStringExtra("com.pelridex.marinafmtamil.extra.TO_PATH");
                        // Sets the flag that deleteItem clears after deleting the file.
                        cacheMap.setItemFlag(from, true);
                        cacheMap.setItemStatus(from, CacheItem.Status.DOWNLOADED);
                        // Autoplay sends the caller's PendingIntent. A cancelled PendingIntent is
                        // caught and ignored, so playback is just not triggered.
                        if (intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }

                        }
                        // Read before removal so that finishDownload runs only for a key that held
                        // a count.
                        boolean wasPending = isPendingDownload(from);
                        removePendingDownload(from);
                        AudioCacheService.this.broadcastDownloaded(from, path);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // Runs even when the map was also updated above, so the other cache file
                    // records the download too. If the key was cleared above, the updater's result
                    // finds it no longer pending and only broadcasts DOWNLOADED.
                    if (!isCurrentFilename) {
                        String path = intent.getStringExtra("com.pelridex.marinafmtamil.extra.TO_PATH");
                        startDownloadedUpdater(filename, from, path, intent);
                    }
                }
            } else if ("com.pelridex.marinafmtamil.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(from)) {
                        // Byte counts default to 0 and are cast to int for the bar; for example,
                        // 512000 of 1024000 bytes draws it half full. The notification is updated
                        // in place under the foreground id, and activeDownloadCount is left alone.
                        long size = intent.getLongExtra("com.pelridex.marinafmtamil.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.pelridex.marinafmtamil.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.pelridex.marinafmtamil.extra.TO_PATH");
                        String filenameSegment = path != null ? getBaseName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameSegment)
                                .setProgress((int)total, (int)size, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.pelridex.marinafmtamil.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Only keys this map knows get the CANCELLED status.
                    if (isCurrentFilename || cacheMap.hasItem(from)) {
                        cacheMap.setItemStatus(from, CacheItem.Status.CANCELLED);
                    }
                    // A download begun for another cache file still ends here
                    if (isPendingDownload(from)) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                }
            } else if ("com.pelridex.marinafmtamil.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(from)) {
                        cacheMap.setItemStatus(from, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.pelridex.marinafmtamil.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(from, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                    // A download begun for another cache file still ends here
                    if (isPendingDownload(from)) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose filename equals savingFilename. Any outcome frees the save slot
     * and starts a load queued in the meantime, but only SAVED moves lastSaveTime, so after
     * CANCELLED or ERROR the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.marinafmtamil.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Save time comes from when the save started, so changes made while the save
                    // ran still count as changed.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadFile already clears queuedFilename when the names match; clearing it
                    // here also covers a load that loadFile's guards skipped.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pelridex.marinafmtamil.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pelridex.marinafmtamil.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE fold another file into the
     * current cache. A normal load is adopted only when it is for currentFilename; a load for any
     * other name just frees loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The MERGE_AND_DELETE paths of LOADED, FILE_NOT_FOUND and ERROR leave
                    // loadingFilename untouched.
                    if (intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeLoadedCache(filename)) {
                            // Stamped only when a merge took place, so the next conditional save
                            // writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
                if (intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
                if (!intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater jobs started for downloads that belong to another cache
     * file. SAVED sends autoplay when asked and broadcasts DOWNLOADED. Any outcome for a key that
     * is still pending clears it and balances its count. CANCELLED and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.marinafmtamil.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.marinafmtamil.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelridex.marinafmtamil.extra.PATH");
                    if (intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelridex.marinafmtamil.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pelridex.marinafmtamil.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.marinafmtamil.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.pelridex.marinafmtamil.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.marinafmtamil.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

}
