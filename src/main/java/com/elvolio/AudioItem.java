package com.elvolio;

/**
 * One entry of a playlist: its title, the path or URL of its file, a description and the track
 * type that the playlist file keeps.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
