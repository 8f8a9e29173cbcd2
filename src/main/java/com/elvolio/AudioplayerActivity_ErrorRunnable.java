/*
 * Reports a failed track-info lookup on the player screen: it removes the progress dialog and
 * shows a long toast saying the track information could not be obtained.
 */
package com.elvolio;

import android.widget.Toast;

final class AudioplayerActivity_ErrorRunnable
 implements Runnable
{
    private final AudioplayerActivity activity;

    // runnable: notify of error
    @Override
    public void run()
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_PROGRESS);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerActivity_ErrorRunnable(AudioplayerActivity activity)
    {
        super();
        this.activity = activity;
    }
}
