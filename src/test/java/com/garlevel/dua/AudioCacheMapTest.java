package com.garlevel.dua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final List<String> deleted = new ArrayList<>();
    final AudioCacheMap map = new AudioCacheMap((url, path, success) -> deleted.add(url + " " + path + " " + success));

    @Before
    public void useTheAppsCache() {
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        new File(map.getCacheDir()).mkdirs();
    }

    /** A persisted item of the map whose file exists. */
    static String persisted(AudioCacheMap map, String url, String name) throws IOException {
        File file = new File(map.getCacheDir(), name);
        file.createNewFile();
        map.setPath(url, file.getPath());
        map.setPersisted(url, true);
        return file.getPath();
    }

    @Test
    public void createsPathsNamedAfterTheUrlThatAreNoExistingFile() throws IOException {
        String path = map.createPath("http://127.0.0.1/music/a.mp3?x=1");
        assertEquals(new File(map.getCacheDir(), "a.mp3").getPath(), path);
        new File(path).createNewFile();
        String next = map.createPath("http://127.0.0.1/music/a.mp3?x=1");
        assertNotEquals(path, next);
        assertFalse(new File(next).exists());
    }

    @Test
    public void settingAnotherPathDeletesThePersistedFile() throws IOException {
        String old = persisted(map, "u", "old.mp3");
        map.setPath("u", "new.mp3");
        assertFalse(new File(old).exists());
        assertFalse(map.isInCache("u"));
        map.setPath("u", "newer.mp3");
        assertEquals("[u " + old + " true]", deleted.toString());
    }

    @Test
    public void mergeTakesTheOtherUrlsAndDeletesTheOtherFileForAUrlBothHold() throws IOException {
        String own = persisted(map, "both", "own.mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        String theirs = persisted(other, "both", "theirs.mp3");
        other.setStatus("only", CacheItem.CacheItemStatus.DOWNLOADED);
        map.merge(other);
        assertTrue(map.isLoaded("only"));
        assertEquals(own, map.getLocalPath("both"));
        assertTrue(new File(own).exists());
        assertFalse(new File(theirs).exists());
        assertEquals("[both " + theirs + " true]", deleted.toString());
    }
}
