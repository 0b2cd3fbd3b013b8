/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android), because the real
 * library's native code loads on Android devices only. It opens the named database in the app's
 * database folder through the stand-in SQLiteDatabase with the given key, keeps the handle until
 * close(), and creates or upgrades the schema to [version] in one transaction, as SQLCipher does.
 */
package net.sqlcipher.database

import android.content.Context

abstract class SQLiteOpenHelper(
    context: Context,
    private val name: String,
    private val factory: SQLiteDatabase.CursorFactory?,
    private val version: Int,
) {
    private val context: Context = context.applicationContext ?: context
    private var database: SQLiteDatabase? = null

    abstract fun onCreate(db: SQLiteDatabase)
    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    @Synchronized
    fun getWritableDatabase(password: ByteArray): SQLiteDatabase {
        database?.let { if (it.isOpen) return it }
        val db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name).path, password, factory)
        val current = db.version
        if (current != version) {
            db.beginTransaction()
            try {
                if (current == 0) onCreate(db) else onUpgrade(db, current, version)
                db.version = version
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        database = db
        return db
    }

    @Synchronized
    fun close() {
        database?.close()
        database = null
    }
}
