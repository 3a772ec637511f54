/*
 * Checks the stored preferences through IPreferences instances taken from the RoboGuice injector
 * of the Robolectric application. Fetching a fresh instance for each call stands in for a restart,
 * so the values must come from storage rather than from one live object. The tests cover login
 * data and its removal, the stored map list, the mapping from quality names to sample sizes, and
 * map, language and selection settings with their defaults. Each test expects to start from empty
 * storage, since Robolectric gives every test a new application.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrezo.app.models.MapReference;
import com.ralrezo.app.models.interfaces.IPreferences;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** A new instance reads what an earlier one stored, as after a restart. */
    private static IPreferences preferences() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IPreferences.class);
    }

    /**
     * Ids run 1, 2, … and paid_to is 1767225600 plus the index. Every entry is therefore distinct,
     * and the second one holds 1767225601, which the login test reads back after a restart.
     */
    private static LinkedList<MapReference> maps(String... names) {
        LinkedList<MapReference> maps = new LinkedList<>();
        for (String name : names) {
            MapReference map = new MapReference();
            map.id = maps.size() + 1;
            map.name = name;
            map.paid_to = 1767225600L + maps.size();
            maps.add(map);
        }
        return maps;
    }

    @Test
    public void loginIsKeptAcrossRestartsAndLogoutRemovesOnlyIt() {
        // Before any login the key is expected to be an empty string but the username null, so
        // these two getters default differently.
        assertEquals("", preferences().getKey());
        assertNull(preferences().getUsername());
        preferences().login("skipper@example.org", "tok-skipper", maps("Adriatic", "Ionian"), true, true, "2030-05-06");
        // Metric mode is stored apart from the login so that the end of the test can check that
        // removeLoginData leaves it in place.
        preferences().storeMetricMode(true);
        IPreferences restarted = preferences();
        assertEquals("tok-skipper", restarted.getKey());
        assertEquals("skipper@example.org", restarted.getUsername());
        assertTrue(restarted.trialAvailable());
        assertTrue(restarted.getPremium());
        assertEquals("2030-05-06", restarted.getTrialEnds());
        assertEquals(1767225601L, restarted.getAreaPaymentStatus().get(1).paid_to);
        assertEquals("Ionian", restarted.getLoginData().maps.get(1).name);

        restarted.removeLoginData();
        assertNull(preferences().getUsername());
        // After removal the map list is expected to read as empty rather than null.
        assertEquals(0, preferences().getAreaPaymentStatus().size());
        assertTrue(preferences().getMetricMode());
    }

    @Test
    public void aShorterMapListHidesTheEntriesOfALongerOne() {
        // Three entries are stored and then one. Reading back must give only the newer single
        // entry, so the older second and third entries must not show through.
        preferences().storeAreaPaymentStatus(maps("Adriatic", "Ionian", "Tyrrhenian"));
        preferences().storeAreaPaymentStatus(maps("Aegean"));
        LinkedList<MapReference> stored = preferences().getAreaPaymentStatus();
        assertEquals(1, stored.size());
        assertEquals("Aegean", stored.get(0).name);
    }

    @Test
    public void qualityNamesMapToSampleSizes() {
        // With nothing stored, the quality is expected to be "High" with sample size 1. Storing
        // index 0 is expected to give size 4, index 1 "Medium" and size 2, and an out-of-range -5
        // to fall back to "High".
        assertEquals("High", preferences().getQualitySetting());
        assertEquals(1, preferences().getQualityInt());
        preferences().storeQualityInt(0);
        assertEquals(4, preferences().getQualityInt());
        preferences().storeQualityInt(1);
        assertEquals("Medium", preferences().getQualitySetting());
        assertEquals(2, preferences().getQualityInt());
        preferences().storeQualityInt(-5);
        assertEquals("High", preferences().getQualitySetting());
    }

    @Test
    public void settingsForMapsAndDownloadsKeepTheirDefaultsUntilStored() {
        IPreferences preferences = preferences();
        // Expected defaults before anything is stored: real map id -1, directory-to-map id null,
        // units "metric", download info "" and previews off.
        assertEquals(-1, preferences.getRealMapID("57"));
        assertNull(preferences.getMapsIdForDir("Adriatic_1"));
        assertEquals("metric", preferences.getDefaultUnits());
        assertEquals("", preferences.getDonwloadInfo());
        assertFalse(preferences.getPreviewStatus());
        preferences.storeRealMapID("57", 1);
        preferences.storeMapIdForMapDir("Adriatic_1", "57");
        preferences.storeMapNameForId("57", "Adriatic");
        preferences.saveAppLanguage("hr");
        preferences.storeAreaSelected("area");
        preferences.storeMapSelected("map");
        preferences.storeMapVersion("3");
        IPreferences restarted = preferences();
        assertEquals(1, restarted.getRealMapID("57"));
        assertEquals("57", restarted.getMapsIdForDir("Adriatic_1"));
        assertEquals("hr", restarted.getAppLanguage());
        assertEquals("area", restarted.getAreaSelected());
        assertEquals("map", restarted.getMapSelected());
        assertEquals("3", restarted.getMapsVersion());
        // Only the name stored for id 57 is checked here; a new instance must no longer find it.
        restarted.removeMapNameForId("57");
        assertNull(preferences().getMapNameForId("57"));
    }
}
