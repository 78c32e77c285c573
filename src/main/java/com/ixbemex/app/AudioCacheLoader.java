/*
 * Loads a tab-separated cache file from app-private storage into an AudioCacheMap on the
 * IntentService worker thread. It then reports the outcome as a local broadcast whose action ends
 * in LOADED, FILE_NOT_FOUND or ERROR. If AudioCacheService.findMap already returns a map, that map
 * gets the file's missing items added to it. Otherwise a new map with the default capacity is
 * filled and only then registered. AudioCacheUpdater also calls the static load.
 */
package com.ixbemex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's file FILENAME into the map registered under that name, or into a new map that
 * it registers.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static void load(Context context, String filename, AudioCacheMap map) throws IOException {
        // The stream is decoded as UTF-8 to match AudioCacheSaver.save, and try-with-resources
        // closes it even when read throws partway through.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            map.read(reader);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                load(this, filename, map);
                // Registering only after a successful load means a missing or unreadable file
                // leaves no empty map registered under the name.
                AudioCacheService.registerMap(filename, map);
            } else {
                load(this, filename, map);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Any other IOException leaves result at ERROR, but the broadcast below is still sent.
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.FILENAME", filename);
        // The flag is copied only when the request carried it, so a receiver can tell an absent
        // flag from false.
        if (intent.hasExtra("com.example.app.extra.MERGE_AND_DELETE")) {
            resultIntent.putExtra("com.example.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
