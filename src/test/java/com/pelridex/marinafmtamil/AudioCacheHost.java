package com.pelridex.marinafmtamil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Android host's part around AudioCacheService, for the tests and the run: it mounts external
 * storage, creates and binds the service, starts each service that the app asks for, idles the
 * main looper so local broadcasts arrive, and records every AudioCache broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheHost {
    /**
     * Every recorded action starts with this prefix.
     */
    static final String BROADCAST = "com.pelridex.marinafmtamil.AudioCache.broadcast.";
    static final String EXTRA = "com.pelridex.marinafmtamil.extra.";

    Application application;
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    ServiceController<AudioCacheService> controller;
    private int startId;

    @Before
    public void setUpHost() {
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; any other action passes by.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter that lists
        // all its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    // LocalBroadcastManager outlives a test, so the receivers of this test's service go with it
    @After
    public void tearDownHost() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
        if (controller != null) {
            destroyService();
        }
    }

    /** Creates the service and binds to it; the binder gives the running service. */
    @SuppressWarnings("unchecked")
    AudioCacheService startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly, with no ServiceConnection, and the service is taken from the
        // binder.
        return ((AudioServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
    }

    void destroyService() {
        controller.destroy();
        controller = null;
    }

    /**
     * Runs each service that the app asked the host to start and idles the main looper, until
     * done holds; fails after ten seconds.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        // Polls every 10 ms because FileDownloader works on its own thread, and its broadcasts
        // reach the main looper later.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Robolectric only records startService calls; each is created and started here with a
            // new startId, so stopSelf(startId) behaves as on a device.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
                // Idling after each start delivers its broadcasts before the next service runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The recorded broadcasts show how far the run got.
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            }
        }
    }

    /** The last AudioCache broadcast of this action, or null. */
    Intent received(String action) {
        // Searches from the end, so the newest broadcast wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    static Intent command(String action) {
        return new Intent("com.pelridex.marinafmtamil.AudioCache.action." + action);
    }
}
