/*
 * Tests that a playlist written by PlaylistLoader.save reads back through a fresh loader with the
 * same content and a save-time stamp, that hand-written files with a bad header or row fail the
 * load, and that cancellation stops both a load and an expansion. Each test goes through the app's
 * private file "f", filled either by save or by the write helper, so later writes replace earlier
 * ones.
 */
package com.elvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Second line of a hand-written file. The tests put it after the "PLAYLIST" and time header
     * and before any rows.
     */
    private static final String META = "i\tn\tp\td\tim\tt\tc\ta\to\n";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedFileReadsBackWithItsTimeAndAnyValues() throws Exception {
        // These values hold tabs, newlines, a carriage return and backslashes, the characters the
        // file uses as separators, so the round trip checks that save and load carry them through
        // unchanged.
        Playlist playlist = new Playlist("id\t1", "a\\b\nc\\0");
        playlist.description = "";
        playlist.entries.add(new AudioItem("t\r", "\\0", null, "audio/mpeg"));
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "f");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "f");
        assertTrue(loader.isFinished());
        // loadedAt must fall between the moment before save and now, so it comes from the clock,
        // not from a fixed value.
        assertTrue(loader.loadedAt >= before && loader.loadedAt <= System.currentTimeMillis());
        assertEquals(PlaylistManagersTest.text(playlist), PlaylistManagersTest.text(loader.build(app)));
    }

    @Test
    public void missingAndBrokenFilesFailTheLoad() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Minimal valid file: a header with time 7, the META line, and one four-field row.
        // loadedAt takes the 7 from the header.
        write("PLAYLIST\t7\n" + META + "t\tp\td\tk\n");
        loader.load(app, "f");
        assertEquals(7, loader.loadedAt);
        assertEquals("t", loader.build(app).entries.get(0).title);
        try {
            // A missing file surfaces as FileNotFoundException, which the broken cases below must
            // not throw.
            new Playlist.PlaylistLoader().load(app, "none");
            fail();
        } catch (FileNotFoundException e) {
            // expected
        }
        // Broken inputs: an empty file, a wrong first word, a non-numeric time, a header alone, a
        // wrong second line, a two-field row, and a row holding "\q".
        for (String broken : new String[] {"", "LIST\t7\n" + META, "PLAYLIST\tx\n" + META, "PLAYLIST\t7\n",
                "PLAYLIST\t7\na\tb\n", "PLAYLIST\t7\n" + META + "t\tp\n", "PLAYLIST\t7\n" + META + "t\\q\tp\td\tk\n"}) {
            write(broken);
            loader = new Playlist.PlaylistLoader();
            try {
                loader.load(app, "f");
                fail(broken);
            } catch (IOException e) {
                // Each broken file must leave the loader failed, with an IOException that callers
                // can tell apart from a missing file.
                assertTrue(broken, loader.isFailed() && !(e instanceof FileNotFoundException));
            }
        }
    }

    @Test
    public void cancelStopsARunningLoadAndAnExpansion() throws Exception {
        new Playlist.PlaylistLoader(PlaylistManagersTest.playlist()).save(app, "f");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The wrapper switches the loader to CANCELLED as load opens the file, as a cancel
        // arriving mid-load would. Load then stops, and build gives null.
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                return super.openFileInput(name);
            }
        }, "f");
        assertTrue(loader.isCancelled());
        assertNull(loader.build(app));

        String[] values = {"a", "b"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "n").setEntries(values, values, values, values);
        // Cancelling before build makes build return null.
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    private void write(String text) throws IOException {
        FileOutputStream out = app.openFileOutput("f", Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
