package com.raldavia.malyaar.ui

private suspend fun warmUpVoice(state: AppState) {
    // Suspending call, so this must be started from a coroutine.
    state.brain.tts.ensureVoiceReady()
}
