package com.elvolio;

final class Audioplayer_1615136548_86183ab522$16 implements Downloader.DownloadListener {
    final Audioplayer_1615136548_86183ab522 outer;
    final AudioItem item;

    Audioplayer_1615136548_86183ab522$16(Audioplayer_1615136548_86183ab522 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Only result codes -3 and -1 record the URL on the activity; other codes leave downloadUrl as
     * it was.
     */
    @Override
    public final void onDownloadStatus(String urlString, int resultCode) {
        if (resultCode == -3 || resultCode == -1) outer.downloadUrl = urlString;
    }
    
    @Override
    public final void onDownloadResult(DownloadResult result) {
    	Audioplayer_1615136548_86183ab522.access$3300(outer, item, result);
    }
}
