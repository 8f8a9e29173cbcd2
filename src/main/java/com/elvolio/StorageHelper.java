package com.elvolio;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class StorageHelper {
    private StorageHelper() {
    }

    /**
     * Whether external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
