// Stand-in for Vosk's org.vosk.Recognizer, because com.alphacephei:vosk ships its native libvosk
// for x86-64 Linux only: it holds the model and sample rate a SpeechService listens with.
package org.vosk

class Recognizer(val model: Model, val sampleRate: Float) : AutoCloseable {
    override fun close() {}
}
