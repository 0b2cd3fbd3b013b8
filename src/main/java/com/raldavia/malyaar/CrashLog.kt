package com.raldavia.malyaar

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * On-device crash capture. Installs an [Thread.UncaughtExceptionHandler] that writes the
 * redacted throwable plus a full stack trace to the front of `filesDir/crash.log` (capped at
 * [MAX_BYTES]), then hands off to the previous handler so the process still crashes normally.
 *
 * Every write is defensively guarded so a failure in the logger never swallows the original
 * throwable. [CrashLog.readPending] never throws and redacts before returning.
 */
object CrashLog {

    private const val FILE_NAME = "crash.log"
    private const val MAX_BYTES = 64 * 1024

    /** Installs the crash handler. Safe to call once from [android.app.Application.onCreate]. */
    fun install(context: Context) {
        // The application context lets the process-wide handler avoid holding an Activity.
        val app = context.applicationContext
        // Captured before replacing, so the handoff reaches the earlier handler rather than this
        // one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val file = File(app.filesDir, FILE_NAME)

                val entry = buildString {
                    append("=== MalYaar crash ")
                    append(isoInstantNow())
                    append(" thread=")
                    append(thread.name)
                    append(" ===")
                    append('\n')
                    append(throwable.toString())
                    append('\n')
                    for (frame in throwable.stackTrace) {
                        append("    at ")
                        append(frame.toString())
                        append('\n')
                    }
                    // Walks the whole cause chain, each cause with its own frames.
                    var cause = throwable.cause
                    while (cause != null) {
                        append("Caused by: ")
                        append(cause.toString())
                        append('\n')
                        for (frame in cause.stackTrace) {
                            append("    at ")
                            append(frame.toString())
                            append('\n')
                        }
                        cause = cause.cause
                    }
                }

                // Newest entry first; older content is cut off at MAX_BYTES.
                val combined = redact(entry) + "\n" + if (file.exists()) file.readText() else ""
                val bytes = combined.toByteArray(Charsets.UTF_8)
                // Keeps the first 65536 bytes, so the oldest entries are dropped first.
                file.writeBytes(bytes.take(MAX_BYTES).toByteArray())
            } catch (_: Exception) {
                // Never let the logger break crash propagation.
            }

            // Called only after the write, so the entry reaches disk before the earlier handler
            // runs.
            if (previous != null) previous.uncaughtException(thread, throwable) else throw throwable
        }
    }

    /** UTC instant with millisecond precision (`System.currentTimeMillis`-backed). */
    private fun isoInstantNow(): String {
        val ms = System.currentTimeMillis()
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        val base = f.format(Date(ms))
        // Stays in 0..999 even for a negative ms. For ms ending in 007 this gives ".007Z", and for
        // ms ending in 000 it gives just "Z".
        val millis = ((ms % 1000) + 1000) % 1000
        return if (millis == 0L) "${base}Z" else "$base.${millis.toString().padStart(3, '0')}Z"
    }

    /** Returns redacted crash log contents, or null if missing/unreadable/blank. Never throws. */
    fun readPending(context: Context): String? = try {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) null
        else {
            val raw = file.readText()
            // Redacted again on read, so callers get only redacted text, whatever wrote the file.
            if (raw.isBlank()) null else redact(raw)
        }
    } catch (_: Exception) {
        null
    }

    // Phone numbers (+93-7xxxxxxxx, 0093-7xxxxxxxx, local 07xxxxxxxx).
    private val PHONE_PLUS93 = Regex("""\+93\s?7\d{8}""")
    private val PHONE_0093 = Regex("""0093\s?7\d{8}""")
    /**
     * Word boundaries leave 07 digit runs inside longer numbers untouched.
     */
    private val PHONE_LOCAL = Regex("""\b07\d{8}\b""")

    // JWT-shaped tokens (two dots of base64url segments).
    private val JWT = Regex("""eyJ[A-Za-z0-9_\-]{10,}\.[A-Za-z0-9_\-]{10,}\.[A-Za-z0-9_\-]{10,}""")

    // Bearer / Authorization header material.
    private val BEARER = Regex("""(?i)Bearer\s+[A-Za-z0-9._\-~+/=]{10,}""")
    /**
     * Replaces everything after the colon to the end of the line.
     */
    private val AUTH_HEADER = Regex("""(?i)(Authorization\s*:\s*).+""")

    // key=value / key: value pairs with secret-ish keys.
    private val KEY_VALUE = Regex(
        """(?i)((?:api[_-]?key|key|access[_-]?token|auth[_-]?token|refresh[_-]?token|token|secret|password|passwd|pwd|session[_-]?id|otp|pin)\s*["']?\s*[:=]\s*["']?)(?!\[redacted])[^\s"',;\}\]]+""",
    )

    // Long base64url / base64-ish blobs (>=20 chars) that look like tokens.
    private val LONG_TOKEN = Regex("""(?<![A-Za-z0-9._-])[A-Za-z0-9_\-]{20,}(?![A-Za-z0-9._-])""")
    /**
     * Covers blobs with '+', '/' or '=' padding, which LONG_TOKEN's character set omits.
     */
    private val LONG_B64 = Regex("""(?<![A-Za-z0-9._\-+/=])[A-Za-z0-9+/]{20,}={0,2}(?![A-Za-z0-9._\-+/=])""")

    /** Strips phones, JWT-like tokens, and secret headers/keys/blobs from the text. */
    fun redact(text: String): String {
        var out = text
        out = PHONE_PLUS93.replace(out, "[phone-redacted]")
        out = PHONE_0093.replace(out, "[phone-redacted]")
        out = PHONE_LOCAL.replace(out, "[phone-redacted]")
        // JWTs go first because LONG_TOKEN's lookarounds reject dot neighbours, so it never
        // matches dotted segments.
        out = JWT.replace(out, "[jwt-redacted]")
        // The header match runs before BEARER and takes the rest of the line, so "Authorization:
        // Bearer x" becomes "Authorization: [redacted]".
        out = AUTH_HEADER.replace(out, "$1[redacted]")
        out = BEARER.replace(out, "Bearer [redacted]")
        out = KEY_VALUE.replace(out, "$1[redacted]")
        out = LONG_TOKEN.replace(out, "[token-redacted]")
        out = LONG_B64.replace(out, "[token-redacted]")
        return out
    }

    /** Deletes the crash log. Never throws. */
    fun clear(context: Context) {
        try {
            File(context.filesDir, FILE_NAME).delete()
        } catch (_: Exception) {
            // Best-effort only.
        }
    }
}
