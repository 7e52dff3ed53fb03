/*
 * Checks that AppUpdate.parse turns one complete release body into an update, returns null when no
 * update is available, and throws IOException when any single field is wrong. release() builds the
 * valid baseline, which AppUpdaterTest also uses, and each refusal changes exactly one field of it
 * with put. refused() fails the test whenever parse accepts a body.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Every field is present and in range here, and the hash is 64 lowercase hex characters, so a
     * refusal below can only come from the one field a case overwrites.
     */
    static JSONObject release() throws Exception {
        return DataModelTest.json("{'available': true, 'package_name': 'com.id5.bargain',"
                + " 'version_name': '1.4.12', 'version_code': 42, 'min_sdk': 26, 'size_bytes': 5000000,"
                + " 'sha256': '" + "ab".repeat(32) + "', 'release_notes': 'notes'}");
    }

    /**
     * Only IOException counts as a refusal; any other exception propagates and fails the calling
     * test.
     */
    static void refused(JSONObject body) throws Exception {
        try {
            AppUpdate.parse(body);
            fail("accepted " + body);
        } catch (IOException refused) {
            // Expected.
        }
    }

    @Test
    public void parseAcceptsOnlyACompleteWellFormedRelease() throws Exception {
        AppUpdate update = AppUpdate.parse(release());
        assertEquals(42, update.versionCode);
        assertTrue(update.newerThan(41));
        assertFalse(update.newerThan(42));
        // The download path puts the version name into the query, not the version code.
        assertEquals("/v1/app-download?version=1.4.12", update.downloadPath());
        assertNull(AppUpdate.parse(new JSONObject().put("available", false)));

        // "available" must be a JSON boolean, and version_code must be a JSON integer, so both
        // 42.0 and the string "42" are refused.
        refused(new JSONObject().put("available", "true"));
        refused(release().put("version_code", 42.0));
        refused(release().put("version_code", "42"));
        // The remaining refusals are a two-part version name, uppercase hex, another package, a
        // min_sdk one below 26, a size one byte over 20 MiB and empty notes.
        refused(release().put("version_name", "1.4"));
        refused(release().put("sha256", "AB".repeat(32)));
        refused(release().put("package_name", "com.other"));
        refused(release().put("min_sdk", 25));
        refused(release().put("size_bytes", 20 * 1024 * 1024 + 1));
        refused(release().put("release_notes", ""));
    }
}
