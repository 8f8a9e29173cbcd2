/*
 * Holds the service and the path of a merged cache file as the DeleteFileTask callback used after
 * a merge.
 */
package com.elvolio;

final class MergedCacheDeleteCallback implements DeleteFileTask.Callback {
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean deleted) {
    }
}
