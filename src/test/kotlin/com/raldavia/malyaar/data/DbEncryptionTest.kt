/*
 * Checks that LocalDb turns an unencrypted database file into an encrypted one on first open,
 * carries over rows that exist only in a write-ahead log, and rekeys. Each test first writes the
 * file at DbMigration.dbFile directly. It then reads the file back through shopNames, which opens
 * a fresh LocalDb under a given key. header takes the file's first 16 bytes, so
 * DbCrypto.detectDbState can tell what is actually on disk.
 */
package com.raldavia.malyaar.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Open, migrate and rekey of the encrypted database file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DbEncryptionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Two different keys, so an open under the wrong one can be told apart from an open under the
     * right one.
     */
    private val key = ByteArray(32) { 1 }
    private val otherKey = ByteArray(32) { 2 }

    private fun header() = DbMigration.dbFile(context).inputStream().use { it.readNBytes(16) }
    /**
     * Opens, reads and closes its own LocalDb, so every call reads the file from disk under k
     * rather than through a connection that is already open.
     */
    private fun shopNames(k: ByteArray) = LocalDb(context) { k }.run { listShops().map { it.name }.also { close() } }

    @Test fun plaintextFileIsMigratedOnFirstOpen() {
        // The unencrypted file an earlier install left (SQLCipher opens with an empty key in plain).
        val plain = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(DbMigration.dbFile(context).path, ByteArray(0), null)
        // Builds the current schema inside the plain file and sets its SQLite user version to 4.
        LocalDb(context) { key }.onCreate(plain)
        plain.version = 4
        plain.execSQL("INSERT INTO shops(name, kind) VALUES('دکان قدیم', 'دکان')")
        plain.close()
        assertEquals(DbCrypto.DbState.PLAINTEXT, DbCrypto.detectDbState(header()))

        // The first open under key migrates the file: the row survives and the header turns from
        // PLAINTEXT to ENCRYPTED. A second open reads the encrypted file.
        assertEquals(listOf("دکان قدیم"), shopNames(key))
        assertEquals(DbCrypto.DbState.ENCRYPTED, DbCrypto.detectDbState(header()))
        assertEquals(listOf("دکان قدیم"), shopNames(key))
    }

    @Test fun plaintextRowsStillInTheWriteAheadLogAreMigrated() {
        val path = DbMigration.dbFile(context).path
        val plain = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(path, ByteArray(0), null)
        plain.rawQuery("PRAGMA journal_mode=WAL", null).use { it.moveToFirst() }
        LocalDb(context) { key }.onCreate(plain)
        plain.version = 4
        plain.execSQL("INSERT INTO shops(name, kind) VALUES('دکان قدیم', 'دکان')")
        // The earlier install was killed here: its commits are in the -wal file, not yet in the main file.
        val left = listOf("", "-wal").associateWith { File(path + it).readBytes() }
        plain.close()
        left.forEach { (suffix, bytes) -> File(path + suffix).writeBytes(bytes) }

        assertEquals(listOf("دکان قدیم"), shopNames(key))
    }

    @Test fun rekeyKeepsTheDataAndRefusesTheOldKey() {
        val db = LocalDb(context) { key }
        db.insertShop(Shop(name = "دکان"))
        db.rekey(key, otherKey)
        assertEquals(listOf("دکان"), shopNames(otherKey))
        // After rekey, opening under the old key fails with SQLiteException.
        assertThrows(android.database.sqlite.SQLiteException::class.java) { shopNames(key) }
    }

    @Test fun failedRekeyRestoresTheFile() {
        val db = LocalDb(context) { key }
        db.insertShop(Shop(name = "دکان"))
        // otherKey is not the file's current key, so rekey throws. The still-open db then lists
        // the row as before.
        assertThrows(IllegalStateException::class.java) { db.rekey(otherKey, ByteArray(32)) }
        assertEquals(listOf("دکان"), db.listShops().map { it.name })
        db.close()
    }
}
