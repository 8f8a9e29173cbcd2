/*
 * Runs the audio player screens under Robolectric against a local HTTP server that answers each
 * path with a short audio/mpeg body, except /missing with a 404 and /page as text/html. setUp
 * saves a four-entry playlist pointing at that server under the activity's playlist file name.
 * Tests open a screen, wait for its playlist broadcast, pick an entry, give Robolectric's metadata
 * retriever tags or an exception for the file the cache service reports, then check dialogs, text
 * views, buttons and toasts. The same helpers run against AudioplayerActivity and
 * Audioplayer_1615136548_86183ab522.
 */
package com.elvolio;

import static com.elvolio.AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.elvolio.AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Each name is both an entry title and a server path; choose, tagged, unreadable and failed
     * refer to them by index, so the order matters.
     */
    private static final String[] TRACKS = {"tagged", "plain", "missing", "page"};
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = "ID3 sound".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
                // /missing still gets the same body; only the status code differs.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        host = new ServiceHost().listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_SAVED,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR);
        Playlist playlist = new Playlist("test", "Test");
        for (String track : TRACKS) {
            // The description is the title plus " notes", which the second screen shows in place
            // of the File line.
            playlist.entries.add(new AudioItem(track, url(track), track + " notes", "audio/mpeg"));
        }
        new Playlist.PlaylistLoader(playlist).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String track) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + track;
    }

    /**
     * setup runs the activity through its start-up; the named broadcast shows the playlist is
     * ready, and settle lets the host finish pending work before the test touches the screen.
     */
    private <T extends AudioplayerActivity> T open(Class<T> cls, String broadcast) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        host.await(broadcast);
        host.settle();
        return activity;
    }

    private String[] titles(AudioplayerActivity activity) {
        ListView list = activity.findViewById(R.id.playlist);
        // The list's items are read as strings, one per playlist entry.
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) list.getItemAtPosition(i);
        }
        return titles;
    }

    // Chooses a track: dialog 3 while it is fetched, gone after; tags (or none readable) for its file.
    private void choose(AudioplayerActivity activity, int track, boolean tags, String broadcast) {
        ((ListView) activity.findViewById(R.id.playlist)).performItemClick(null, track, track);
        // The progress dialog is already up right after the click, before the fetch completes.
        assertTrue(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_PROGRESS) instanceof ProgressDialog);
        // The retriever's data is keyed by the path the cache service gives for the track URL, so
        // it is registered before the download's broadcast is awaited.
        DataSource file = DataSource.toDataSource(host.service(AudioCacheService.class).getItemPath(url(TRACKS[track])));
        if (tags) {
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        } else {
            // An exception in place of tags makes the file unreadable to the retriever.
            ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("no info"));
        }
        host.await(broadcast);
        host.settle();
        // The progress dialog must be gone once the download has ended, in success or in error.
        assertNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_PROGRESS));
    }

    // Dialog 2 and the screen show the title and the details; dismissed, the Track info button reopens it.
    private void assertShown(AudioplayerActivity activity, String title, String details) {
        AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO);
        assertTrue(info.isShowing());
        assertEquals(title, shadowOf(info).getTitle().toString());
        assertEquals(details, shadowOf(info).getMessage().toString());
        assertEquals(title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(details, ((TextView) activity.findViewById(R.id.track_details)).getText().toString());
        info.dismiss();
        // After dismissal the options area is visible, and the Track info button shows the same
        // dialog again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_options).getVisibility());
        activity.findViewById(R.id.track_info_button).performClick();
        assertTrue(info.isShowing());
    }

    private void tagged(AudioplayerActivity activity, String details) {
        choose(activity, 0, true, AudioCacheService.BROADCAST_DOWNLOADED);
        assertShown(activity, "tagged", details);
        // Unlike an unreadable file, a tagged one leaves the play button enabled.
        assertTrue(activity.findViewById(R.id.play_button).isEnabled());
    }

    private AudioplayerActivity unreadable(AudioplayerActivity activity, String details) {
        choose(activity, 1, false, AudioCacheService.BROADCAST_DOWNLOADED);
        assertShown(activity, "plain", details);
        assertFalse(activity.findViewById(R.id.play_button).isEnabled()); // refreshed before the flag is set
        return activity;
    }

    /**
     * Opens the screen and picks a track that fails; the expected toast text comes from the app's
     * resources.
     */
    private AudioplayerActivity failed(Class<? extends AudioplayerActivity> cls, int track) {
        AudioplayerActivity activity = open(cls, BROADCAST_PLAYLIST_LOADED);
        choose(activity, track, true, AudioCacheService.BROADCAST_ERROR);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        return activity;
    }

    // The sample tracks are expanded and saved, then listed from the saved file.
    @Test
    public void opensSamplesThenSavedPlaylist() {
        // Without the saved file the screen falls back to the sample titles in resources and saves
        // them; clearing the current playlist then forces the second open to read the file,
        // leaving the load status FRESH.
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
        String[] samples = app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(samples, titles(open(AudioplayerActivity.class, BROADCAST_PLAYLIST_SAVED)));
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        assertArrayEquals(samples, titles(open(AudioplayerActivity.class, BROADCAST_PLAYLIST_LOADED)));
        assertEquals(LoadStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
    }

    // A tagged track, chosen after another: dialog 3, then dialog 2 and the screen with its tags and path.
    @Test
    public void showsTagsOfChosenTrack() {
        AudioplayerActivity activity = open(AudioplayerActivity.class, BROADCAST_PLAYLIST_LOADED);
        // The plain track first, then the tagged one: its details show artist and album but no
        // genre, followed by the file URL.
        tagged(unreadable(activity, "File: " + url("plain")), "Artist: Ann\nAlbum: Tides\nFile: " + url("tagged"));
    }

    // A file with no readable info: title and path only.
    @Test
    public void showsTitleAndPathOfUnreadableFile() {
        unreadable(open(AudioplayerActivity.class, BROADCAST_PLAYLIST_LOADED), "File: " + url("plain"));
    }

    // A failed download (404): the toast, and the URL recorded.
    @Test
    public void reportsFailedDownload() {
        // mFailedRequestId keeps the URL of the 404 track.
        assertEquals(url("missing"), failed(AudioplayerActivity.class, 2).mFailedRequestId);
    }

    // The same on the generated screen, through its own callbacks (its failure: an HTML page).
    @Test
    public void generatedScreenShowsItsInfoFields() {
        Class<Audioplayer_1615136548_86183ab522> cls = Audioplayer_1615136548_86183ab522.class;
        // This screen lists the genre too, and ends with the entry's description instead of a File
        // line.
        tagged(unreadable(open(cls, BROADCAST_PLAYLIST_LOADED), "plain notes"), "Artist: Ann\nAlbum: Tides\nGenre: Folk\ntagged notes");
        // Its failing track is the text/html page, and downloadUrl keeps that URL.
        assertEquals(url("page"), ((Audioplayer_1615136548_86183ab522) failed(cls, 3)).downloadUrl);
    }
}
