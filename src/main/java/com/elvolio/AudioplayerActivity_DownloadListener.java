package com.elvolio;

final class AudioplayerActivity_DownloadListener
 implements Downloader.DownloadListener
{
    private final AudioplayerActivity activity;
    private final AudioItem item;

    // listener: transfer result to receiver
    @Override
    public void onDownloadResult(DownloadResult result)
    {
        activity.handleDownloadResult(item, result);
    }

    @Override
    public void onDownloadStatus(String requestId, int statusCode)
    {
        // Only a cancelled or failed download records the request id. Any other code leaves
        // mFailedRequestId unchanged.
        if (statusCode == Downloader.STATUS_CANCELLED || statusCode == Downloader.STATUS_ERROR)
        {
            activity.mFailedRequestId = requestId;
        }
    }

    AudioplayerActivity_DownloadListener(AudioplayerActivity activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
