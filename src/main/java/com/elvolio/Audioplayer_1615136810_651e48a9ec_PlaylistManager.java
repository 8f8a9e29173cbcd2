/*
 * Runs playlist load, expand and save requests as intents, handled one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. A loaded
 * playlist is kept in the static currentPlaylist. Later expand and save requests read it, so a
 * load must succeed before either has anything to work on. Every status change is written both to
 * a field and to private shared preferences, so other components can ask through isLoading,
 * isExpanding and isSaving without binding to the service. Cancel intents are caught in
 * onStartCommand on the main thread; they set volatile flags that the worker checks around its
 * load or expand.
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

public class Audioplayer_1615136810_651e48a9ec_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.action.CANCEL";
	
	static final String ACTION_BROADCAST_ERROR = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/* package */ static final String EXTRA_FILENAME = "com.elvolio.PlaylistManager.extra.FILENAME";
	/* package */ static final String EXTRA_TITLES_RES_ID = "com.elvolio.PlaylistManager.extra.TITLES_RES_ID";
	/* package */ static final String EXTRA_FILES_RES_ID = "com.elvolio.PlaylistManager.extra.FILES_RES_ID";
	/* package */ static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvolio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/* package */ static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvolio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.elvolio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.elvolio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvolio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.elvolio.PlaylistManager.extra.STATUS";

	/**
	 * Key under which the status enum's name is stored in the PREFS_NAME preferences file.
	 */
	private static final String PREF_STATUS = "STATUS"; 
	private static final String PREFS_NAME = "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager";

	/**
	 * Static, so it outlives each service instance; it is set only after a successful load or
	 * expand, or through setCurrentPlaylist, and it is the playlist that expand and save requests
	 * work on.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread may still be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so once it is true every later load or expand
	 * handled by the same service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1615136810_651e48a9ec_PlaylistManager() {
		super("Audioplayer_1615136810_651e48a9ec_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * a stored playlist of any age is accepted.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615136810_651e48a9ec_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Prefix shared by every action and broadcast action string declared here; the extra keys use
	 * a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.elvolio.Audioplayer_1615136810_651e48a9ec.PlaylistManager.";
	}

	/**
	 * Returns the built playlist only when the loader finished without being cancelled or failing
	 * and the stored data is young enough; otherwise it returns null with the reason left in
	 * status. When the loader is cancelled or fails without throwing, no status is set here, so
	 * status keeps the value the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long timeStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.isFailed() == false) {
					// Age of the stored data at the start of this load. Example: maxAgeMillis
					// 86,400,000 (one day) with loadedAt two hours before timeStart gives
					// 7,200,000, which passes; a loadedAt later than timeStart gives a negative
					// age and is treated as stale.
					long playlistAge = (timeStart - loader.loadedAt);
					if (maxAgeMillis <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
						playlist = loader.build(this);
						setStatus(LoadStatus.FRESH);

						// The audio service is told about the new playlist before the caller
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException fileNotFoundException) {
				// A missing file gets its own status, kept apart from other read errors, and is
				// not printed.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when writing throws,
	 * status becomes ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps a successful save from falling through to the error
					// path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// left to finish; otherwise a running or pending loader is marked cancelled.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isRunning() == true || loader.isPending() == true)) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() == true || expander.isRunning() == true) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without a max-age extra default to one day, 1000*60*60*24 = 86,400,000
				// ms; loadIntent always sets 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any of the three cancel signals wins over the load result, even if a
					// playlist was built.
					if (cancelled || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expands the playlist kept from the last load or expand; with none, the request
				// fails with ERROR_EXPANDING and no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Kept so error broadcasts name the source playlist's id.
					String origPlaylistId = playlist.id;
					// Each id must name a string array resource; the default 0 names none. The
					// four arrays are handed to the expander together as its entries.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a missing one does not. A null
					// filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expanding starts stops here without building
					// anything.
					if (cancelled == true) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts with the source playlist's id and name, and
								// takes over its description, category, image and options.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.image = playlist.image;
		
								    expander.options = playlist.options;
	
									expandedPlaylist = expander.setEntries(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during expansion wins over any built result.
					if (expander != null && expander.isCancelled() == true) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);

						// The audio service gets the expanded playlist before the broadcast goes
						// out and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving comes last, so its own SAVED or ERROR_SAVING status replaces
						// EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL should always be handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes through to preferences on every change so the static readers see the same value as
	 * this instance.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Expanding counts as loading too, so isLoading is also true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING;
	}
	
	/**
	 * commit writes synchronously on the calling thread, so the status is stored before the next
	 * step runs.
	 */
	private void saveStatus(String key, LoadStatus value) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it turns the stored name back
	 * into the enum constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus readStatus = LoadStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains(PREF_STATUS)) {
    		readStatus = LoadStatus.valueOf(settings.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
    	}
		return readStatus;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Carries the current status name so receivers can tell the kind of error. Filename and
	 * playlist id are added only when non-null, so callers pass null for whichever they lack.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
