/*
 * Specializes the player screen by overriding its factory and accessor methods. Its download
 * listener records the URL of a cancelled or failed download, and its result handlers close the
 * progress dialog, fill the info* fields from the chosen item and any TrackInfo, call updateUI and
 * open a new track-info dialog. trackTitle, trackDetails and isPlayerReady read those fields, so
 * the screen, dialog and play button of AudioplayerActivity show them.
 */
package com.elvolio;

import android.widget.Toast;

/**
 * The player screen under its generated name: the same screen as AudioplayerActivity, through
 * callbacks of its own, which fill the info* fields that it shows.
 */
public class Audioplayer_1615136548_86183ab522 extends AudioplayerActivity {
    // URL of the last download that failed or was cancelled
    String downloadUrl;

    // the chosen track
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;

    boolean infoReady;

    @Override
    Downloader.DownloadListener createDownloadListener(final AudioItem item) {
        return new Downloader.DownloadListener() {
            /**
             * Only a cancelled or failed download records the URL on the activity; other codes
             * leave downloadUrl as it was.
             */
            @Override
            public final void onDownloadStatus(String urlString, int resultCode) {
                if (resultCode == Downloader.STATUS_CANCELLED || resultCode == Downloader.STATUS_ERROR) downloadUrl = urlString;
            }

            @Override
            public final void onDownloadResult(DownloadResult result) {
                // The base class chooses which of the three handlers below gets the result.
                handleDownloadResult(item, result);
            }
        };
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new TrackInfoCallback() {
            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                removeDialog(DIALOG_PROGRESS);
                showMoreOptions();
                infoTitle = item.title;
                // A null trackInfo leaves artist, album and genre empty, and joinFields skips
                // empty values.
                if (trackInfo != null) {
                    infoArtist = trackInfo.artist;
                    infoAlbum = trackInfo.album;
                    infoGenre = trackInfo.genre;
                } else {
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                }
                infoComment = "";
                infoDescription = item.description;
                // The fields are filled first because updateUI reads them through the overridden
                // accessors.
                updateUI();
                // Set before refreshPlayerControls, which enables the play button from it.
                infoReady = true;
                refreshPlayerControls();
                // updateUI removed the old dialog, so this builds a new one from the new fields.
                showDialog(DIALOG_TRACK_INFO);
            }
        };
    }

    @Override
    Runnable createLoadedRunnable(final AudioItem item) {
        return new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_PROGRESS);
                showMoreOptions();
                // Runs before infoReady is set in this handler, so the button takes the value
                // infoReady had before this track.
                refreshPlayerControls();
                infoTitle = item.title;
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoComment = "";
                infoDescription = item.description;
                updateUI();
                infoReady = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        };
    }

    @Override
    Runnable createErrorRunnable() {
        return new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_PROGRESS);
                // Only the progress dialog is removed; the track shown and the info* fields stay
                // as they were.
                Toast.makeText(Audioplayer_1615136548_86183ab522.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    String trackTitle() {
        return infoTitle;
    }

    @Override
    String trackDetails() {
        // Five labels for five values; both handlers here set infoComment to empty, so its line is
        // skipped.
        return joinFields(new int[] { R.string.field_artist, R.string.field_album, R.string.field_genre, R.string.field_comment, R.string.field_description },
                infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    // no picture is kept for this screen
    @Override
    String trackImage() {
        // An empty path makes updateUI hide the image view.
        return "";
    }

    @Override
    boolean isPlayerReady() {
        return infoReady;
    }
}
