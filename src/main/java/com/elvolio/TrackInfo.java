package com.elvolio;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tags of an audio file, read with MediaMetadataRetriever. A missing tag is an empty string;
 * image is the path of the embedded picture, saved as a file, or empty when there is none.
 */
public class TrackInfo {
    public String image = "";
    public String album = "";
    public String artist = "";
    public String genre = "";

    /**
     * Reads the tags of the file at path. Returns null when the file has no readable info
     * (setDataSource refuses it).
     */
    static TrackInfo read(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            try {
                retriever.setDataSource(path);
            } catch (RuntimeException e) {
                return null;
            }

            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);

            byte[] picture = retriever.getEmbeddedPicture();

            if (picture != null) {
                // Kept beside the app's other cached files, named after the track's file.
                File file = new File(context.getCacheDir(), new File(path).getName() + ".picture");

                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(picture);
                    info.image = file.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);

        return (value != null) ? value : "";
    }
}
