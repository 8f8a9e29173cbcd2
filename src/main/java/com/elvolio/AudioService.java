package com.elvolio;

/**
 * The player side of the playlist managers: it keeps the playlist that it was last handed.
 */
public class AudioService {
    /**
     * Set on a manager's worker thread, read on the main thread.
     */
    static volatile Playlist playlist;

    /**
     * A playlist manager loaded this playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * A playlist manager expanded a playlist into this one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
