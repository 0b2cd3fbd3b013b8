// Stand-in for org.vosk.android.SpeechService, because com.alphacephei:vosk-android is not on
// Maven Central and the microphone is a device: it never hears anything by itself; a test speaks
// through [current].hear(...) the recogniser's JSON result, as the microphone would.
package org.vosk.android

import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer, private val sampleRate: Float) {
    private var listener: RecognitionListener? = null

    fun startListening(listener: RecognitionListener): Boolean {
        if (this.listener != null) return false
        this.listener = listener
        current = this
        return true
    }

    fun stop(): Boolean {
        if (listener == null) return false
        listener = null
        if (current === this) current = null
        return true
    }

    /** Stops listening and releases the microphone, which this stand-in never opened. */
    fun shutdown() {
        stop()
    }

    /** Delivers one recognised utterance, e.g. {"text": "..."}, to the listener. */
    fun hear(resultJson: String) {
        listener?.onResult(resultJson)
    }

    companion object {
        /** The service that is listening now, if any. */
        @Volatile
        var current: SpeechService? = null
            private set
    }
}
