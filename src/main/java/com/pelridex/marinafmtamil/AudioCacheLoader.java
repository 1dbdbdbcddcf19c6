package com.pelridex.marinafmtamil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService and
 * answers LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Every
 * answer carries FILENAME and the MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The file name is also the registry key, so a later save or switch finds this map under
        // it.
        String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                // A fresh map with no listener; it reaches the service only through the registry.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                map.read(in);
                // Reached only when every line parsed; a bad line leaves nothing registered and
                // the answer ERROR.
                AudioCacheService.registerCache(filename, map);
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pelridex.marinafmtamil.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.pelridex.marinafmtamil.extra.FILENAME", filename)
                        .putExtra("com.pelridex.marinafmtamil.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.pelridex.marinafmtamil.extra.MERGE_AND_DELETE", false)));
        // Stops only if no later start has arrived; START_NOT_STICKY keeps a killed load from
        // being redelivered.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
