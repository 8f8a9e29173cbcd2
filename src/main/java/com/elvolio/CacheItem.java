package com.elvolio;

/**
 * One entry of an AudioCacheMap: where the file of a URI is kept, whether it is cached there, and
 * the state and progress of its download.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * An item that is not in any map: no path, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
