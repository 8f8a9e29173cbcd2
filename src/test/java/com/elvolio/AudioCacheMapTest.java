/*
 * Checks with Robolectric how AudioCacheMap merges another map into itself, builds file and temp
 * paths in its cache directory, and saves and reloads itself as an app file. Each test builds its
 * own maps through setPath, setCached and setStatus. The merge and file tests create real files in
 * the app's files directory, so deletions and saves happen on disk.
 */
package com.elvolio;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Gives the key a path and marks it cached, the state most entries here start in.
     */
    private static void cache(AudioCacheMap map, String key, String path) {
        map.setPath(key, path);
        map.setCached(key, true);
    }

    @Test
    public void mergeTakesNewerEntriesAndDeletesDuplicateFile() throws IOException {
        File older = new File(app.getFilesDir(), "older.mp3");
        File newer = new File(app.getFilesDir(), "newer.mp3");
        // Both files must exist so the test can tell which one the merge deletes.
        assertTrue(older.createNewFile() && newer.createNewFile());
        final List<String> deleted = new ArrayList<String>();
        // Each deletion is recorded as "key path ok", so one string checks the key, the file and
        // the result together.
        AudioCacheMap map = new AudioCacheMap(8, new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String name, boolean ok) {
                deleted.add(key + " " + name + " " + ok);
            }
        });
        AudioCacheMap other = new AudioCacheMap(8, null);
        // "dup" points to a different file in each map, while "same" shares one file, so only
        // dup's older file should be deleted.
        cache(map, "dup", older.getPath());
        cache(other, "dup", newer.getPath());
        cache(map, "same", newer.getPath());
        cache(other, "same", newer.getPath());
        cache(map, "kept", "/kept.mp3");
        // The other map knows "kept" only by an ERROR status, and the map keeps it cached and
        // READY after the merge. "added" exists only in the other map and arrives with its QUEUED
        // status.
        other.setStatus("kept", CacheItem.Status.ERROR);
        other.setStatus("added", CacheItem.Status.QUEUED);
        map.mergeFrom(other);
        assertEquals(Arrays.asList("dup " + older.getPath() + " true"), deleted);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(newer.getPath(), map.getPath("dup"));
        assertTrue(map.isCached("kept"));
        assertEquals(CacheItem.Status.READY, map.getStatus("kept"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("added"));
    }

    @Test
    public void pathsAndTempPathsAreApartInCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // Two URLs ending in the same file name must still get different paths, both ending in
        // that name.
        String a = map.buildPath("http://localhost/a/track.mp3");
        String b = map.buildPath("http://localhost/b/track.mp3");
        assertNotEquals(a, b);
        assertTrue(a.endsWith("track.mp3"));
        assertEquals(map.getDirectory(), new File(a).getParent());
        assertTrue(map.getDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
        map.setPath("k", a);
        String temp = map.getTempPath("k");
        assertNotEquals(a, temp);
        assertEquals(map.getDirectory(), new File(temp).getParent());
        assertEquals("", map.getTempPath("none"));
    }

    @Test
    public void fileFormReadsBackAndRejectsBadLines() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The key holds ? and & and the path holds a space, so the round trip shows that the file
        // form keeps such characters.
        cache(map, "http://localhost/a.mp3?x=1&y", "/p/a b.mp3");
        map.setStatus("http://localhost/a.mp3?x=1&y", CacheItem.Status.DOWNLOADED);
        // An entry with a status but no cached file must come back uncached with that status.
        map.setStatus("http://localhost/c.mp3", CacheItem.Status.ERROR);
        map.save(app, "form.cache");
        AudioCacheMap back = AudioCacheMap.load(app, "form.cache");
        assertTrue(back.isCached("http://localhost/a.mp3?x=1&y"));
        assertEquals("/p/a b.mp3", back.getPath("http://localhost/a.mp3?x=1&y"));
        assertEquals(CacheItem.Status.DOWNLOADED, back.getStatus("http://localhost/a.mp3?x=1&y"));
        assertFalse(back.isCached("http://localhost/c.mp3"));
        assertEquals(CacheItem.Status.ERROR, back.getStatus("http://localhost/c.mp3"));
        OutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE);
        out.write("no fields\n".getBytes("UTF-8"));
        out.close();
        try {
            AudioCacheMap.load(app, "bad.cache");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            // The loader's ERROR
        }
    }
}
