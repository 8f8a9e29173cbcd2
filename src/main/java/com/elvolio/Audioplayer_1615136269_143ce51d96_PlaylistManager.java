/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file with an age
 * limit, expands the current playlist from string-array resources, and saves it. Each request
 * records its progress as a LoadStatus in a field and in private SharedPreferences, so the static
 * query methods can read the state from any component holding a Context. Results go out as local
 * broadcasts carrying the status, filename or playlist id. The loaded or expanded playlist is kept
 * in a static field shared by all instances. A CANCEL intent is handled in onStartCommand before
 * queuing and flags the running loader or expander.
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

public class Audioplayer_1615136269_143ce51d96_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the last status under the key STATUS; the
	 * service writes it and the static readers read it.
	 */
	private static final String PREFS_NAME = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager";

	private static final String ACTION_LOAD = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so receivers must use these exact strings
	 * rather than building them from getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.elvolio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvolio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elvolio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elvolio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elvolio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvolio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvolio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvolio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvolio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

        private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service, which IntentService stops once its queue is empty; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

    /**
     * Matches the leading part of every ACTION_ constant above.
     */
    public static String getActionPrefix() {
        return "com.elvolio.Audioplayer_1615136269_143ce51d96.PlaylistManager.";
    }

    public Audioplayer_1615136269_143ce51d96_PlaylistManager() {
		super(Audioplayer_1615136269_143ce51d96_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		LoadStatus ls = getStatus(c);
		return (ls == LoadStatus.LOADING || ls == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		LoadStatus ls = getStatus(c);
		return (ls == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		LoadStatus ls = getStatus(c);
		return (ls == LoadStatus.SAVING || ls == LoadStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running instance and
	 * returns UNKNOWN when nothing has been stored yet. The stored string must be a LoadStatus
	 * name, since valueOf throws IllegalArgumentException for any other.
	 */
	static LoadStatus getStatus(ContextWrapper c) {
		LoadStatus ls = LoadStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			ls = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return ls;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615136269_143ce51d96_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a saved copy of any age
		// is accepted; without this extra the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1615136269_143ce51d96_PlaylistManager.currentPlaylist = playlist;
	}

	@Override 
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// A loader used for saving is left alone, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if(status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}		

	@Override 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default of 86400000, a file loaded 2 hours earlier (age
				// 7200000) is fresh, while one loaded 25 hours earlier is stale and yields no
				// playlist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1615136269_143ce51d96_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence over a result, so
					// a playlist loaded while a cancel arrived is not installed or announced as
					// loaded.
					if(this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null); 
					} else if(p == null) {
						Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if(p != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = p;
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
			    if(currentPlaylist != null) { 
					// Captured before expanding so the error broadcasts below can report the id
					// even when newPlaylist stays null.
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename turns saving off; a missing (null) filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						"".equals(filename) ? 
							false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
			        Playlist newPlaylist = null;
	                if(this.cancelled) {
	                    setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylist.id); 
	                    return;
	                } else if(currentPlaylist != null) {
	                    final Resources r = getResources();
	                    if(r != null) {
		                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		                    if(expander != null) {
		    				    final String[] files, titles, descriptions, tracktypes;
		    				    // Each resource id defaults to 0 when its extra is absent, and
		    				    // getStringArray throws Resources.NotFoundException for an id that
		    				    // does not exist, so callers must supply all four ids.
		    				    files = r.getStringArray(filesResId);
		    				    titles = r.getStringArray(titlesResId);
		    				    descriptions = r.getStringArray(descriptionsResId);
	    					    tracktypes = r.getStringArray(trackTypesResId);
		    				    // The expanded playlist has the same metadata 
		    				    // as the original.
		    				    this.expander.description = currentPlaylist.description;
		    				    this.expander.category = currentPlaylist.category;
		    				    this.expander.author = currentPlaylist.author;
		    				    this.expander.image = currentPlaylist.image;
		    				    newPlaylist = this.expander.setEntries(files, titles, descriptions, tracktypes).build();		    				
		                    }                		
	                    }
	                } 
	                // A cancel that arrives from onStartCommand during the build shows up here as
	                // a cancelled expander and takes precedence over a built playlist.
	                if(expander != null && expander.isCancelled()) {
	                	setStatus(LoadStatus.CANCELLED_EXPANDING); 
	                	broadcastError(null, playlistId);
	                } else if(newPlaylist == null) {
	                	setStatus(LoadStatus.ERROR_EXPANDING); 
	                	broadcastError(null, playlistId);
	                } else {
	                	setStatus(LoadStatus.EXPANDED);
	                	// Receives the expanded playlist, which replaces currentPlaylist below.
	                	AudioService.onPlaylistExpanded(newPlaylist);
	                	if(newPlaylist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = newPlaylist;
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}	                	
	                	// Saving runs in the same worker call, so SAVED or ERROR_SAVING overwrites
	                	// the EXPANDED status.
	                	if(saveAfterExpanding) {
	        				savePlaylist(newPlaylist, filename);
	                	}
	                }
			    } else {
			    	setStatus(LoadStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the static field holds; with none, savePlaylist records
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    // no-op
			}
		} 
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier load or expand is still running. The CANCEL intent itself is
		// still queued and does nothing in onHandleIntent.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The cancelled flag belongs to this instance only, so a new service instance
				// starts with it false.
				this.cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// now is taken before loading, so age is measured from the start of the call
				// rather than its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if(!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.loadedAt;
					// A maxAgeMillis of 0 or less accepts any age. Otherwise age must lie in
					// 0..maxAgeMillis, so a loadedAt later than now gives a negative age and
					// counts as stale.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.build(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch(IOException e) {
                e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist and a null or empty filename before creating a loader.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// The loader field is replaced by one wrapping the playlist, which onDestroy
			// recognises by the SAVING status and leaves running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try { 
				loader.save(this, filename); 
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			} catch(IOException e) {
                e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}		
	}
		
	/**
	 * Updates the field used in broadcasts and the persisted copy read by getStatus; both must
	 * change together.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, LoadStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the following
				// broadcast is sent, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);	    
	}

	/**
	 * EXTRA_STATUS is taken from the field, so setStatus must be called before this to report the
	 * right cause; filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
	    broadcastManager.sendBroadcast(broadcastIntent);	    
	}
	
	
}
