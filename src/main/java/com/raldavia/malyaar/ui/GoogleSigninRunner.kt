package com.raldavia.malyaar.ui

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives sign-in via Google:
 *   start  -> backend ticket; open the Google consent URL in the browser
 *   poll   -> every 3s, ask the backend for the ticket's result until it is no longer pending
 *   resume -> a still-valid stored ticket means we're mid-sign-in; keep polling
 */
class GoogleSigninRunner(private val state: AppState) {

    @Volatile private var activeToken: String? = null
    @Volatile private var pollJob: Job? = null

    /**
     * Generation counter: start, resume, cancel and finish each bump it, and a loop or callback
     * carrying an older `me` drops its result instead of reporting it. The loops read it on IO while
     * the UI bumps it, so it is volatile and every bump holds this runner's lock.
     */
    @Volatile private var runId = 0

    /**
     * Begin a fresh Google sign-in: get the ticket, open the browser, then poll.
     * Cancels any existing loop first so a fresh attempt can never overlap a stale one.
     */
    fun start(onEvent: (GoogleSigninEvent) -> Unit) {
        val me = synchronized(this) { ++runId }
        pollJob?.cancel()
        pollJob = state.scope.launch(Dispatchers.IO) {
            when (val s = state.api.googleSigninStart(state.deviceId, state.deviceLabel)) {
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    if (me == runId) onEvent(GoogleSigninEvent.Failed(s.messageFa))
                }
                is ApiResult.Ok -> {
                    if (me != runId) return@launch
                    // The ticket is stored before the browser opens, so if the process dies while
                    // the user is in the browser, resumeIfPending can still find it.
                    persistPending(s.value.state)
                    activeToken = s.value.state
                    withContext(Dispatchers.Main) {
                        if (me != runId) return@withContext
                        openExternalUrl(state.context, s.value.authUrl)
                        onEvent(GoogleSigninEvent.Waiting)
                    }
                    // The first poll waits one interval because the user has only just left for
                    // the browser.
                    pollLoop(me, s.value.state, onEvent, initialDelayMs = POLL_INTERVAL_MS, startedAtMs = System.currentTimeMillis())
                }
            }
        }
    }

    /**
     * Resume polling for a sign-in already in flight (e.g. the user left the app for
     * the browser and came back). Leaves the pending ticket intact. No-op if there's
     * no valid pending sign-in or a loop for it is already running. Polls
     * immediately - no extra wait on return.
     */
    fun resumeIfPending(onEvent: (GoogleSigninEvent) -> Unit) {
        val pending = state.secure.getSecret(PENDING_KEY) ?: return
        val token = pending.substringBefore("|")
        // A missing or unparsable time becomes 0, so the ticket's age is huge and it is dropped as
        // expired. For example, "abc" gives token "abc" and time 0.
        val at = pending.substringAfter("|", "0").toLongOrNull() ?: 0L
        if (token.isEmpty() || System.currentTimeMillis() - at > PENDING_TTL_MS) {
            clearPending()   // an expired ticket would just fail; drop it
            return
        }
        // Already polling this exact sign-in -> nothing to do.
        if (activeToken == token && pollJob?.isActive == true) return

        val me = synchronized(this) { ++runId }
        activeToken = token
        onEvent(GoogleSigninEvent.Waiting)   // reassure the user we're still on it
        pollJob?.cancel()
        pollJob = state.scope.launch(Dispatchers.IO) {
            // Passing the stored start time keeps the original deadline, so a resume never grants
            // a fresh 9.5 minutes.
            pollLoop(me, token, onEvent, initialDelayMs = 0, startedAtMs = at)
        }
    }

    private suspend fun pollLoop(
        me: Int, token: String,
        onEvent: (GoogleSigninEvent) -> Unit,
        initialDelayMs: Long, startedAtMs: Long,
    ) {
        val deadline = startedAtMs + PENDING_TTL_MS
        var delayMs = initialDelayMs
        while (me == runId && System.currentTimeMillis() < deadline) {
            if (delayMs > 0) delay(delayMs)
            delayMs = POLL_INTERVAL_MS
            if (me != runId) return
            // Checked again after the delay, so no request goes out past the deadline.
            if (System.currentTimeMillis() >= deadline) break

            when (val r = state.api.googleSigninResult(token)) {
                is ApiResult.Fail -> when {
                    me != runId -> return
                    // These responses are final. Any other failure, such as a network error or a
                    // 5xx, is retried on the next tick.
                    r.httpCode == 404 || r.httpCode == 400 ||
                        r.code == "unknown_state" || r.code == "bad_input" -> {   // expired / bad ticket - give up for good
                        finish(me)
                        withContext(Dispatchers.Main) {
                            onEvent(GoogleSigninEvent.Failed(r.messageFa))
                        }
                        return
                    }
                    else -> Unit    // transient - keep polling
                }
                is ApiResult.Ok -> when (val g = r.value) {
                    is MalyaarApi.GoogleResult.Pending -> Unit
                    is MalyaarApi.GoogleResult.Ready -> {
                        if (me != runId) return
                        finish(me)
                        withContext(Dispatchers.Main) {
                            onEvent(GoogleSigninEvent.Ready(g.out))
                        }
                        return
                    }
                    is MalyaarApi.GoogleResult.NeedsPhone -> {
                        if (me != runId) return
                        finish(me)
                        withContext(Dispatchers.Main) {
                            onEvent(GoogleSigninEvent.NeedsPhone(g.googleEmail, g.linkToken, g.messageFa))
                        }
                        return
                    }
                    is MalyaarApi.GoogleResult.CodeRequired -> {
                        if (me != runId) return
                        finish(me)
                        withContext(Dispatchers.Main) {
                            onEvent(GoogleSigninEvent.CodeRequired(g.phone, g.emailMasked, g.messageFa))
                        }
                        return
                    }
                }
            }
        }
        // Ran out of time (only reachable if not cancelled).
        if (me != runId) return
        finish(me)
        withContext(Dispatchers.Main) {
            onEvent(GoogleSigninEvent.Failed("وقتِ ورود با گوگل تمام شد — از اول بگو."))
        }
    }

    private fun finish(me: Int) {
        // Bumping only when still current ends this loop's `while` check without invalidating a
        // newer run; a loop that a newer run has overtaken clears nothing of that run's.
        synchronized(this) { if (me == runId) runId += 1 else return }
        activeToken = null
        pollJob = null
        // Clearing the ticket stops resumeIfPending from restarting a sign-in that already ended.
        clearPending()
    }

    /**
     * Stop waiting. [clearPending] (default) also drops the stored ticket. Pass false
     * to keep the ticket so [resumeIfPending] can pick it up later.
     */
    fun cancel(clearPending: Boolean = true) {
        // The bump also silences a loop that is inside a request when cancellation arrives.
        synchronized(this) { runId += 1 }
        activeToken = null
        pollJob?.cancel()
        pollJob = null
        if (clearPending) clearPending()
    }

    // The pending ticket is stored as "<ticket>|<start time>" in secure storage so a
    // sign-in can still be picked up later; it is cleared once the sign-in finishes.
    private fun persistPending(token: String) =
        state.secure.putSecretSync(PENDING_KEY, "$token|${System.currentTimeMillis()}")
    private fun clearPending() = state.secure.putSecretSync(PENDING_KEY, null)

    companion object {
        // With the 570,000 ms lifetime, this allows at most about 190 polls per ticket.
        private const val POLL_INTERVAL_MS = 3_000L
        private const val PENDING_KEY = "google_pending_state"
        // How long a stored ticket stays usable (9.5 minutes).
        private const val PENDING_TTL_MS = 9 * 60_000L + 30_000L
    }
}
