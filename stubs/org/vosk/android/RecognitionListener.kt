// Stand-in for org.vosk.android.RecognitionListener, because com.alphacephei:vosk-android is not
// on Maven Central: the callbacks a SpeechService reports to.
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}
