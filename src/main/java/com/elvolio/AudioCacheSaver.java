/*
 * Saves the cache map that AudioCacheService has registered under a file name to the app file of
 * that name, one request at a time on IntentService's worker thread, and reports the outcome as a
 * local broadcast that carries the file name back. Each start first puts the service in the
 * foreground with the shared notification, and it leaves the foreground when it is destroyed after
 * its queue is empty. The map is looked up when the request is handled, not when it is queued, so
 * a save writes whatever the map holds at that moment.
 */
package com.elvolio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app file of that name. It is
 * started with startForegroundService and stays in the foreground until its queue is done.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.elvolio.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.elvolio.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvolio.AudioCacheSaver.broadcast.ERROR";

    /**
     * The updater builds the same notification but posts it under id 2, so the two services'
     * foreground notifications do not replace each other.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this runs on every start before the intent goes to IntentService's queue;
        // IntentService's return value is passed on unchanged.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        // When no map is registered under the name there is nothing to write, so the request is
        // reported as CANCELLED rather than as an error, and any file already on disk is left as
        // it was.
        if (map == null) {
            result.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                map.save(this, filename);
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                // The message is the exception's toString, which holds its class name and its
                // message.
                result.setAction(BROADCAST_ERROR);
                result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
