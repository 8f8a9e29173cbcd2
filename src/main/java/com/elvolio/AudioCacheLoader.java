package com.elvolio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named by EXTRA_FILENAME into a cache map and registers the map under that
 * name for AudioCacheService. The results echo EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.elvolio.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.elvolio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.elvolio.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvolio.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A request without a file name has nothing to load and is reported as cancelled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));

        if ((filename == null) || (filename.length() == 0)) {
            result.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
                result.setAction(BROADCAST_LOADED);
            } catch (FileNotFoundException e) {
                result.setAction(BROADCAST_FILE_NOT_FOUND);
            } catch (IOException e) {
                result.setAction(BROADCAST_ERROR);
                result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
