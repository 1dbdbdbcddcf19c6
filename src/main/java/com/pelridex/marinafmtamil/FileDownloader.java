/*
 * Each start request gets its own thread, which streams the HTTP response into the target file and
 * then stops the service for that start id. The request intent is the only state: download reads
 * its extras, and reply copies all of them onto every result, so a receiver can match a broadcast
 * to its request.
 */
package com.pelridex.marinafmtamil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Started service that fetches FROM_URI into TO_PATH on a background thread. It reports by local
 * broadcast: DOWNLOADING when it starts, PROGRESS while it reads, then DOWNLOADED, or ERROR with
 * ERROR_MESSAGE, leaving no partial file. Every broadcast carries back the extras it was started
 * with.
 */
public class FileDownloader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // onStartCommand runs on the main thread, where network access isn't allowed; stopSelf
        // with this start id stops the service only if no later start has arrived.
        new Thread(() -> {
            download(intent);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra("com.pelridex.marinafmtamil.extra.TO_PATH"));
        broadcast(reply("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(request.getStringExtra("com.pelridex.marinafmtamil.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.pelridex.marinafmtamil.extra.ACCEPT_HEADER"));
            // Any status outside 200 to 299, such as 404, becomes an IOException and takes the
            // same ERROR path as a network failure.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The type's parameters, such as the charset, don't count
            String type = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.pelridex.marinafmtamil.extra.UNACCEPTABLE_MIME_TYPES");
            // For "Audio/MPEG; charset=x" the list is searched for "audio/mpeg", so its entries
            // must be lower case; a missing header or a missing list lets any body through.
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type);
            }
            // This is -1 when the server sends no length, and receivers get that -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long size = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // read gives -1 at the end of the stream; one PROGRESS goes out per chunk of at
                // most 8192 bytes, so a 1 MB body gives at least 128 of them.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    size += count;
                    broadcast(reply("PROGRESS", request)
                            .putExtra("com.pelridex.marinafmtamil.extra.PROGRESS_BYTES", size)
                            .putExtra("com.pelridex.marinafmtamil.extra.TOTAL_BYTES", total));
                }
            }
            broadcast(reply("DOWNLOADED", request));
        } catch (IOException e) {
            target.delete();
            broadcast(reply("ERROR", request).putExtra("com.pelridex.marinafmtamil.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // The connection stays null when the URL can't be parsed or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(String result, Intent request) {
        return new Intent("com.pelridex.marinafmtamil.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
