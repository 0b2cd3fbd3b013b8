package com.raldavia.malyaar.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * اگر فایل [dbFile] هنوز سادهٔ واقعی باشد، همهٔ داده را به حالت رمزدار منتقل می‌کند.
 *
 * ایمنی:
 *  - پیش از هر تغییری، یک کپی خام در `<db>.plain-backup` می‌سازد.
 *  - انتقال داده از طریق SQLCipher export انجام می‌شود و
 *    تعداد ردیف هر جدول قبل/بعد کنترل می‌شود.
 *  - در مسیر شکست، فایل رمزدار ناقص پاک می‌شود و فایل سادهٔ اصلی بازگردانده می‌شود.
 */
object DbMigration {

    const val DB_NAME = "malyaar.db"
    private const val BACKUP_SUFFIX = ".plain-backup"
    private const val STAGING_SUFFIX = ".migrating"

    /** نتیجهٔ بررسی/انجام migration. */
    sealed class Result {
        /** فایلی نبود، یا خالی بود؛ باید ساخته شود. */
        object Fresh : Result()
        /** هدر رمزدار بود — نیازی به migration نیست. */
        object AlreadyEncrypted : Result()
        /** سادهٔ واقعی بود و با موفقیت به رمزدار منتقل شد. */
        data class Migrated(val counts: Map<String, Long>) : Result()
    }

    fun dbFile(context: Context): File = context.getDatabasePath(DB_NAME)
    fun backupFile(context: Context): File = File(dbFile(context).path + BACKUP_SUFFIX)

    /** حذف کامل فایل‌های دیتابیس (اصلی + WAL/SHM + بکاپ‌ها). */
    fun deleteDbFiles(context: Context) {
        val db = dbFile(context)
        // The empty suffix removes the main database file.
        for (suffix in listOf("", "-wal", "-shm", "-journal", BACKUP_SUFFIX, STAGING_SUFFIX)) {
            File(db.path + suffix).let { if (it.exists()) it.delete() }
        }
    }

    /**
     * Returns null when the file is missing, empty, or the first read yields fewer than 16 bytes;
     * detectDbState maps null to MISSING_OR_EMPTY.
     */
    private fun readHeader(file: File): ByteArray? {
        if (!file.exists() || file.length() == 0L) return null
        return file.inputStream().use { input ->
            val buf = ByteArray(16)
            val n = input.read(buf)
            if (n < 16) null else buf
        }
    }

    private fun countRows(db: SQLiteDatabase): Map<String, Long> {
        // LinkedHashMap keeps the ALL_TABLES order for the later comparison.
        val counts = LinkedHashMap<String, Long>()
        for (table in DbCrypto.ALL_TABLES) {
            db.rawQuery("SELECT COUNT(*) FROM $table", null).use { c ->
                c.moveToFirst()
                counts[table] = c.getLong(0)
            }
        }
        return counts
    }

    private fun countRowsCipher(db: net.sqlcipher.database.SQLiteDatabase): Map<String, Long> {
        val counts = LinkedHashMap<String, Long>()
        for (table in DbCrypto.ALL_TABLES) {
            db.rawQuery("SELECT COUNT(*) FROM $table", null).use { c ->
                c.moveToFirst()
                counts[table] = c.getLong(0)
            }
        }
        return counts
    }

    /**
     * منطق اصلی. در صورت مشکل، فایل سادهٔ اصلی را بازمی‌گرداند و
     * [IllegalStateException] پرتاب می‌کند.
     */
    fun migrateIfPlaintext(context: Context, key: ByteArray): Result {
        val file = dbFile(context)
        val header = readHeader(file)

        when (DbCrypto.detectDbState(header)) {
            DbCrypto.DbState.MISSING_OR_EMPTY -> return Result.Fresh
            DbCrypto.DbState.ENCRYPTED -> return Result.AlreadyEncrypted
            DbCrypto.DbState.PLAINTEXT -> { /* ادامه */ }
        }

        // A file left in WAL mode may still hold commits in its -wal file. They are folded into the
        // main file first (no row changes), so the raw copy, the counts and the export all hold them,
        // and no -wal with unmerged rows is left at the main path for the failure path to delete.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
        }

