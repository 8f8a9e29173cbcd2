package com.elvolio;

/**
 * Receives the tags read from a downloaded track.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
