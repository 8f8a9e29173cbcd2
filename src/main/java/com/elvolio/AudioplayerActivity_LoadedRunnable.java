/*
 * Completes loading a track when no metadata is used. It removes the progress dialog, shows the
 * extra options and refreshes the player controls. It then stores the item's title and path on the
 * activity, clears image, album, artist and year to empty strings, updates the UI, marks the
 * player initialized and opens the track info dialog.
 */
package com.elvolio;

final class AudioplayerActivity_LoadedRunnable
 implements Runnable
{
    private final AudioplayerActivity activity;
    private final AudioItem item;

    // runnable: dismiss dialog and show UI
    @Override
    public void run()
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_PROGRESS);

        activity.showMoreOptions();

        activity.refreshPlayerControls();

        // store title
        activity.mSelectTitle = item.title;
        activity.mSelectImage = "";
        activity.mSelectAlbum = "";
        activity.mSelectArtist = "";
        activity.mSelectYear = "";
        activity.mSelectPath = item.path;

        // set UI
        activity.updateUI();

        // initialize flag
        activity.mPlayerInitialized = true;

        // The dialog opens only after every selection field is stored and the UI is updated, so it
        // is built from this item's values.
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    AudioplayerActivity_LoadedRunnable(AudioplayerActivity activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
