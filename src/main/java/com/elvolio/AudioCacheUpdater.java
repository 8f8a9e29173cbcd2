package com.elvolio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download made for a cache file other than AudioCacheService's current one: marks
 * EXTRA_KEY cached at EXTRA_PATH in the map of EXTRA_AUDIO_CACHE_FILENAME (the registered map, or
 * else the one in its file) and saves that file. The results carry all of the request's extras.
 * It is started with startForegroundService and stays in the foreground until its queue is done.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.elvolio.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.elvolio.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvolio.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_KEY = "com.elvolio.extra.KEY";
    private static final String EXTRA_PATH = "com.elvolio.extra.PATH";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A cache file that is neither registered nor on disk has nothing to record into: CANCELLED.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if ((map == null) && !getFileStreamPath(filename).exists()) {
            result.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                if (map == null) {
                    map = AudioCacheMap.load(this, filename);
                }
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                result.setAction(BROADCAST_ERROR);
                result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
