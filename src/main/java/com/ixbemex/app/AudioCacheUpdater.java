/*
 * Marks a URL as downloaded and pinned in a named cache file while handling SET_DOWNLOADED intents
 * on the IntentService worker thread. A registered map is changed in place. Otherwise the file is
 * loaded into a temporary map that is saved back but never registered. The outcome is a local
 * broadcast that always carries KEY: SAVED with the path and autoplay extras, or ERROR.
 */
package com.ixbemex.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: KEY becomes
 * downloaded and pinned at PATH in that file's registered map, or in the file itself, and the file
 * is saved.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        Intent resultIntent = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    AudioCacheLoader.load(this, filename, map);
                } catch (FileNotFoundException e) {
                    // A cache file that was never saved starts empty.
                }
            }
            map.setFilePath(key, path);
            // Pinning keeps the item out of put's eviction, and isCached reports true only once
            // the pin is set.
            map.setPinned(key, true);
            // The state is set last, so a status listener on a registered map sees the path and
            // pin already in place.
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);

            // The action switches to SAVED only after the save returns, so an IOException leaves
            // it at ERROR without the path or autoplay extras.
            resultIntent.setAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.example.app.extra.PATH", path);
            resultIntent.putExtra("com.example.app.extra.AUTOPLAY", intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            resultIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
