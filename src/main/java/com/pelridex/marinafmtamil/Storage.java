package com.pelridex.marinafmtamil;

import android.os.Environment;

/**
 * Checks on the external storage that holds the audio cache directory.
 */
public class Storage {
    /**
     * True when external storage, where the cache directory lives, is mounted for writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
