/*
 * Writes a registered AudioCacheMap to app-private storage on the IntentService worker thread,
 * running as a foreground service, and reports SAVED or ERROR by local broadcast carrying the
 * filename. AudioCacheUpdater reuses the static save and startInForeground.
 */
package com.ixbemex.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared by every service that calls startInForeground, so the saver and the updater post into
     * one notification slot.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService calls this at once.
     */
    static void startInForeground(Service service) {
        // onCreate calls this before the first intent is handled; the ongoing flag keeps the
        // notification from being dismissed while the service runs, and it names the channel
        // "audio_cache".
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any previous contents, and UTF-8 matches what
        // AudioCacheLoader.load decodes.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
            map.write(writer);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and ERROR is broadcast.
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
