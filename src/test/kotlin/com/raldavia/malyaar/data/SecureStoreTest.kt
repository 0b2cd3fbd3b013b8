/*
 * Checks SecureStore: a secret written through one instance is read back by a fresh instance,
 * while the raw preference stays unreadable. Wrong PIN checks count up to a timed lockout.
 */
package com.raldavia.malyaar.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.raldavia.malyaar.stubs.installAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecureStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun secretsAreKeptEncryptedUnderTheKeystoreKey() {
        // Installs the keystore stub before any SecureStore is built.
        installAndroidKeyStore()
        SecureStore(context).token = "tok-123"
        assertEquals("tok-123", SecureStore(context).token)
        val raw = context.getSharedPreferences("malyaar_secure", Context.MODE_PRIVATE).getString("token", "")!!
        assertFalse(raw.contains("tok-123"))
    }

    @Test fun pinLocksAfterFiveFailures() {
        val store = SecureStore(context)
        store.setPin("1234")
        repeat(4) { assertFalse(store.checkPin("0000")) }
        assertFalse(store.isPinLocked())
        // The fifth wrong PIN locks the store. After that even the right PIN is refused, with 1 to
        // 60 seconds left.
        assertFalse(store.checkPin("0000"))
        assertTrue(store.isPinLocked())
        assertFalse(store.checkPin("1234"))
        assertTrue(store.pinLockRemainingSeconds() in 1..60)
    }
}
