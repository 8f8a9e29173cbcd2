package com.elvolio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its entries. PlaylistLoader reads and writes it as an app file,
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String path;
    public String description;
    public String image;
    public String tag;
    public String category;
    public String author;
    public String options;
    public final List<AudioItem> entries = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from an app file, or writes one to it. The file is plain UTF-8 text, one
     * record a line, fields split by tabs: "PLAYLIST" and the time it was saved (milliseconds);
     * id, name, path, description, image, tag, category, author, options; then one line per entry:
     * title, path, description, track type. In values, a backslash, tab, line feed and carriage
     * return are written as \\, \t, \n and \r, and a null value as \0.
     */
    public static class PlaylistLoader {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        private static final String HEADER = "PLAYLIST";
        private static final String NULL_VALUE = "\\0";

        /**
         * Set to CANCELLED from another thread to stop a running load.
         */
        public volatile State state = State.PENDING;
        /**
         * The time the loaded file was saved, in milliseconds since the epoch.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves this playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app file and sets loadedAt. When cancelled, returns with the state left at
         * CANCELLED and nothing loaded.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    String[] header = fields(reader.readLine(), 2);
                    if (!HEADER.equals(header[0])) {
                        throw new IOException("not a playlist file: " + filename);
                    }
                    long savedAt;
                    try {
                        savedAt = Long.parseLong(header[1]);
                    } catch (NumberFormatException e) {
                        throw new IOException("bad time in playlist file: " + filename);
                    }
                    String[] meta = fields(reader.readLine(), 9);
                    Playlist loaded = new Playlist(meta[0], meta[1]);
                    loaded.path = meta[2];
                    loaded.description = meta[3];
                    loaded.image = meta[4];
                    loaded.tag = meta[5];
                    loaded.category = meta[6];
                    loaded.author = meta[7];
                    loaded.options = meta[8];
                    String line;
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        String[] entry = fields(line, 4);
                        loaded.entries.add(new AudioItem(entry[0], entry[1], entry[2], entry[3]));
                    }
                    if (isCancelled()) {
                        return;
                    }
                    playlist = loaded;
                    loadedAt = savedAt;
                    state = State.FINISHED;
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist build(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the app file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
                try {
                    writer.write(HEADER + "\t" + System.currentTimeMillis() + "\n");
                    writer.write(line(playlist.id, playlist.name, playlist.path, playlist.description, playlist.image,
                            playlist.tag, playlist.category, playlist.author, playlist.options));
                    for (AudioItem item : playlist.entries) {
                        writer.write(line(item.title, item.path, item.description, item.trackType));
                    }
                } finally {
                    writer.close();
                }
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String line(String... values) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    line.append('\t');
                }
                if (values[i] == null) {
                    line.append(NULL_VALUE);
                    continue;
                }
                for (char c : values[i].toCharArray()) {
                    switch (c) {
                        case '\\': line.append("\\\\"); break;
                        case '\t': line.append("\\t"); break;
                        case '\n': line.append("\\n"); break;
                        case '\r': line.append("\\r"); break;
                        default: line.append(c);
                    }
                }
            }
            return line.append('\n').toString();
        }

        /**
         * Splits a line into exactly count values; a missing line or another count is an
         * IOException.
         */
        private static String[] fields(String line, int count) throws IOException {
            if (line == null) {
                throw new IOException("playlist file ends early");
            }
            String[] values = line.split("\t", -1);
            if (values.length != count) {
                throw new IOException("playlist line has " + values.length + " fields, not " + count);
            }
            for (int i = 0; i < count; i++) {
                values[i] = unescape(values[i]);
            }
            return values;
        }

        private static String unescape(String value) throws IOException {
            if (NULL_VALUE.equals(value)) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\') {
                    char next = ++i < value.length() ? value.charAt(i) : ' ';
                    switch (next) {
                        case '\\': c = '\\'; break;
                        case 't': c = '\t'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        default: throw new IOException("bad escape in playlist value: " + value);
                    }
                }
                text.append(c);
            }
            return text.toString();
        }
    }

    /**
     * Builds a playlist from parallel arrays: one entry per file, in order, with the title,
     * description and track type at the same index, and the metadata set on the expander.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String description;
        public String image;
        public String tag;
        public String category;
        public String author;
        public String options;
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled before or while building it.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.image = image;
            playlist.tag = tag;
            playlist.category = category;
            playlist.author = author;
            playlist.options = options;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.entries.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.FINISHED;
            return playlist;
        }

        /**
         * Stops a build; callable from another thread.
         */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistLoader.State.FINISHED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }
    }
}
