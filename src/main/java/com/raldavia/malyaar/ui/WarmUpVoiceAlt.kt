package com.raldavia.malyaar.ui

private suspend fun warmUpVoiceAlt(state: AppState) {
    // Same call as warmUpVoice; also needs a coroutine to run.
    state.brain.tts.ensureVoiceReady()
}