        // ۱) بکاپ خام (کپی کامل) — اولین قدم، پیش از هر نوشتنی.
        val backup = backupFile(context)
        val staging = File(file.path + STAGING_SUFFIX)
        // The raw copy is made before any write, and the export later reads from this backup, not
        // from staging.
        file.copyTo(backup, overwrite = true)

        // ۲) تعداد ردیف‌ها و نسخهٔ مبدأ را بگیر تا در انتها با مقصد مقایسه شود.
        val sourceCounts: Map<String, Long>
        val sourceVersion: Int
        // Counts and version are read before the rename, while the plaintext file is still at the
        // main path.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { src ->
            sourceCounts = countRows(src)
            sourceVersion = src.version
        }

        // ۳) فایل سادهٔ اصلی را به staging منتقل کن تا مسیر اصلی برای فایل رمزدار آزاد شود.
        if (!file.renameTo(staging)) {
            throw IllegalStateException("مهاجرت دیتابیس نشد — فایل ساده جابه‌جا نشد؛ داده‌ات دست نخورده.")
        }

        // ۴) export رمزدار از روی بکاپ خام، در مسیر اصلی.
        try {
            // After the rename the main path is free, so this creates a new encrypted file there
            // with the key.
            net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(file.path, DbCrypto.keySpec(key), null)
                .use { db ->
                    db.execSQL(DbCrypto.attachPlaintextSql(backup.path))
                    try {
                        // The loop steps the cursor so the export statement actually runs.
                        db.rawQuery(DbCrypto.exportSql(), null).use { c ->
                            while (c.moveToNext()) { /* export خودش اجرا می‌شود */ }
                        }
                        db.execSQL("DETACH DATABASE plaintext")
                        // نسخهٔ اسکیمای مبدأ را حفظ کن.
                        db.version = sourceVersion

                        val destCounts = countRowsCipher(db)
                        if (!DbCrypto.countsMatch(sourceCounts, destCounts)) {
                            throw IllegalStateException(
                                "مهاجرت دیتابیس تایید نشد — تعداد ردیف‌ها فرق کرد؛ داده‌ات دست نخورده."
                            )
                        }
                        // ۵) موفق — staging و بکاپ را پاک کن.
                        staging.delete(); backup.delete()
                        File(file.path + "-wal").let { if (it.exists()) it.delete() }
                        File(file.path + "-shm").let { if (it.exists()) it.delete() }
                        // Returning from inside use closes the encrypted database first.
                        return Result.Migrated(destCounts)
                    } catch (e: Exception) {
                        // export ناتمام ماند؛ دیتابیس ساده را جدا کن.
                        try {
                            db.execSQL("DETACH DATABASE plaintext")
                        } catch (_: Exception) {
                        }
                        // Rethrows to the outer catch, which restores the plaintext file.
                        throw e
                    }
                }
        } catch (t: Exception) {
            // شکست: فایلِ ناقصِ رمزدار (اگر ساخته شده بود) را حذف و سادهٔ اصلی را بازگردان.
            for (suffix in listOf("", "-wal", "-shm", "-journal")) {
                // The empty suffix is the main file itself, so the partial encrypted file goes
                // with its sidecars.
                File(file.path + suffix).let { if (it.exists()) it.delete() }
            }
            // Moving staging back is preferred; the backup copy is used only if staging is gone.
            // The backup is kept on failure.
            if (staging.exists()) {
                staging.renameTo(file)
            } else if (backup.exists()) {
                backup.copyTo(file, overwrite = true)
            }
            // Count mismatches keep their own message; any other error is wrapped with its cause's
            // text.
            throw if (t is IllegalStateException) t
            else IllegalStateException("مهاجرت دیتابیس نشد — داده‌ات دست نخورده، دوباره بگو. (${t.message})")
        }
    }
}
