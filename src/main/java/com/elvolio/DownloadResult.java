package com.elvolio;

/**
 * How a download through Downloader ended: the URL and the path of its file in the audio cache,
 * which is null when the download failed or was cancelled.
 */
public class DownloadResult {
    public final String url;
    public final String path;

    public DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
