package com.elvolio;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through ServiceBinder) may call.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of an item in the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    void setCurrentFile(String filename);

    boolean enqueueDownload(String from);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void mergeAndDelete(String from);

    void setItemFlag(String key, boolean found);

    void setItemStatus(String key, CacheItem.Status itemStatus);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.Status itemStatus);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getTempPath(String key);
}
