package com.elvolio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP for AudioCacheService, one at a time on a background thread. A file
 * is written to the temp path of its target and renamed to the target once complete. Every result
 * goes out as a local broadcast with the request's URI, target path and cache file name. The
 * CANCEL action stops the downloads of a URI, running or queued.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.elvolio.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.elvolio.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.elvolio.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.elvolio.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.elvolio.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvolio.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_PROGRESS_BYTES = "com.elvolio.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.elvolio.extra.TOTAL_BYTES";

    // Bytes between two PROGRESS broadcasts.
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * One request. Its started and cancelled flags are read and written under its own lock, so a
     * cancel either stops it before it starts or is seen by the running download.
     */
    private class Job implements Runnable {
        final Intent request;
        final String from;
        final String to;
        boolean started;
        volatile boolean cancelled;

        Job(Intent request) {
            this.request = request;
            this.from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            this.to = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        }

        @Override
        public void run() {
            try {
                synchronized (this) {
                    if (cancelled) {
                        return;
                    }
                    started = true;
                }
                download(this);
            } finally {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        jobs.remove(Job.this);
                        if (jobs.isEmpty()) {
                            stopSelf(lastStartId);
                        }
                    }
                });
            }
        }

        /**
         * Returns true when the job had not started, so it will never run.
         */
        synchronized boolean cancel() {
            cancelled = true;
            return !started;
        }
    }

    private LocalBroadcastManager broadcastManager;
    private ExecutorService executor;
    private Handler mainHandler;
    private final List<Job> jobs = new ArrayList<Job>(); // Queued and running, main thread only
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        if (ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            for (Job job : jobs) {
                // A running job reports its own cancellation.
                if (job.from.equals(from) && job.cancel()) {
                    broadcastManager.sendBroadcast(result(job, BROADCAST_CANCELLED));
                }
            }
            if (jobs.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            Job job = new Job(intent);
            jobs.add(job);
            executor.execute(job);
        }

        return START_NOT_STICKY;
    }

    /**
     * A result broadcast of the job, with its URI, target path and cache file name.
     */
    private Intent result(Job job, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, job.from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, job.to);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
            job.request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcastError(Job job, String message) {
        Intent intent = result(job, BROADCAST_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the download thread. Refuses a status other than 200 and a content type listed in
     * EXTRA_UNACCEPTABLE_MIME_TYPES. A failed or cancelled download leaves no temp file behind.
     */
    private void download(Job job) {
        Intent request = job.request;
        File temp = new File(AudioCacheMap.tempPath(job.to));
        HttpURLConnection connection = null;

        broadcastManager.sendBroadcast(result(job, BROADCAST_DOWNLOADING));

        try {
            connection = (HttpURLConnection)new URL(job.from).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(job, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(
                AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null)
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(job, "Unacceptable content type " + type);
                return;
            }

            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = -PROGRESS_STEP;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!job.cancelled && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        Intent progress = result(job, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (job.cancelled) {
                temp.delete();
                broadcastManager.sendBroadcast(result(job, BROADCAST_CANCELLED));
            } else if (temp.renameTo(new File(job.to))) {
                Intent downloaded = result(job, BROADCAST_DOWNLOADED);
                downloaded.putExtras(request);
                broadcastManager.sendBroadcast(downloaded);
            } else {
                temp.delete();
                broadcastError(job, "Unable to move " + temp + " to " + job.to);
            }
        } catch (IOException e) {
            temp.delete();
            broadcastError(job, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
