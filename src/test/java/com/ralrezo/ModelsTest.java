/*
 * Checks how the UserInfo, DownloadInfo and Login models parse JSON. Keys that are present must be
 * read. Missing keys must leave defaults: -1 for numbers, empty strings, false, null for a nested
 * object, and a non-null maps list. Malformed text or a value of the wrong type must surface as a
 * ModelParseException that keeps the underlying cause. Each test parses its own literal strings,
 * so the tests share no state.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrezo.app.models.DownloadInfo;
import com.ralrezo.app.models.Login;
import com.ralrezo.app.models.UserInfo;
import com.ralrezo.app.models.exceptions.ModelParseException;

import org.junit.Test;

public class ModelsTest {

    @Test
    public void userInfoReadsTheBackendsUserAndFindsMapsById() throws ModelParseException {
        UserInfo user = UserInfo.parseJson("{\"auth_token\":\"t\",\"email\":\"a@b\",\"trial_available\":true,"
                + "\"premium_activated\":true,\"trial_end\":\"2030-01-02\","
                + "\"maps\":[{\"id\":7,\"name\":\"Adriatic\",\"paid_to\":1767225600,\"min_price\":\"4.99\",\"url\":\"u\"},{\"id\":8,\"name\":\"Ionian\"}]}");
        assertEquals("t", user.auth_token);
        assertTrue(user.premium_activated);
        assertEquals("2030-01-02", user.trial_end);
        // paid_to is unix seconds and must come back unchanged as a long. Map 8 has no such key
        // and is expected to read as -1, and its missing min_price as an empty string rather than
        // null.
        assertEquals(1767225600L, user.getMapWithId(7).paid_to);
        assertEquals(-1, user.getMapWithId(8).paid_to);
        assertEquals("", user.getMapWithId(8).min_price);
        // An id that is not in the list is expected to give null rather than throw.
        assertNull(user.getMapWithId(9));

        // With only a token present, the boolean flags are expected to default to false and
        // trial_end to an empty string.
        UserInfo bare = UserInfo.parseJson("{\"auth_token\":\"t\"}");
        assertFalse(bare.premium_activated);
        assertEquals("", bare.trial_end);
    }

    @Test
    public void downloadInfoAndLoginKeepTheirDefaultsForMissingKeys() throws ModelParseException {
        DownloadInfo info = DownloadInfo.parseJson("{\"error\":\"This map is not paid for: check your payments.\"}");
        assertEquals(-1, info.id);
        assertEquals("", info.datalink);
        // A missing nested preview stays null. A preview with only some keys (next line) is still
        // built, and its missing wave is expected to read as an empty string.
        assertNull(info.preview);
        DownloadInfo link = DownloadInfo.parseJson("{\"datalink\":\"http://h/d\",\"filesize\":3,\"id\":1,\"preview\":{\"wind\":\"w\"}}");
        assertEquals(3, link.filesize);
        assertEquals("", link.preview.wave);
        Login login = Login.parseJson("{\"email\":\"a@b\"}");
        assertNotNull(login.maps);
        assertEquals("", login.auth_token);
    }

    @Test
    public void badJsonIsAModelParseException() {
        // Each input fails in a different way: a list key holding a number, a numeric key holding
        // a string, and text that is not JSON at all. Each must still be wrapped with its cause
        // kept.
        assertNotNull(assertThrows(ModelParseException.class, () -> UserInfo.parseJson("{\"maps\":7}")).getCause());
        assertNotNull(assertThrows(ModelParseException.class, () -> DownloadInfo.parseJson("{\"id\":\"x\"}")).getCause());
        assertNotNull(assertThrows(ModelParseException.class, () -> Login.parseJson("not json")).getCause());
    }
}
