/*
 * Runs the player screen. On creation it registers for playlist broadcasts and asks
 * AudioplayerPlaylistManager to load the saved playlist file: NOT_LOADED starts a request to
 * expand and save the playlist from the sample arrays, and LOADED or EXPANDED lists the manager's
 * current playlist. Tapping an entry shows the progress dialog and passes the entry's path to a
 * Downloader for the cache file. handleDownloadResult then picks one of three outcomes, each built
 * by a factory method that a subclass can override, and the track* methods and isPlayerReady
 * supply what updateUI, the info dialog and the play button show.
 */
package com.elvolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen (the app's start): lists the current playlist of AudioplayerPlaylistManager,
 * expanding the sample tracks from the app's arrays when no playlist was saved. Choosing a track
 * fetches it into the audio cache and shows its tags (dialog 2).
 */
public class AudioplayerActivity extends Activity
{
    /**
     * The same name is used for loading and as the file the expanded playlist is saved to, so a
     * later start finds the saved playlist.
     */
    static final String PLAYLIST_FILENAME = "audioplayer.playlist";
    static final String PLAYLIST_ID = "samples";
    static final String CACHE_FILENAME = "audioplayer.cache";

    /**
     * Ids for showDialog and onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    // URL of the last download that failed or was cancelled
    String mFailedRequestId;

    // the chosen track
    String mSelectTitle;
    String mSelectImage;
    String mSelectAlbum;
    String mSelectArtist;
    String mSelectYear;
    String mSelectPath;

    boolean mPlayerInitialized;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in the same order as the adapter's titles, so list position i is mEntries.get(i).
     */
    private final List<AudioItem> mEntries = new ArrayList<AudioItem>();
    /**
     * Created in onCreate and unbound in onDestroy.
     */
    private Downloader mDownloader;

    private ListView mPlaylistView;
    private TextView mTitleView;
    private TextView mDetailsView;
    private ImageView mImageView;
    private View mPlayButton;
    private View mMoreOptions;

    /**
     * Playlist broadcasts: a playlist that is not saved yet is expanded (and saved) from the
     * arrays; a loaded or expanded one is listed.
     */
    private final BroadcastReceiver mPlaylistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                expandPlaylist();
            }
            else if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Lists the manager's current playlist, not one carried by the intent.
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audioplayer);

        mPlaylistView = findViewById(R.id.playlist);
        mTitleView = findViewById(R.id.track_title);
        mDetailsView = findViewById(R.id.track_details);
        mImageView = findViewById(R.id.track_image);
        mPlayButton = findViewById(R.id.play_button);
        mMoreOptions = findViewById(R.id.more_options);

        mPlaylistView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes mEntries because showPlaylist fills it in the same order as the
                // titles it lists.
                chooseTrack(mEntries.get(position));
            }
        });

        findViewById(R.id.track_info_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDialog(DIALOG_TRACK_INFO);
            }
        });

        mDownloader = new Downloader(this, CACHE_FILENAME);

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // A broadcast matches only if every category it carries is in the filter, so results that
        // add CATEGORY_DEFAULT still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so the first result broadcast can reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaylistReceiver, filter);

        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaylistReceiver);
        mDownloader.unbind();

        super.onDestroy();
    }

    // no saved playlist: build it from the sample arrays and save it
    private void expandPlaylist()
    {
        // Makes an empty playlist with the sample id and name current before the expansion request
        // is started.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));

        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND_PLAYLIST, null, this, AudioplayerPlaylistManager.class);
        // The arrays are passed as resource ids, not as their contents.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Saving under PLAYLIST_FILENAME lets the load in a later onCreate find the playlist, so
        // this expansion is skipped next time.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);

        startService(intent);
    }

    // list the titles of the playlist's entries
    private void showPlaylist(Playlist playlist)
    {
        // Cleared first so that a repeated LOADED or EXPANDED broadcast replaces the entries
        // instead of appending to them.
        mEntries.clear();

        List<String> titles = new ArrayList<String>();

        for (AudioItem item : playlist.entries)
        {
            mEntries.add(item);
            titles.add(item.title);
        }

        mPlaylistView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    // fetch the chosen track into the cache, showing progress meanwhile
    private void chooseTrack(AudioItem item)
    {
        showDialog(DIALOG_PROGRESS);

        // The listener holds the item, so handleDownloadResult gets it back along with the result.
        mDownloader.download(item.path, createDownloadListener(item));
    }

    /**
     * Failed download: ErrorRunnable. A file with no readable info: LoadedRunnable. Otherwise
     * its TrackInfo goes to the TrackInfoCallback.
     */
    void handleDownloadResult(AudioItem item, DownloadResult result)
    {
        // Both a null path and an empty path count as a failed download.
        if (result.path == null || result.path.length() == 0)
        {
            // Posted through mHandler, so it runs on the main thread.
            mHandler.post(createErrorRunnable());
            return;
        }

        TrackInfo trackInfo = TrackInfo.read(this, result.path);

        // A null TrackInfo means no tags could be read from the file.
        if (trackInfo == null)
        {
            mHandler.post(createLoadedRunnable(item));
        }
        else
        {
            // Called directly, not posted through mHandler like the other two outcomes.
            createTrackInfoCallback(item).onTrackInfo(trackInfo);
        }
    }

    // The callbacks of a chosen track; Audioplayer_1615136548_86183ab522 creates its own.
    Downloader.DownloadListener createDownloadListener(AudioItem item)
    {
        return new AudioplayerActivity_DownloadListener(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new AudioplayerActivity_TrackInfoCallback(this, item);
    }

    Runnable createLoadedRunnable(AudioItem item)
    {
        return new AudioplayerActivity_LoadedRunnable(this, item);
    }

    Runnable createErrorRunnable()
    {
        return new AudioplayerActivity_ErrorRunnable(this);
    }

    // What the screen and dialog 2 show; Audioplayer_1615136548_86183ab522 shows its own fields.
    String trackTitle()
    {
        return mSelectTitle;
    }

    String trackDetails()
    {
        // Labels and values are paired by index: artist, album, year, path.
        return joinFields(new int[] { R.string.field_artist, R.string.field_album, R.string.field_year, R.string.field_path },
                mSelectArtist, mSelectAlbum, mSelectYear, mSelectPath);
    }

    String trackImage()
    {
        return mSelectImage;
    }

    boolean isPlayerReady()
    {
        return mPlayerInitialized;
    }

    /**
     * One line per non-empty value, formatted with the label of the same index.
     */
    String joinFields(int[] labels, String... values)
    {
        StringBuilder text = new StringBuilder();

        // Loops over values, so labels must hold at least as many ids as there are values, or
        // labels[i] throws.
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null && values[i].length() > 0)
            {
                // A newline goes only between lines, never first or last: values ("A", "", "B")
                // give label 0 with A, a newline, then label 2 with B.
                if (text.length() > 0)
                    text.append('\n');

                // Formats the label's string resource with the value as its argument.
                text.append(getString(labels[i], values[i]));
            }
        }

        return text.toString();
    }

    // show the chosen track on the screen; dialog 2 is created anew for it
    void updateUI()
    {
        // showDialog reuses a dialog it made earlier, so removing it here makes the next
        // showDialog build it again from the current trackTitle and trackDetails.
        removeDialog(DIALOG_TRACK_INFO);

        mTitleView.setText(trackTitle());
        mDetailsView.setText(trackDetails());

        String image = trackImage();

        // A null or empty image hides the view and clears its drawable.
        if (image != null && image.length() > 0)
        {
            // The image is a file path, turned into a file URI.
            mImageView.setImageURI(Uri.fromFile(new File(image)));
            mImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            mImageView.setImageDrawable(null);
            mImageView.setVisibility(View.GONE);
        }
    }

    void showMoreOptions()
    {
        mMoreOptions.setVisibility(View.VISIBLE);
    }

    void refreshPlayerControls()
    {
        // The enabled state follows isPlayerReady, so this must be called after whatever sets that
        // readiness.
        mPlayButton.setEnabled(isPlayerReady());
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The text is read only when the dialog is created, which is why updateUI removes
                // it.
                return new AlertDialog.Builder(this)
                        .setTitle(trackTitle())
                        .setMessage(trackDetails())
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setIndeterminate(true);
                progress.setMessage(getString(R.string.status_downloading));
                return progress;
            default:
                // Other ids go to Activity's default handling.
                return super.onCreateDialog(id);
        }
    }
}
