/*
 * Checks that DeviceUtil.getUuid keeps one 32-hex-digit id across three stores: a file under the
 * storage dir, the "jb_sp" shared preferences, and a file under the base dir. When one store is
 * lost, the id is recovered from another, and the storage-dir file is written back. The base-dir
 * file wins whenever it exists, and a new id appears only when all three stores are empty.
 */
package com.fenberix.extension.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    @Test
    public void uuidIsStableAndFoundAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceUtil.getUuid(context);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, DeviceUtil.getUuid(context));

        // file gone: found in prefs and written back
        File stored = new File(DeviceUtil.getStorageDir(context) + "/uuinfo/phone_uuid.tmp");
        assertTrue(stored.delete());
        assertEquals(id, DeviceUtil.getUuid(context));
        assertTrue(stored.exists());

        // prefs gone: found in the file
        context.getSharedPreferences("jb_sp", 0).edit().clear().commit();
        assertEquals(id, DeviceUtil.getUuid(context));

        // the base-dir file comes first
        File base = new File(DeviceUtil.getBaseDir(context) + "/uuinfo/phone_uuid.tmp");
        base.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(base)) {
            w.write("fromBaseDir");
        }
        // The base-dir content is returned as read, even though it is not 32 hex digits.
        assertEquals("fromBaseDir", DeviceUtil.getUuid(context));

        // nothing left: a new id
        base.delete();
        stored.delete();
        context.getSharedPreferences("jb_sp", 0).edit().clear().commit();
        // With every store cleared, the id is regenerated rather than reused.
        assertNotEquals(id, DeviceUtil.getUuid(context));
    }
}
