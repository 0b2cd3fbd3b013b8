package com.raldavia.malyaar.voice

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * The offline voice engine (Vosk). Owns the model lifecycle:
 *   - [ensureModelReady] extracts the model shipped as [ASSET_ZIP] into [MODEL_DIR]
 *     in private storage on first use.
 *   - [loadModel] loads it from [MODEL_DIR].
 *   - [startListening] streams live microphone audio through [SpeechService].
 *
 * Extraction is heavy, so [ensureModelReady] runs on Dispatchers.IO.
 */
class VoskEngine(private val context: Context) {

    private var model: Model? = null
    private var speechService: SpeechService? = null
    private var recognizer: Recognizer? = null

    fun modelDir(): File = File(context.filesDir, MODEL_DIR)

    /** The shipped zip's copy, kept until its extraction ends. */
    private fun zipCopy(): File = File(context.filesDir, "vosk-model.zip")

    fun isModelReady(): Boolean {
        val d = modelDir()
        // The zip copy stays until extraction ends, so a model left half-extracted is not ready.
        return d.exists() && File(d, "am/final.mdl").exists() && !zipCopy().exists()
    }

    /** Ensure the extracted model is in place, extracting it from the shipped zip on first run.
     *  Runs off the main thread. Returns true once extraction has ended with [MODEL_DIR]/am/final.mdl. */
    suspend fun ensureModelReady(): Boolean = withContext(Dispatchers.IO) {
        try {
            // An earlier extraction that did not end (its zip copy is still there) or lacked
            // am/final.mdl is extracted again over the old one.
            if (isModelReady()) return@withContext true
            val zip = zipCopy()
            context.assets.open(ASSET_ZIP).use { input ->
                FileOutputStream(zip).use { out -> input.copyTo(out) }
            }
            val root = context.filesDir.canonicalFile
            ZipInputStream(FileInputStream(zip)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // canonicalFile resolves ".." and links, so the prefix check sees the real
                    // target. The added separator also rejects the root itself and siblings
                    // sharing its name prefix.
                    val out = File(root, entry.name).canonicalFile
                    // Reject entries that would escape the files directory.
                    if (!out.path.startsWith(root.path + File.separator)) {
                        throw SecurityException("bad zip entry: ${entry.name}")
                    }
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { o -> zis.copyTo(o) }
                    }
                    entry = zis.nextEntry
                }
            }
            // On failure the zip copy stays behind and is overwritten by the next attempt.
            zip.delete()
            // Returns false if the archive lacked am/final.mdl, even though extraction finished.
            isModelReady()
        } catch (e: Exception) {
            // This also catches the SecurityException from a rejected entry, so a bad zip returns
            // false rather than throwing.
            false
        }
    }

    /** Load the model. Returns false on failure (missing/corrupt). */
    fun loadModel(): Boolean {
        return try {
            if (model == null) model = Model(modelDir().absolutePath)
            true
        } catch (e: Exception) {
            // Missing/corrupt model or init failure — surfaced to the caller, not crashed.
            false
        }
    }

    fun startListening(listener: RecognitionListener) {
        // Stops any earlier session so at most one SpeechService is kept.
        stopListening()
        // Does nothing unless loadModel has succeeded.
        val m = model ?: return
        // Recognizer and speech service use the same sample rate.
        val recognizer = Recognizer(m, SAMPLE_RATE)
        val service = SpeechService(recognizer, SAMPLE_RATE)
        service.startListening(listener)
        speechService = service
        this.recognizer = recognizer
    }

    fun stopListening() {
        // Shut down after the stop, so the service's audio recorder is released too.
        try { speechService?.apply { stop(); shutdown() } } catch (_: Exception) {}
        recognizer?.close()
        // Cleared even when stop throws, so a later start never reuses a broken service.
        speechService = null
        recognizer = null
    }

    /** Stops listening and releases the model. */
    fun shutdown() {
        stopListening()
        try { model?.close() } catch (_: Exception) {}
        model = null
    }

    companion object {
        // Audio sample rate used for recognition.
        const val SAMPLE_RATE = 16000.0f

        // Model shipped as a zip in assets and extracted to private storage on first run.
        const val ASSET_ZIP = "vosk-model-small-fa-0.4.zip"
        const val MODEL_DIR = "vosk-model-small-fa-0.4"

        /**
         * Malformed JSON or a missing key gives an empty string.
         */
        fun textFromResult(json: String): String = try {
            JSONObject(json).optString("text", "")
        } catch (_: Exception) { "" }

        fun partialFromResult(json: String): String = try {
            JSONObject(json).optString("partial", "")
        } catch (_: Exception) { "" }
    }
}
