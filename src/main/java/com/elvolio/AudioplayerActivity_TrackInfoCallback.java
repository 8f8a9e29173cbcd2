/*
 * Applies a track-info result to the player activity. It removes the progress dialog, shows the
 * extra options and stores the item's title and path. Image, album and artist come from the
 * TrackInfo, or become empty strings when it is null, and year is always cleared. It then updates
 * the UI, marks the player initialized, refreshes the controls and opens the track info dialog.
 */
package com.elvolio;

final class AudioplayerActivity_TrackInfoCallback
 implements TrackInfoCallback
{
    private final AudioplayerActivity activity;
    private final AudioItem item;

    // show loaded metadata
    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_PROGRESS);

        activity.showMoreOptions();

        // store title
        activity.mSelectTitle = item.title;

        // A null result still finishes loading the track: the player is initialized and the dialog
        // shown, just with empty metadata.
        if (trackInfo != null)
        {
            activity.mSelectImage = trackInfo.image;
            activity.mSelectAlbum = trackInfo.album;
            activity.mSelectArtist = trackInfo.artist;
        }
        else
        {
            activity.mSelectImage = "";
            activity.mSelectAlbum = "";
            activity.mSelectArtist = "";
        }

        activity.mSelectYear = "";
        activity.mSelectPath = item.path;

        // set UI
        activity.updateUI();

        // initialize flag
        activity.mPlayerInitialized = true;

        activity.refreshPlayerControls();

        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    AudioplayerActivity_TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
