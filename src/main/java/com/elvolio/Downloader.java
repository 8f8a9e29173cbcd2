package com.elvolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches tracks into the audio cache through a bound AudioCacheService, and tells each request's
 * DownloadListener how its download ended. Requests made before the service is connected wait
 * for it.
 */
public class Downloader implements AudioCacheApi.StatusListener {
    /**
     * Told of a failed (-1) or cancelled (-3) download, then of its result.
     */
    public interface DownloadListener {
        void onDownloadStatus(String url, int statusCode);

        void onDownloadResult(DownloadResult result);
    }

    static final int STATUS_ERROR = -1;
    static final int STATUS_CANCELLED = -3;

    private final Context context;
    private final String cacheFilename;
    private final Map<String, DownloadListener> listeners = new HashMap<String, DownloadListener>();
    private final List<String> waitingUrls = new ArrayList<String>();
    private AudioCacheApi audioCache;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            audioCache.setCurrentFile(cacheFilename);

            for (String url : waitingUrls) {
                start(url);
            }

            waitingUrls.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * Binds AudioCacheService; its downloads go to the cache file cacheFilename.
     */
    Downloader(Context context, String cacheFilename) {
        this.context = context;
        this.cacheFilename = cacheFilename;

        bound = context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Downloads url into the cache (or finds it there) and reports to listener.
     */
    void download(String url, DownloadListener listener) {
        listeners.put(url, listener);

        if (audioCache != null) {
            start(url);
        } else {
            waitingUrls.add(url);
        }
    }

    private void start(String url) {
        audioCache.setStatusListener(this);

        // A refused request gets no status change, so it is reported here.
        if (!audioCache.download(url, false, false, null)) {
            onStatusChanged(url, CacheItem.Status.ERROR);
        }
    }

    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
        DownloadListener listener = listeners.get(key);

        if (listener == null) {
            return;
        }

        switch (status) {
            case READY:
            case DOWNLOADED:
                // READY: it was already in the cache.
                listeners.remove(key);
                listener.onDownloadResult(new DownloadResult(key, audioCache.getItemPath(key)));
                break;
            case ERROR:
                listeners.remove(key);
                listener.onDownloadStatus(key, STATUS_ERROR);
                listener.onDownloadResult(new DownloadResult(key, null));
                break;
            case CANCELLED:
                listeners.remove(key);
                listener.onDownloadStatus(key, STATUS_CANCELLED);
                listener.onDownloadResult(new DownloadResult(key, null));
                break;
            default:
                // QUEUED and DOWNLOADING: not finished yet.
                break;
        }
    }

    /**
     * Stops listening and unbinds the service; called when the activity is destroyed.
     */
    void unbind() {
        if (audioCache != null) {
            audioCache.setStatusListener(null);
            audioCache = null;
        }

        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }
}
