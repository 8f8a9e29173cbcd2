/*
 * Runs an Android service that keeps an audio download cache keyed by source URI, holding one
 * AudioCacheMap per cache file name. Downloads, saves, loads and updates of other caches are
 * handed to the separate services FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through explicit intents. Their results come back as local broadcasts to four
 * inner receivers, which update the current map, the pending URL set and the active job count,
 * then send this service's own BROADCAST_* intents to clients. Named maps sit in a static registry
 * so the helper services can reach them by name. A save starts when modifications are newer than
 * the last save, checked when the job count returns to zero and on destroy; switching files and
 * ACTION_SAVE_CACHE start saves directly.
 */
package com.elvolio;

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

/**
 * Bound clients get this instance through ServiceBinder from onBind, so they call the public
 * AudioCacheApi methods directly, while other components drive the same logic through the ACTION_*
 * intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * SharedPreferences file holding the "notfound_" flags that markNotFound writes and
     * mergeAndDelete reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Channel created in onCreate on Android 8 and later; the notification builder posts every
     * download notification to it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Intent actions dispatched in onStartCommand; each one maps to a single public method or to a
     * save or load of a named cache.
     */
    public static final String ACTION_START = "com.elvolio.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.elvolio.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.elvolio.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.elvolio.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.elvolio.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.elvolio.AudioCache.action.DELETE";

    /**
     * Actions this service sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in the same process with a matching filter see them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.elvolio.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.elvolio.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.elvolio.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.elvolio.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elvolio.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.elvolio.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.elvolio.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.elvolio.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.elvolio.AudioCache.broadcast.DELETED";

    /**
     * Extra keys shared by clients, this service and the helper services; the receivers read the
     * same keys back from the helper broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.elvolio.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.elvolio.extra.STATUS";
    public static final String EXTRA_FILE = "com.elvolio.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.elvolio.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.elvolio.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.elvolio.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.elvolio.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elvolio.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elvolio.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.elvolio.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY = "com.elvolio.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.elvolio.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.elvolio.extra.OVERWRITE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.elvolio.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.elvolio.extra.ONLY_IF_CHANGED";
    /**
     * Extras only this service and its helpers use: KEY and PATH carry the URI and file path to
     * AudioCacheUpdater, and the byte counts come with downloader progress broadcasts.
     */
    private static final String EXTRA_KEY = "com.elvolio.extra.KEY";
    private static final String EXTRA_PATH = "com.elvolio.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.elvolio.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.elvolio.extra.TOTAL_BYTES";

    /**
     * CANCEL is sent to FileDownloader; the broadcast actions are the filter of
     * FileDownloaderReceiver, so a result sent under any other string never reaches it.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.elvolio.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.elvolio.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.elvolio.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.elvolio.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.elvolio.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.elvolio.FileDownloader.broadcast.ERROR";

    /**
     * Actions matched by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.elvolio.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.elvolio.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.elvolio.AudioCacheSaver.broadcast.ERROR";

    /**
     * Actions matched by AudioCacheLoaderReceiver; each may carry EXTRA_MERGE_AND_DELETE, which
     * selects the merge path.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.elvolio.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.elvolio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.elvolio.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.elvolio.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED starts AudioCacheUpdater for a download into a non-current cache; the three
     * broadcasts are what AudioCacheUpdaterReceiver matches.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.elvolio.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.elvolio.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.elvolio.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.elvolio.AudioCacheUpdater.broadcast.ERROR";

    // Initial capacity of a new cache map.
    static int defaultCacheSize() {
        // Used both by onCreate and by switchCache when a fresh map is needed.
        return 1024;
    }

    /**
     * Handles the two kinds of loads: a plain load of the current file, started by startLoader and
     * tracked in loadingFileName, and a merge-and-delete load started by mergeAndDelete, which
     * never sets loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this code, the other receivers
            // and the public methods called from the main thread do not interleave while changing
            // the shared fields.
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        //
                        // The loaded cache map is merged with the current one,
                        // then its file is deleted and marked as not found.
                        //
                        boolean mergeHappened = false;

                        // A merge-and-delete result for the current file is ignored, since merging
                        // a map into itself and deleting its file would lose the live cache;
                        // mergeAndDelete refuses that name too.
                        if ((filename != null) && (filename.length() > 0)
                            && !filename.equals(currentFileName)) {
                            // Looks up the map registered under the loaded name; if none is
                            // registered nothing changes, no file is deleted and no LOADED is
                            // broadcast.
                            AudioCacheMap savedMap = getCacheMap(filename);

                            if (savedMap != null) {
                                File savedFile = getFileStreamPath(filename);
                                String savedCachePath = savedFile.getAbsolutePath();

                                if (savedMap != null) {
                                    // The loaded map was built without this service's callbacks,
                                    // so they are attached before it becomes current; otherwise
                                    // status changes would not mark the cache modified and
                                    // deletions would not be broadcast.
                                    savedMap.deleteListener = fileDeleteCallback;
                                    savedMap.statusListener = cacheStatusListener;

                                    // Merge the current map into the loaded one
                                    if ((savedMap != currentCache) && (currentCache != null)) {
                                        savedMap.mergeFrom(currentCache);
                                    }
                                    // The loaded map, now holding both sets of entries, replaces
                                    // the current one and is registered under currentFileName so
                                    // the next save writes it to the current file rather than to
                                    // the merged one.
                                    currentCache = savedMap;
                                    // Register it under the current file name
                                    AudioCacheService.registerCacheMap(currentFileName, currentCache);
                                }

                                // Delete the loaded cache map file
                                if (savedCachePath != null) {
                                    if (savedFile.exists()) {
                                        // Deletion runs asynchronously in a DeleteFileTask;
                                        // MergedCacheDeleteCallback receives the result.
                                        DeleteFileTask deleteTask = new DeleteFileTask(
                                            new MergedCacheDeleteCallback(AudioCacheService.this, savedCachePath));
                                        deleteTask.execute(savedCachePath);
                                    }
                                }

                                // Mark it as non-existent so it is not loaded again.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        // Drops the old name so the merged map is reachable only
                                        // under the current file name.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                mergeHappened = true;
                            }
                        }

                        if (mergeHappened) {
                            // Bumping the modification time makes hasUnsavedChanges true, so the
                            // next save writes the merged map: with lastSavedTime 1000 and now
                            // 2000, 2000 > 1000.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // forceSwitch merges the entries held so far into the map registered for
                        // this name. loadingFileName still equals filename here, so if no map is
                        // registered, the startLoader call inside switchCache does not start a
                        // second load.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last so a later load request for the same file can start again.
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress counts; a cancellation from an older load whose name
                // no longer matches loadingFileName is dropped.
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file in a merge-and-delete load is recorded so mergeAndDelete never
                // asks for it again, and clients get no error for it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge-and-delete loads are dropped without a broadcast; those loads
                // never set loadingFileName, so nothing needs clearing.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each result clears savingFileName so startSaver accepts another save of the same name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save in progress counts: if startSaver later began a save under a
                // different name, results of the earlier save no longer match and are ignored.
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // The time the save started, so a modification made while it ran still counts
                    // as unsaved.
                    lastSavedTime = saveStartTime;
                    // For example, a save starting at 1000 with a status change at 1500 sets
                    // lastModifiedTime to 1500 and lastSavedTime to 1000, so 1500 > 1000 still
                    // reports unsaved changes.
                    broadcastSaved(filename);
                    savingFileName = "";

                    // Start a load that was waiting for the save to finish.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // A cancelled or failed save leaves lastSavedTime unchanged, so
                    // hasUnsavedChanges stays true and the next check saves again.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Start a load that was waiting for the save to finish.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Clients get a generic error with an empty EXTRA_FILE, not the cache name.
                    broadcastError();
                    savingFileName = "";

                    // Start a load that was waiting for the save to finish.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results for downloads that FileDownloaderReceiver handed to AudioCacheUpdater
     * because they belong to a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // The autoplay extras come from the original downloader broadcast, copied
                        // into the updater intent by FileDownloaderReceiver.
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // Only URLs in pendingUrls were counted in activeJobCount, so only those
                    // decrement it; others just get the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        pendingUrls.remove(key);

                        if (pendingUrls.isEmpty()) {
                            // pendingUrls is set back to null when empty, and addPendingUrl and
                            // isPending both treat null as no pending URLs.
                            pendingUrls = null;
                        }

                        broadcastDownloaded(key, toPath);
                        // When the last counted job ends, the cache is saved if it changed and the
                        // foreground notification is removed; the clamp keeps the count from going
                        // negative when more results arrive than jobs were started.
                        activeJobCount--;

                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0)) {
                    // A cancelled update only settles the job count; clients get no broadcast from
                    // this path.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeJobCount--;

                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0)) {
                    // As with cancel, only bookkeeping happens here and clients get no error
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeJobCount--;

                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks downloads for the current cache and forwards finished downloads of other caches to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the request was made for the file now current: with cacheName "a" and
            // currentFileName "a" it is true; after a switch to "b" it is false, and the result is
            // handled here only if the current map already holds the URI.
            boolean pendingRequest = ((cacheName != null) && (cacheName.equals(currentFileName)));

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);

                if ((from != null) && (from.length() > 0)) {
                    // Only for the current cache or an item it already holds
                    if (pendingRequest || currentCache.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Adding the URL here also counts downloads that did not go through
                        // download(), so isPending is true for them when their result arrives.
                        addPendingUrl(from);
                        broadcastDownloading(from, to);
                    }
                }
            }

            // A separate if rather than else-if; the actions differ, so at most one of the two
            // branches runs.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);

                if ((from != null) && (from.length() > 0)) {
                    if (pendingRequest || currentCache.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        currentCache.setCached(from, true);
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Computed before the removal below, since afterwards isPending(from)
                        // would be false and a tracked job would never decrement the count.
                        boolean inJobCount = pendingRequest || isPending(from);

                        if (pendingUrls != null) {
                            pendingUrls.remove(from);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        if (inJobCount) {
                            activeJobCount--;

                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the block above did: a URI held by the current map but
                    // requested for another cache updates both the current map and, through
                    // AudioCacheUpdater, the requesting cache.
                    if (!pendingRequest) {
                        //
                        // The download belongs to a cache other than the current one,
                        // so store the result in that cache map.
                        //
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((cacheName != null) && (cacheName.length() > 0) &&
                            (from != null) && (from.length() > 0) &&
                            (to != null) && (to.length() > 0)) {
                            // Explicit component intent; ContextCompat.startForegroundService uses
                            // startForegroundService on Android 8 and later and startService
                            // before.
                            Intent startIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                getApplicationContext(), AudioCacheUpdater.class);

                            // Pass along all of the original extras.
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay ones that
                                // AudioCacheUpdaterReceiver reads when the update is saved.
                                startIntent.putExtras(intent.getExtras());
                            }

                            // These puts come after putExtras, so they override any copied value
                            // under the same keys.
                            startIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
                            startIntent.putExtra(EXTRA_KEY, from);
                            startIntent.putExtra(EXTRA_PATH, to);

                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (pendingRequest || currentCache.hasItem(from)) {
                        String file = "";

                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Show only the file name part of the path
                        if (path != null) {
                            file = path;
                            // Keeps only the text after the last separator:
                            // "/sdcard/cache/song.mp3" becomes "song.mp3", and a path without a
                            // separator is shown whole.
                            int sep = file.lastIndexOf('/');

                            if (sep < 0) {
                                sep = file.lastIndexOf('\\');
                            }

                            if (sep >= 0) {
                                file = file.substring(sep + 1);
                            }
                        }

                        // getNotificationBuilder returns one shared builder, so the text and
                        // progress set here stay until the next update; download() clears the text
                        // when starting a job.
                        Notification n = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                        // Uses the same ID as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (pendingRequest || currentCache.hasItem(from)) {
                        currentCache.setStatus(from, CacheItem.Status.CANCELLED);
                        // A cancellation for an untracked URL changes only the status; the job
                        // count moves only for tracked jobs.
                        boolean inJobCount = pendingRequest || isPending(from);

                        if (inJobCount) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);

                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeJobCount--;

                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (pendingRequest || currentCache.hasItem(from)) {
                        currentCache.setStatus(from, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // The downloader's text goes to clients when present; otherwise the
                        // generic error with an empty EXTRA_FILE is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // The downloader's text goes into EXTRA_ERROR_MESSAGE, and the URI into
                            // EXTRA_FILE.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, from);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean inJobCount = pendingRequest || isPending(from);

                        if (inJobCount) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);

                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeJobCount--;

                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Process-wide registry shared by all service instances and helper services, created on first
     * registration; as a ConcurrentHashMap it allows access from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Package-private so other classes in the package can use it; set in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented once per started download by showForegroundNotification and decremented once per
     * result of a tracked job; at zero the service leaves the foreground.
     */
    private int activeJobCount;

    /**
     * Empty until setCurrentFile picks a file; receivers compare helper results against it.
     */
    private String currentFileName = "";
    /**
     * Cleared by the loader receiver and startLoader, and read by the saver receiver to start a
     * deferred load.
     */
    private String pendingLoadFileName = "";
    /**
     * The map all item methods act on; replaced by switchCache and by a merge, nulled in
     * onDestroy.
     */
    private AudioCacheMap currentCache = null;
    private Set<String> pendingUrls; // URLs currently being downloaded

    /**
     * All three hold System.currentTimeMillis values; lastModifiedTime > lastSavedTime means
     * unsaved changes.
     */
    private long lastModifiedTime; // The latest modification time
    private long lastSavedTime;    // The time when it was last saved
    private long saveStartTime;    // The time when the running save was started

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Both hold one name or "" when idle, so only the latest save and the latest plain load are
     * tracked.
     */
    private String savingFileName;    // Which cache we're currently saving
    private String loadingFileName;    // Which cache we're currently loading
    /**
     * Client listener told after the STATUS_CHANGE broadcast by cacheStatusListener.
     */
    private AudioCacheApi.StatusListener statusListener;

    private void showForegroundNotification(Notification notification) {
        // Counted before startForeground; each call needs one matching decrement in a receiver for
        // the notification to go away.
        activeJobCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void registerCacheMap(String name, AudioCacheMap map) {
        // A null or empty name is ignored. A null map removes the name, which also keeps nulls out
        // of the ConcurrentHashMap, since it rejects them.
        if ((name != null) && (name.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String name) {
        AudioCacheMap result = null;

        // Null for an empty name, an unknown name or before anything was registered.
        if ((name != null) && (name.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(name);
            }
        }

        return result;
    }

    private static void markNotFound(Context context, String filename) {
        // Remember the file so it is not requested again.
        if ((filename != null) && (filename.length() > 0)) {
            // The flag key is "notfound_" plus the file name; apply writes the change
            // asynchronously.
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.PREFS_NAME, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null) {
            // A second save of the name already being saved is refused, but a save under another
            // name starts and replaces savingFileName.
            if ((filename.length() > 0)
                && (map != null)
                && !filename.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // Register this cache so the saver can find it.
                registerCacheMap(filename, map);

                saverIntent.putExtra(EXTRA_FILENAME, filename);

                savingFileName = filename;
                // Recorded so a successful save sets lastSavedTime to when saving began, not when
                // it ended.
                saveStartTime = System.currentTimeMillis();
                // On Android 8 and later a service started this way has to call startForeground
                // itself shortly after starting.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no registered map, a fresh empty map (with forceSwitch, the current map) is registered
     * and a load is started. The loaded map is merged in later through LOADED. With forceSwitch,
     * the current map is merged into an existing map.
     */
    private void switchCache(String filename, boolean forceSwitch) {
        // For example, with forceSwitch false and nothing registered for "b", a new empty map
        // becomes current and a load of "b" starts, while the previous map stays registered under
        // its own name.
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            if (!forceSwitch || (currentCache == null)) {
                currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteCallback);
            }
            // The listener is set again because with forceSwitch the existing map is reused
            // instead of a new one.
            currentCache.statusListener = cacheStatusListener;
            // Registered before the load starts, so getCacheMap finds a map for this name from
            // then on.
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            map.deleteListener = fileDeleteCallback;
            map.statusListener = cacheStatusListener;

            if (forceSwitch) {
                if ((currentCache != null)
                    && (map != currentCache)) {
                    // Merge the current map into the new one.
                    map.mergeFrom(currentCache);
                }
            }

            currentCache = map;
        }

        // Set after the load starts; the LOADED result arrives later on the main thread, when the
        // name already matches.
        currentFileName = filename;
    }

    private void saveCurrentCache() {
        // Skips the save when nothing changed since the last successful one.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private boolean hasUnsavedChanges() {
        // For example, a change at 2000 after a save that started at 1500 gives true; no change
        // since gives false.
        return (lastModifiedTime > lastSavedTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download notification, so the progress updates change a
        // single notification.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true) // Can't swipe to cancel
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /*
     * Start asynchronous saving (in the background).
     */
    private void saveCacheFor(String filename) {
        // Always saves the current map, whatever the name: ACTION_SAVE_CACHE with another name
        // writes the current entries under it and registers the current map under that name as
        // well.
        startSaver(filename, currentCache);
    }

    private AudioCacheMap.DeleteListener fileDeleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String name, boolean deleted) {
            // Reports deletions made by the map itself, passing the key and the file name it
            // supplied.
            if (deleted) {
                broadcastDeleted(key, name);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, name));
            }
        }
    };
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPendingUrl(String from) {
        // Created on first use; cleared back to null by the receivers when the last URL is
        // removed.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(from);
    }

    /* package */ void broadcastDownloading(String from, String to) {
        // The broadcast helpers below send CATEGORY_DEFAULT intents through broadcastManager,
        // which is set only in onCreate.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE carries no file here, unlike broadcastErrorMessage, which names the item.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Switch the cached locations to the specified item.
     * Can be done in the foreground since it's short.
     */
    public final void setCurrentFile(String filename) {
        // filename must not be null; an empty name changes nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    // No change.
                    return;
                }

                // First file chosen: forceSwitch keeps the entries held in the default map from
                // onCreate, merging them into the map registered or loaded for this name.
                if ((currentFileName == null)
                    || (currentFileName.length() <= 0)) {
                    // Returns without saving, since no file name exists yet to save the earlier
                    // entries under.
                    switchCache(filename, true);
                    return;
                }

                // Register and save the cache of the current file before switching.
                registerCacheMap(currentFileName, currentCache);
                // Saves the previous file even when it is unchanged, since startSaver runs without
                // the hasUnsavedChanges check. Switching from "a" to "b" registers and saves "a",
                // then switches to "b" without merging.
                saveCacheFor(currentFileName);
            }

            // Reached with currentCache null only after onDestroy; switchCache then builds a fresh
            // map.
            switchCache(filename, false);
        }
    }

    /*
     * Start asynchronous loading of the cache.
     */
    final void startLoader(String filename) {
        // Only one plain load is tracked; asking for another name replaces loadingFileName, and
        // results of the earlier load are then ignored by the receiver.
        if ((filename != null) && (filename.length() > 0)
            && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            // Started with startService, unlike the saver and updater, which are started as
            // foreground services.
            startService(loaderIntent);

            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /*
     * Return whether a file is currently being downloaded.
     */
    final boolean isPending(String from) {
        // False while pendingUrls is null, which is how an empty set is kept.
        return (pendingUrls != null)
            && (from != null) && pendingUrls.contains(from);
    }

    /*
     * Start a download without overwriting and without autoplay.
     */
    public final boolean enqueueDownload(String from) {
        // Its result is that of download.
        return download(from, false, false, null);
    }

    /*
     * Start an asynchronous download of the given URI into the current cache.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Ignore it if it's already pending so we don't get a duplicate.
        if (isPending(from)) {
            // Returns true without starting a second job or counting it again.
            return true;
        }

        if ((currentCache != null) && (from != null) && (from.length() > 0)) {
            // Overwrite skips the cache check, so the file is downloaded again even if present.
            boolean inCache = overwrite ? false : currentCache.isCached(from);

            // If it's already in the cache, it's not needed again.
            if (inCache) {
                // A cached flag with no file on disk falls through to a new download instead of
                // reporting the item as present.
                String path = currentCache.getPath(from);

                File file = new File(path);

                if (file.exists()) {
                    currentCache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }

            // Without storage nothing is queued and false is returned; a null or empty URI or a
            // null map also gives false.
            if (StorageHelper.isAvailable()) {
                currentCache.setStatus(from, CacheItem.Status.QUEUED);

                // Make sure the cache directory exists, then set the path
                // in the cache map entry.
                new File(currentCache.getDirectory()).mkdirs();
                // The target path is stored in the map first and read back from it, so the map and
                // the downloader get the same path.
                String to = currentCache.buildPath(from);
                currentCache.setPath(from, to);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, from);
                downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(from));
                // Accept audio only
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the cache it was made for, letting the receiver tell
                // whether the result still belongs to the current cache.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()); // Send a time stamp to identify the request
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                // Reject HTML responses.
                ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
                unacceptableContentTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableContentTypes);

                // For use by the progress bar in the notification. Counted only for a download
                // that is started, since only that one reports a result.
                Notification n = getNotificationBuilder()
                    .setContentText("") // Not yet available
                    .build();
                // The count rises before the downloader starts, so its result has a job to
                // decrement.
                showForegroundNotification(n);

                startService(downloadIntent);
                // Added after starting, so a repeat call for the same URI returns early at the
                // isPending check.
                addPendingUrl(from);

                return true;
            }
        }

        return false;
    }

    /*
     * Set the listener told of every status change in the current cache.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    /*
     * Set an item's cached flag.
     */
    public final void setItemFlag(String key, boolean found) {
        if (currentCache != null) {
            currentCache.setCached(key, found);
        }
    }

    /*
     * Set an item status.
     */
    public final void setItemStatus(String key, CacheItem.Status itemStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, itemStatus);
        }
    }

    /**
     * The item setters forward to the current map and do nothing when there is none.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status itemStatus) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, itemStatus);
        }
    }

    /*
     * Return the current cache directory.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }

        return "";
    }

    /*
     * Return a specific item in the cache.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        // With no map, returns CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    /*
     * Return whether you have a particular item defined
     */
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }

        return false;
    }

    /*
     * Returns whether a particular key is cached
     */
    public final boolean isItemCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }

        return false;
    }

    /*
     * Return the path of an item from the cache.
     */
    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }

        return "";
    }

    /*
     * Return the temp path of an item from the cache.
     */
    public final String getTempPath(String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }

        return "";
    }

    /*
     * Delete a cached item's file and reset its entry.
     */
    public final boolean deleteItem(final String key) {
        if (currentCache != null) {
            if (key != null) {
                if (key.length() > 0) {
                    // Returns true once the item is cached and storage is available, even though
                    // the deletion itself finishes later and reports through DELETED or ERROR
                    // broadcasts.
                    if (StorageHelper.isAvailable() && currentCache.isCached(key)) {
                        final String path = currentCache.getPath(key);

                        if (path != null) {
                            if (path.length() > 0) {
                                final File file = new File(path);
                                if (file.exists()) {
                                    // The map of the item, even if the current file changes or
                                    // the service stops before the deletion ends.
                                    final AudioCacheMap cache = currentCache;
                                    // The callback works on the captured map, and on success
                                    // resets the item to not cached and READY.
                                    final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                            if (deleted) {
                                                cache.setCached(key, false);
                                                cache.setStatus(key, CacheItem.Status.READY);
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    task.execute(path);
                                } else {
                                    // The file is already gone, so the entry is reset at once and
                                    // no DELETED broadcast is sent.
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                }
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /*
     * Cancel a particular key's download operation.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null) {
            if (key != null) {
                if (key.length() > 0) {
                    CacheItem.Status status = currentCache.getStatus(key);

                    // Only queued or downloading items are cancelled; the status, pendingUrls and
                    // job count are updated later when the CANCELLED broadcast comes back.
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        Intent downloadIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                            getApplicationContext(), FileDownloader.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, key);
                        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()); // Send a time stamp to identify the request
                        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

                        startService(downloadIntent);
                    }
                }
            }
        }
    }

    /*
     * Load another cache file to merge it into the current cache and delete it,
     * unless it was marked as not found or is the current file.
     */
    public final void mergeAndDelete(String from) {
        // from must not be null. Such loads do not set loadingFileName, so one can run next to a
        // plain load.
        if (from.length() > 0) {
            boolean notfound = false;
            if (from.length() > 0) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (settings != null) {
                    // Files flagged by markNotFound are skipped, so a missing file is requested at
                    // most once.
                    notfound = settings.getBoolean("notfound_" + from, false);
                }
            }
            if (!notfound) {
                if (!from.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(EXTRA_FILENAME, from);
                    loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loaderIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager
            .getInstance(this);

        // Set up the notification manager for the service operation
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; low importance, no badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map from an earlier state is kept unless it is AudioCacheMap.EMPTY; otherwise a
        // default map holds entries until setCurrentFile picks a file.
        if ((currentCache == null)
            || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteCallback); // The main one used by default
        }

        currentCache.statusListener = cacheStatusListener;

        // Each receiver is created and registered once, and its filter carries CATEGORY_DEFAULT
        // like the broadcasts it listens for.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverIntentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverIntentFilter.addAction(SAVER_BROADCAST_ERROR);
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The tracked save and load names are reset on registration so old values match no
                // result.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderIntentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderIntentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderIntentFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterIntentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterIntentFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so the save started below is no longer followed here and its result
        // is not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // Detach the callbacks so the map no longer points to this service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Later item calls see no map: getters return defaults, setters do nothing, and download
        // returns false.
        currentCache = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do for a plain start.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current file, if one is set.
            if (((filename == null) || (filename.length() == 0))
                && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED true and no change since the last save, nothing is saved;
            // without the extra the save always starts.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCacheFor(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0))
                && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // An empty name, or the name already loading, starts nothing.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The result is not reported back to the sender; clients learn the outcome from the
            // broadcasts.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(from);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Set on each map that becomes current, so every status change there marks the cache modified,
     * goes out as STATUS_CHANGE and reaches the client listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();

            // Pass along the call
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, so receivers must convert it back with valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
}
