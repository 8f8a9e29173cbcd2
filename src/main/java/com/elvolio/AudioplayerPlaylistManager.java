/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. Every step records a LoadStatus in a volatile
 * field and also persists it in private SharedPreferences under STATUS, so the static helpers can
 * read it from any context without a service instance. The current playlist is a static field:
 * expand and save read it, while a successful load or expand replaces it. A cancel request is seen
 * in onStartCommand on the main thread, where it flags the running loader and expander; the worker
 * checks those flags after loading or expanding.
 */
package com.elvolio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file holding the persisted status. The package prefix builds
     * the action and broadcast names, while the extras use their own separate prefix.
     */
    static final String PLAYLISTMANAGER_PREFS_NAME = "com.elvolio.Audioplayer_1615136548_86183ab522.PlaylistManager";
    static final String PLAYLISTMANAGER_PACKAGE_PREFIX = "com.elvolio.Audioplayer_1615136548_86183ab522.PlaylistManager.";
    static final String PLAYLISTMANAGER_EXTRA_PREFIX = "com.elvolio.PlaylistManager";

    /**
     * onHandleIntent dispatches on these actions; ACTION_CANCEL is acted on only in
     * onStartCommand.
     */
    static final String ACTION_LOAD_PLAYLIST = PLAYLISTMANAGER_PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = PLAYLISTMANAGER_PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = PLAYLISTMANAGER_PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PLAYLISTMANAGER_PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT; the error and
     * not-loaded broadcasts carry the status name in EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PLAYLISTMANAGER_PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * A max age of 0 turns off the staleness check, and a missing max-age extra means DEFAULT_TTL.
     * The four resource-id extras name string arrays read by expand; each defaults to 0 when
     * absent.
     */
    static final String EXTRA_FILENAME = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Preference key under which saveStatus writes the status name and readStatus reads it.
     */
    static final String STATUS = "STATUS";

    // current status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // default time to live for loading playlists
    static final long DEFAULT_TTL = 24 * 60 * 60 * 1000;

    /**
     * Replaced for each load, save and expand, and kept afterwards. They are volatile because
     * onStartCommand and onDestroy set their cancel state from the main thread while the worker
     * thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request. This class never clears it, so later load or expand requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    // current playlist
    private static Playlist currentPlaylist;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public AudioplayerPlaylistManager()
    {
        super("Audioplayer_1615136548_86183ab522_PlaylistManager");
    }

    // create LOAD intent
    static Intent createLoadIntent(Context context, String filename)
    {
        // no maximum age
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, AudioplayerPlaylistManager.class);
        // Max age 0 makes loadPlaylist accept a saved playlist of any age. A LOAD intent without
        // this extra would be limited to DEFAULT_TTL instead.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or too old, or when the loader reports
     * cancelled or failed. The cancelled/failed path leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // A fresh loader per call replaces the previous one, so a cancel from onStartCommand
        // reaches the load now in progress.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            // Shadows the field; only the catch blocks assign it before it is passed to setStatus.
            LoadStatus status;

            // load playlist
            try
            {
                // Time is sampled before loading. If loadedAt lies after now, age is negative, and
                // the check below treats that as stale.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // Returns null without calling setStatus, so the persisted status stays LOADING as
                // set by onHandleIntent. A cancelled loader then leads to CANCELLED_LOADING there,
                // while a failed one is broadcast as not loaded with status LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return playlist;

                long age = now - playlistLoader.loadedAt;

                // Example: with a limit of 86,400,000 and loadedAt 90,000,000 ms before now, age
                // exceeds the limit, so the status becomes STALE and null is returned. A limit of
                // 0 or less skips this check.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                {
                    // playlist too old
                    setStatus(LoadStatus.STALE);

                    return playlist;
                }

                // Built only after the cancel and age checks pass. FRESH is set and AudioService
                // is told before onHandleIntent broadcasts the result.
                playlist = playlistLoader.build(this);

                // update status
                setStatus(LoadStatus.FRESH);

                // pass playlist to AudioService
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass and a later catch would not compile.
                status = LoadStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                // set status
                status = LoadStatus.ERROR_LOADING;

                e.printStackTrace();
            }

            // set status
            setStatus(status);
        }

        return playlist;
    }

    // return load status from SharedPrefs
    static LoadStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when the file has no STATUS key. valueOf accepts only an exact
        // constant name, which saveStatus writes with name().
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains(STATUS))
            {
                status = LoadStatus.valueOf(settings.getString(STATUS, LoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    // return root of custom package namespace
    public static String getPackagePrefix()
    {
        return PLAYLISTMANAGER_PACKAGE_PREFIX;
    }

    // set current playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // set status to SAVING
        if ((null != playlist) && (null != filename) && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);

            // Stored in the field so onDestroy sees it; onDestroy leaves the loader alone while
            // the status is SAVING, so a running save can finish.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (null == playlistLoader)
                return;

            try
            {
                // On success, status SAVED is set and a saved broadcast is sent, then the method
                // returns. An IOException instead falls through to the error path below.
                playlistLoader.save(this, filename);

                // set status to SAVED
                setStatus(LoadStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // set status to ERROR
        setStatus(LoadStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING because broadcastError reads the status field just
        // set; the filename may be null.
        broadcastError(filename, null);
    }

    /**
     * The field is set first and then persisted, so the in-process value and the static readers
     * agree once commit returns.
     */
    private void setStatus(LoadStatus status)
    {
        // set status
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);

        return;
    }

    private void saveStatus(String key, LoadStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling worker thread, so the stored status
                // is current before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // broadcast results
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field's value at call time, so every caller sets the final status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the persisted status rather than the field, so they work from any
        // context while the service is running or stopped.
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // IntentService calls onCreate before any onHandleIntent, so the broadcaster is ready for
        // every request.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An active or pending loader is cancelled unless a save is under way. An active or
        // pending expander is always cancelled.
        if (status != LoadStatus.SAVING && null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            String filename;

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is persisted before the filename is checked, so a null or empty filename
                // still moves from LOADING to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_TTL);

                if (null != filename && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked after loading returns. The expander tested here may be left over
                    // from an earlier expand in this instance.
                    if (cancelled
                            || (null != playlistLoader && playlistLoader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled()))
                    {
                        // set status
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }
                    else if (playlist != null)
                    {
                        if (null != playlist)
                        {
                            // broadcast results
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, and before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        return;
                    }
                    else
                    {
                        // broadcast results
                        Intent broadcastIntent = new Intent();
                        // Covers stale, missing, unreadable and failed loads; EXTRA_STATUS tells
                        // them apart, for example STALE versus NOT_FOUND.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);

                        return;
                    }
                }

                // set status to ERROR
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);
                // Expansion starts from whatever the last load, expand or setCurrentPlaylist left;
                // with none, the request ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (null != sourcePlaylist)
                {
                    String playlistId = sourcePlaylist.id;
                    // Missing extras give 0, and getStringArray throws Resources.NotFoundException
                    // for id 0, so callers supply all four ids.
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra is set and the filename is not empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the request before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);

                        return;
                    }
                    else if (null != sourcePlaylist)
                    {
                        Resources resources = getResources();

                        if (null != resources)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.path);

                            if (null != playlistExpander)
                            {
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] files = resources.getStringArray(filesId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // set metadata
                                playlistExpander.name = sourcePlaylist.name;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.tag = sourcePlaylist.tag;

                                // The arrays are passed as files, titles, descriptions, track
                                // types, which is not the order in which they were read.
                                playlist = playlistExpander.setEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while the build ran: the status becomes
                    // CANCELLED_EXPANDING instead of EXPANDED, and nothing is broadcast as
                    // expanded.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (null != playlist)
                    {
                        // update status
                        setStatus(LoadStatus.EXPANDED);

                        // pass playlist to AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast playlist
                        if (null != playlist)
                        {
                            // broadcast results
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // save playlist if requested
                        if (saveIt)
                        {
                            savePlaylist(playlist, filename);
                        }

                        return;
                    }
                }

                // set status to ERROR
                setStatus(LoadStatus.ERROR_EXPANDING);
                // Reached when there is no current playlist or the build gave null.
                broadcastError(null, sourcePlaylist != null ? sourcePlaylist.id : null);

                return;
            }

            if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;
            }

            // Deliberately a no-op here; the cancel flags were already set when the intent
            // arrived.
            if (ACTION_CANCEL.equals(action))
                ;       // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // handle cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (null != playlistLoader)
            {
                // set flag to cancelled
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (null != playlistExpander)
            {
                // set flag to cancelled
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which again cancels any active loader or
            // expander.
            stopSelf();
        }

        // The cancel intent is still handed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
