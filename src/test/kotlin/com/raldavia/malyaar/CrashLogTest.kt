package com.raldavia.malyaar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrashLogTest {

    @Test
    fun redactStripsPhonesTokensAndSecretsButKeepsStackText() {
        val cases = mapOf(
            "call +93 701234567, 0093701234567 or 0701234567" to
                "call [phone-redacted], [phone-redacted] or [phone-redacted]",
            "ref 107012345678" to "ref 107012345678",
            "jwt eyJhbGciOiJIUzI1.eyJzdWIiOiIxMjM0.SflKxwRJSMeKKF2QT4 end" to "jwt [jwt-redacted] end",
            "Authorization: Bearer abc.def.ghi123456\nnext" to "Authorization: [redacted]\nnext",
            "sent Bearer abcdefghij12345 ok" to "sent Bearer [redacted] ok",
            "password=hunter2, pin: 1234 api_key=\"xyz\"" to "password=[redacted], pin: [redacted] api_key=\"[redacted]\"",
            "token=[redacted] api_key=\"[redacted]\"" to "token=[redacted] api_key=\"[redacted]\"",
            "tok abcdefghijklmnopqrstuvwxyz0123 end" to "tok [token-redacted] end",
            "blob AbCdEfGhIj+KlMnOpQrSt/UvWxYz0123== end" to "blob [token-redacted] end",
            "java.lang.IllegalStateException: boom\n    at com.raldavia.malyaar.MainActivity.onCreate(MainActivity.kt:42)" to
                "java.lang.IllegalStateException: boom\n    at com.raldavia.malyaar.MainActivity.onCreate(MainActivity.kt:42)",
        )
        for ((raw, redacted) in cases) assertEquals(redacted, CrashLog.redact(raw))
    }

    @Test
    fun installWritesRedactedCrashesNewestFirstThenHandsOff() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "crash.log")
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        try {
            CrashLog.clear(app)
            assertNull(CrashLog.readPending(app))
            Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
            CrashLog.install(app)
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            val first = RuntimeException("call 0701234567", IllegalStateException("token=abc123"))
            handler.uncaughtException(Thread("worker-1"), first)
            handler.uncaughtException(Thread("worker-2"), RuntimeException("second"))
            assertSame(first, seen[0])
            assertEquals(2, seen.size)

            val onDisk = file.readText()
            assertFalse(onDisk.contains("0701234567") || onDisk.contains("abc123"))
            val log = CrashLog.readPending(app)!!
            assertTrue(log, Regex("""^=== MalYaar crash \d{4}-\d\d-\d\dT\d\d:\d\d:\d\d(\.\d{3})?Z thread=worker-2 ===\n""").containsMatchIn(log))
            assertTrue(log.indexOf("second") < log.indexOf("thread=worker-1"))
            assertTrue(log.contains("java.lang.RuntimeException: call [phone-redacted]\n    at "))
            assertTrue(log.contains("Caused by: java.lang.IllegalStateException: token=[redacted]\n"))

            // The file is capped at 64 KiB, keeping the newest entry at its front.
            file.writeText("old line\n".repeat(8000))
            handler.uncaughtException(Thread("worker-3"), RuntimeException("third"))
            assertEquals(64L * 1024, file.length())
            assertTrue(file.readText().startsWith("=== MalYaar crash "))

            // Whatever wrote the file, reading redacts; blank content reads as nothing.
            file.writeText("pwd=xyz")
            assertEquals("pwd=[redacted]", CrashLog.readPending(app))
            file.writeText("  \n")
            assertNull(CrashLog.readPending(app))

            CrashLog.clear(app)
            assertFalse(file.exists())
            assertNull(CrashLog.readPending(app))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
