/*
 * Runs the same tests against three playlist manager classes whose static methods share behaviour
 * but not names. Each parameter row gives the class, its action prefix, the names of its status,
 * loading, saving and load-intent methods, and the Playlist fields its expand step copies. call
 * finds a method by name and invokes it statically, requests are start intents with the action
 * prefix + "action." + name, and replies are awaited as prefix + "broadcast." + name. setUp clears
 * the manager's current playlist and AudioService.playlist so that one test's results cannot
 * satisfy another's checks.
 */
package com.elvolio;

import static com.elvolio.AudioplayerPlaylistManager.EXTRA_FILENAME;
import static com.elvolio.AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID;
import static com.elvolio.AudioplayerPlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Fields read by text, in this order; each value is written with a trailing '|'.
     */
    private static final String[] META = {"id", "name", "path", "description", "image", "tag", "category", "author", "options"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{index}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPackagePrefix(), "readStatus",
                "isLoadingOrExpanding", "isSavingOrExpanding", "createLoadIntent", "name description image tag"},
            {Audioplayer_1615136269_143ce51d96_PlaylistManager.class, Audioplayer_1615136269_143ce51d96_PlaylistManager.getActionPrefix(),
                "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "createLoadIntent", "name description category author image"},
            {Audioplayer_1615136810_651e48a9ec_PlaylistManager.class, Audioplayer_1615136810_651e48a9ec_PlaylistManager.getActionPrefix(),
                "readStatus", "isLoading", "isSaving", "loadIntent", "name description category image options"}});
    }

    private final Class<?> manager;
    private final String prefix;
    private final String statusCall;
    private final String loadingCall;
    private final String savingCall;
    private final String loadIntentCall;
    /**
     * Space-separated Playlist field names that the expected playlist in
     * expandBuildsAnEntryPerFileInOrderAndSavesIt takes from the source.
     */
    private final String copied;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    public PlaylistManagersTest(Class<?> manager, String prefix, String statusCall, String loadingCall, String savingCall,
            String loadIntentCall, String copied) {
        this.manager = manager;
        this.prefix = prefix;
        this.statusCall = statusCall;
        this.loadingCall = loadingCall;
        this.savingCall = savingCall;
        this.loadIntentCall = loadIntentCall;
        this.copied = copied;
    }

    @Before
    public void setUp() throws Exception {
        // The cast makes null one argument rather than the varargs array itself.
        call("setCurrentPlaylist", (Object) null);
        AudioService.playlist = null;
        host = new ServiceHost();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // All five broadcasts are registered for each manager, under its own prefix.
            host.listen(prefix + "broadcast." + b);
        }
    }

    @Test
    public void loadTakesAFreshFileAndReportsStaleMissingOrUnnamedOnes() throws Exception {
        Playlist saved = playlist();
        new Playlist.PlaylistLoader(saved).save(app, "list");
        // The load answers with the playlist's id, and the loaded playlist becomes both the
        // current one and AudioService.playlist.
        assertEquals("pl", start(load("list"), "PLAYLIST_LOADED").getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, status());
        assertEquals(text(saved), text(current()));
        assertSame(current(), AudioService.playlist);

        // The saved file is read with a single read call into a 4096-byte buffer.
        byte[] file = new byte[4096];
        FileInputStream in = app.openFileInput("list");
        String form = new String(file, 0, in.read(file), "UTF-8");
        in.close();
        FileOutputStream out = app.openFileOutput("list", Context.MODE_PRIVATE);
        // Replaces the first tab followed by digits with a tab and 1; with a maximum age of 60000
        // ms the next load then reports STALE instead of loading.
        out.write(form.replaceFirst("\t\\d+", "\t1").getBytes("UTF-8"));
        out.close();
        Intent stale = load("list").putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L);
        assertEquals("STALE", start(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        // A name with no file gives NOT_FOUND on the not-loaded broadcast, while "" gives an ERROR
        // broadcast and leaves ERROR_LOADING as the stored status.
        assertEquals("NOT_FOUND", start(load("none"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", start(load(""), "ERROR").getStringExtra(EXTRA_STATUS));
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsAnEntryPerFileInOrderAndSavesIt() throws Exception {
        // With no current playlist, expanding ends in ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", start(expand(), "ERROR").getStringExtra(EXTRA_STATUS));
        Playlist source = playlist();
        // With the entries cleared, the expanded list can only hold entries built from the four
        // resource arrays.
        source.entries.clear();
        call("setCurrentPlaylist", source);
        // EXTRA_SAVE_AFTER_EXPANDING with file x makes a save follow the expansion, so both
        // broadcasts arrive and the status ends as SAVED.
        start(expand().putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "x"),
            "PLAYLIST_EXPANDED");
        host.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, status());
        assertSame(current(), AudioService.playlist);

        // Only the id and the fields in copied are set; every other field must stay null in the
        // expansion for the strings to match.
        Playlist expected = new Playlist("pl", null);
        for (String field : copied.split(" ")) {
            Playlist.class.getField(field).set(expected, Playlist.class.getField(field).get(source));
        }
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        // The four arrays are parallel: entry i takes element i of each.
        for (int i = 0; i < files.length; i++) {
            expected.entries.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
        }
        assertEquals(text(expected), text(current()));
        // Loading x back must give the same playlist, so the save wrote the expansion.
        start(load("x"), "PLAYLIST_LOADED");
        assertEquals(text(expected), text(current()));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Intent save = action("SAVE").putExtra(EXTRA_FILENAME, "s");
        // With no current playlist the save fails; the same intent is sent again once one is set,
        // and its reply then names s.
        assertEquals("ERROR_SAVING", start(save, "ERROR").getStringExtra(EXTRA_STATUS));
        Playlist playlist = playlist();
        call("setCurrentPlaylist", playlist);
        assertEquals("s", start(save, "PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "s");
        // A fresh PlaylistLoader reads the file back for comparison.
        assertEquals(text(playlist), text(loader.build(app)));
    }

    /**
     * One CANCEL request sent first makes the following load and expansion end in
     * CANCELLED_LOADING and CANCELLED_EXPANDING.
     */
    @Test
    public void cancelEndsTheLoadsAndExpansionsAfterIt() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "list");
        call("setCurrentPlaylist", playlist());
        app.startService(action("CANCEL"));
        assertEquals("CANCELLED_LOADING", start(load("list"), "ERROR").getStringExtra(EXTRA_STATUS));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_EXPANDING", start(expand(), "ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void statusCallsReadTheStoredStatus() throws Exception {
        // Nothing is stored yet, so the status reads UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, status());
        for (LoadStatus s : LoadStatus.values()) {
            // Each status is written by name under the key STATUS in the preferences named by the
            // prefix without its last character, and the status call must then return it.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            // The loading call is true for LOADING and EXPANDING in every row; the saving call
            // counts EXPANDING only when its name ends in OrExpanding.
            assertEquals(s == LoadStatus.LOADING || s == LoadStatus.EXPANDING, call(loadingCall, app));
            assertEquals(s == LoadStatus.EXPANDING, call("isExpanding", app));
            assertEquals(s == LoadStatus.SAVING || (s == LoadStatus.EXPANDING && savingCall.endsWith("OrExpanding")),
                call(savingCall, app));
        }
    }

    /**
     * All of a playlist's fields and entries as one string, for comparing.
     */
    static String text(Playlist playlist) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String field : META) {
            // append(Object) writes a null field as "null", so unset fields still compare.
            text.append(Playlist.class.getField(field).get(playlist)).append('|');
        }
        for (AudioItem item : playlist.entries) {
            text.append('\n').append(item.title).append('|').append(item.path).append('|').append(item.description)
                .append('|').append(item.trackType);
        }
        return text.toString();
    }

    /**
     * A playlist with every field set and two entries.
     */
    static Playlist playlist() {
        Playlist playlist = new Playlist("pl", "Name");
        playlist.path = "p";
        playlist.description = "d";
        playlist.image = "i";
        playlist.tag = "t";
        playlist.category = "c";
        playlist.author = "a";
        playlist.options = "o";
        playlist.entries.add(new AudioItem("One", "http://localhost/1.mp3", "first", "audio/mpeg"));
        playlist.entries.add(new AudioItem("Two", "http://localhost/2.mp3", "second", "audio/ogg"));
        return playlist;
    }

    /**
     * Takes the first method with the name in the order getDeclaredMethods returns, whatever its
     * parameters, and invokes it with no receiver, so it must be static; an unknown name ends in
     * NoSuchMethodException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private LoadStatus status() throws Exception {
        return (LoadStatus) call(statusCall, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private Intent action(String name) {
        // The explicit class routes the intent to this row's manager.
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    /**
     * The load intent comes from the manager's own method, called with the context and the file
     * name.
     */
    private Intent load(String filename) throws Exception {
        return (Intent) call(loadIntentCall, app, filename);
    }

    private Intent expand() {
        return action("EXPAND").putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Starts the request and returns the first broadcast of the given name under this row's
     * prefix.
     */
    private Intent start(Intent intent, String broadcast) {
        app.startService(intent);
        return host.await(prefix + "broadcast." + broadcast);
    }
}
