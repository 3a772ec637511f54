/*
 * Exercises ForecastManager directly on folders built on the mounted storage, with no activity
 * involved. The manager is created with a null first argument and a callback that counts finished
 * tasks, and setNormal is called before any test uses it. initialize scans the forecast folder;
 * getForecastReferences, getReference and getDates then read what it found, and
 * checkAndDeleteTempFolders prunes folders. The map tests copy PNG files from the project into an
 * hour folder and load them back as bitmaps.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrezo.app.models.ForecastDate;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.utils.files.ForecastManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForecastManagerTest {

    private File root;
    private ForecastManager manager;
    /**
     * Incremented by the manager's callback; the pruning test expects exactly one call.
     */
    private int tasksDone;

    @Before
    public void mount() {
        Host.start();
        root = new File(Host.SDCARD, ".GribGate");
        manager = new ForecastManager(null, () -> tasksDone++);
        manager.setNormal();
    }

    private File folder(String name, long modified, String... children) {
        File dir = new File(root, name);
        // Creating a child also creates dir; the dir.mkdirs below covers folders without children.
        for (String child : children) assertTrue(new File(dir, child).mkdirs());
        dir.mkdirs();
        // Set after the children exist, since adding entries changes the folder's modification
        // time.
        dir.setLastModified(modified);
        return dir;
    }

    @Test
    public void listsOnlyValidForecastsNewestFirstWithTheirDateRange() {
        // Ordering is by modification time, newest first: Ionian 3000000, Adriatic 1000000, Empty
        // 500000, Basemap 400000; buffer, downloading, extracting and Bad_name_3 are newer but
        // left out, giving four references.
        folder("Adriatic_1", 1000000L, "1767247200", "1767225600", "basemap.png", "notes");
        folder("Ionian_2", 3000000L, "1767225600");
        folder("buffer", 4000000L);
        folder("downloading_1", 5000000L);
        folder("extracting_1", 5000000L);
        folder("Bad_name_3", 2000000L);
        folder("Empty_4", 500000L);
        folder("Basemap_5", 400000L, "basemap.png");
        manager.initialize();
        ArrayList<ForecastReference> refs = manager.getForecastReferences();
        assertEquals(4, refs.size());
        assertEquals("Ionian", refs.get(0).name);
        // Only the first reference carries the section header, and it is marked as the user's.
        assertTrue(refs.get(0).showHeader && refs.get(0).user);
        ForecastReference adriatic = refs.get(1);
        assertEquals("Adriatic_1", adriatic.path);
        // Hour folders are named in seconds and the dates are in milliseconds; the start comes
        // from the earliest hour and the expiration from the latest, while basemap.png and notes
        // are not hours.
        assertEquals(1767225600000L, adriatic.startDate.getTime());
        assertEquals(1767247200000L, adriatic.expiration.getTime());
        // A folder without hour folders is still listed, with a null startDate.
        assertNull(refs.get(2).startDate);
        assertEquals("Basemap", refs.get(3).name);
        assertNull(refs.get(3).startDate);
        // An index past the four references gives null instead of throwing.
        assertNull(manager.getReference(4));
    }

    @Test
    public void datesComeSortedByTheirTimestamps() {
        // Hours are created out of order, and .DS_Store is not taken as an hour.
        File dir = folder("Adriatic_1", 1000L, "1767258000", "1767225600", "1767247200", ".DS_Store");
        ArrayList<ForecastDate> dates = manager.getDates(dir);
        assertEquals(3, dates.size());
        assertEquals(1767225600000L, dates.get(0).timestamp);
        assertEquals(1767247200000L, dates.get(1).timestamp);
        assertEquals(1767258000000L, dates.get(2).timestamp);
        // A folder with no hours yields null, not an empty list.
        assertNull(manager.getDates(folder("Empty_2", 1000L)));
    }

    @Test
    public void onlyTheLastDownloadOfAnAreaStaysAndTempFoldersGo() {
        folder("Adriatic_1", 1000000L, "1767225600");
        folder("Adriatic_2", 2000000L, "1767225600");
        folder("Ionian_1", 1500000L, "1767225600");
        folder("extracting_1", 2500000L, "1767225600");
        manager.initialize();
        // This static field names the download that must survive pruning; it is set after
        // initialize and before the prune.
        ForecastManager.mLastDownloadedRefPath = "Adriatic_2";
        manager.checkAndDeleteTempFolders();
        // Adriatic_1 is removed because Adriatic_2 is the later download of the same area;
        // Ionian_1 stays, and the extracting_1 folder goes.
        assertFalse(new File(root, "Adriatic_1").exists());
        assertTrue(new File(root, "Adriatic_2").exists());
        assertTrue(new File(root, "Ionian_1").exists());
        assertFalse(new File(root, "extracting_1").exists());
        assertEquals(1, tasksDone);
    }

    @Test
    public void aMissingMapGivesThePlaceholderAndPngIsTheFallback() throws Exception {
        folder("Adriatic_1", 1000L, "1767225600");
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/data/wave.png"), new File(root, "Adriatic_1/1767225600/wave.png").toPath());
        manager.initialize();
        ForecastReference ref = manager.getReference(0);
        ForecastDate date = manager.getDates(new File(root, ref.path)).get(0);
        // The copied wave.png is 320 pixels wide; wind.png is absent, so the 10-pixel placeholder
        // comes back.
        assertEquals(320, manager.getWave(ref, date, 0).getWidth());
        assertEquals(10, manager.getWind(ref, date, 0).getWidth());
    }

    @Test
    public void loadingMapsLeavesNoFileOpen() throws Exception {
        folder("Adriatic_1", 1000L, "1767225600");
        for (String map : new String[] {"wind.png", "wave.png"}) {
            java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/data", map), new File(root, "Adriatic_1/1767225600/" + map).toPath());
        }
        manager.initialize();
        ForecastReference ref = manager.getReference(0);
        ForecastDate date = manager.getDates(new File(root, ref.path)).get(0);
        // Counts this JVM's open file descriptors through /proc; after 40 loads, fewer than 10
        // more are open, so each load closes what it opened.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(320, manager.getWind(ref, date, 0).getWidth());
            assertEquals(320, manager.getWave(ref, date, 0).getWidth());
        }
        assertTrue(descriptors.list().length < open + 10);
    }
}
