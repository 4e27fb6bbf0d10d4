/*
 * Reads and writes the user table through DbManage.db, which throws IllegalStateException until
 * DbManage.init has run.
 */
package com.example.palmaardemo.db

import android.content.ContentValues

/** The enrolled users in SQLite; every save adds a row. */
object UserSvc {

    fun save(name: String, feature: ByteArray) {
        val values = ContentValues()
        values.put("name", name)
        values.put("feature", feature)
        DbManage.db.insert(DbManage.TABLE_USER, null, values)
    }

    fun getAll(): List<User> {
        val users = ArrayList<User>()
        // Ordered by id, so users come back in the order they were saved.
        DbManage.db.query(DbManage.TABLE_USER, arrayOf("name", "feature"), null, null, null, null, "id")
            .use { cursor ->
                while (cursor.moveToNext()) {
                    users.add(User(cursor.getString(0), cursor.getBlob(1)))
                }
            }
        return users
    }

    fun existsByName(name: String): Boolean {
        // The limit of 1 stops at the first row with this name.
        DbManage.db.query(DbManage.TABLE_USER, arrayOf("id"), "name = ?", arrayOf(name), null, null, null, "1")
            .use { cursor -> return cursor.moveToFirst() }
    }

    fun deleteByName(name: String) {
        // Removes every row with this name, duplicates included.
        DbManage.db.delete(DbManage.TABLE_USER, "name = ?", arrayOf(name))
    }

    /** Every user gone; the store stays usable. */
    fun deleteDB() {
        DbManage.db.delete(DbManage.TABLE_USER, null, null)
    }
}
