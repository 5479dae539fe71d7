/*
 * Round-trips one FileRecord through the DAO from MyApp's session: insert, reload every field,
 * then delete all and expect an empty table.
 */
package com.evrovex.screensync.demo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evrovex.screensync.demo.app.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileRecordDaoTest {

    @Test
    public void insertLoadAllDeleteAll() {
        FileRecordDao dao = MyApp.getDaoSession().getFileRecordDao();
        FileRecord record = new FileRecord();
        record.setFilePath("/sdcard/a.ppt");
        record.setFileName("a.ppt");
        record.setTime(42L);
        dao.insert(record);
        // Insert fills in the generated id on the same object.
        assertNotNull(record.getId());
        // Clearing the identity scope makes loadAll build new objects from the database instead of
        // returning the cached one.
        dao.detachAll();

        List<FileRecord> list = dao.loadAll();
        assertEquals(1, list.size());
        assertEquals("a.ppt", list.get(0).getFileName());
        assertEquals("/sdcard/a.ppt", list.get(0).getFilePath());
        assertEquals(42L, list.get(0).getTime());

        dao.deleteAll();
        assertTrue(dao.loadAll().isEmpty());
    }
}
