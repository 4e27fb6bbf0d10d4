/*
 * Checks UserSvc as a store over DbManage's SQLite database. Saving the same name twice adds a
 * second row, and deleteByName removes every row with that name. deleteDB empties the table and
 * leaves the service usable. DbManage.init must run before any UserSvc call.
 */
package com.example.palmaardemo.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserSvcTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void usersAreKeptDeletedByNameAndClearedInTheDatabase() {
        DbManage.INSTANCE.init(app);
        UserSvc.INSTANCE.save("alice", new byte[] {1, 2, 3});
        UserSvc.INSTANCE.save("bob", new byte[] {4});
        // A second alice row, not an overwrite: the raw query below counts three rows.
        UserSvc.INSTANCE.save("alice", new byte[] {5});

        // Saved to the database file: another connection reads them back.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DbManage.DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT name, feature FROM user ORDER BY id", null)) {
            // Reading through a separate read-only connection shows the rows are written to the
            // file, not just held in memory.
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            // With ORDER BY id, the first row is the first save, and its blob comes back byte for
            // byte.
            assertEquals("alice", cursor.getString(0));
            assertArrayEquals(new byte[] {1, 2, 3}, cursor.getBlob(1));
        }

        // Both alice rows go, leaving only bob in getAll and existsByName.
        UserSvc.INSTANCE.deleteByName("alice");
        List<User> users = UserSvc.INSTANCE.getAll();
        assertEquals(1, users.size());
        assertEquals("bob", users.get(0).getName());
        assertFalse(UserSvc.INSTANCE.existsByName("alice"));
        assertTrue(UserSvc.INSTANCE.existsByName("bob"));

        UserSvc.INSTANCE.deleteDB();
        assertTrue(UserSvc.INSTANCE.getAll().isEmpty());
        // Saving after deleteDB still works, so the table exists again after the wipe.
        UserSvc.INSTANCE.save("carol", new byte[] {6});
        assertEquals("carol", UserSvc.INSTANCE.getAll().get(0).getName());
    }
}
