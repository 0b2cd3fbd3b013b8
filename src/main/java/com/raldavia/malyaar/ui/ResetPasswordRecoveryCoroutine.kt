package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.DbCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the recovery reset. onDone gets true on success; on failure it gets false and a message
 * that may be null.
 */
internal class ResetPasswordRecoveryCoroutine(
    private val wrappedKeyBlob: String?,
    private val state: AppState,
    private val newPassword: String,
    private val onDone: (Boolean, String?) -> Unit
) {
    suspend fun invoke() {
        // Recover the local database key from the wrapped key blob + on-device secret,
        // then rekey the DB to a fresh password-derived key and store it.
        // Failures are reported on the main thread without waiting for the callback.
        val fail = { message: String ->
            state.scope.launch(Dispatchers.Main) { onDone(false, message) }
        }
        val blob = wrappedKeyBlob
        // Null and empty blobs are both rejected here, before any key work starts.
        if (blob.isNullOrEmpty()) {
            fail("\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0647\u0646\u0648\u0632 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0646\u0634\u062f\u0647 \u2014 \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u0627\u0645\u0646 \u0627\u0633\u062a\u060c \u0648\u0644\u06cc \u0631\u0645\u0632 \u0631\u0627 \u0628\u0627 \u06a9\u062f \u0646\u0645\u06cc\u200c\u0634\u0648\u062f \u062a\u0627\u0632\u0647 \u06a9\u0631\u062f. \u0627\u0648\u0644 \u0628\u0627 \u0631\u0645\u0632\u0650 \u0642\u062f\u06cc\u0645\u06cc \u0648\u0627\u0631\u062f \u0634\u0648 \u062a\u0627 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0634\u0648\u062f\u061b \u0627\u06af\u0631 \u0631\u0645\u0632\u0650 \u0642\u062f\u06cc\u0645\u06cc \u0631\u0627 \u0647\u0645 \u0646\u0645\u06cc\u200c\u062f\u0627\u0646\u06cc\u060c \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631 \u2014 \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u067e\u0627\u06a9 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.")
            return
        }
        val secretBytes = state.secure.recoverySecret
        if (secretBytes == null) {
            fail("\u0631\u0627\u0632\u0650 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u06cc\u0633\u062a \u2014 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0639\u0648\u0636 \u0634\u062f\u0647 \u06cc\u0627 \u067e\u0627\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0641\u0642\u0637 \u062f\u0627\u062f\u0647\u0654 \u0647\u0645\u06af\u0627\u0645\u200c\u0634\u062f\u0647 \u0627\u0632 \u0633\u0631\u0648\u0631 \u0628\u0631\u0645\u06cc\u200c\u06af\u0631\u062f\u062f\u061b \u062f\u0627\u062f\u0647\u0654 \u0647\u0645\u06af\u0627\u0645\u200c\u0646\u0634\u062f\u0647\u0654 \u06af\u0648\u0634\u06cc\u0650 \u0642\u0628\u0644\u06cc \u0642\u0627\u0628\u0644\u200c\u0628\u0631\u06af\u0634\u062a \u0646\u06cc\u0633\u062a.")
            return
        }
        // A null result means the blob could not be opened with this secret. The database is still
        // untouched at this point.
        val dbKey = DbCrypto.unwrapDbKey(blob, secretBytes)
        if (dbKey == null) {
            fail("\u0628\u0633\u062a\u0647\u0654 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0628\u0627\u0632 \u0646\u0634\u062f \u2014 \u0631\u0627\u0632\u0650 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0628\u0627 \u0628\u0633\u062a\u0647 \u0646\u0645\u06cc\u200c\u062e\u0648\u0627\u0646\u062f. \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u062f\u0633\u062a \u0646\u062e\u0648\u0631\u062f\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u06af\u0648 \u06cc\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631.")
            return
        }
        // The DB is rekeyed before the new key is stored, so a throwing rekey leaves the stored
        // key unchanged.
        try {
            val salt = state.secure.dbSalt()
            val newKey = DbCrypto.deriveKey(newPassword, salt)
            state.db.rekey(dbKey, newKey)
            state.storeDbKey(newKey)
            // The existing blob wraps the old key, so the uploaded flag is cleared before
            // refreshRecoveryBlob runs.
            state.secure.recoveryBlobUploaded = false
            state.secure.putPrefBool("recovery_blob_unsupported", false)
            state.unlockWithPassword(newPassword)
            state.refreshRecoveryBlob()
            // Unlike fail, this suspends until the callback has run on the main thread.
            withContext(Dispatchers.Main) { onDone(true, null) }
        } catch (e: Exception) {
            // e.message can be null, which onDone accepts.
            withContext(Dispatchers.Main) { onDone(false, e.message) }
        }
    }
}
