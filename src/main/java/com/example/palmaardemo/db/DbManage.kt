package com.example.palmaardemo.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the app's SQLite database of enrolled users; init must run before UserSvc is used.
 */
object DbManage {
    const val DB_NAME = "palm.db"
    const val TABLE_USER = "user"

    private var helper: SQLiteOpenHelper? = null
    private var appContext: Context? = null

    /** Opens the database of this context's app; a later call for the same app keeps it. */
    @Synchronized
    fun init(context: Context) {
        if (appContext !== context.applicationContext) {
            helper?.close()
            appContext = context.applicationContext
            helper = object : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, 1) {
                override fun onCreate(db: SQLiteDatabase) {
                    db.execSQL(
                        "CREATE TABLE $TABLE_USER (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "name TEXT NOT NULL, feature BLOB NOT NULL)"
                    )
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }
        }
    }

    val db: SQLiteDatabase
        get() = checkNotNull(helper) { "DbManage.init was not called" }.writableDatabase
}
