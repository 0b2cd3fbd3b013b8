/*
 * Fetches a voice model and its config into a piper folder under the app's files directory, and
 * separately drives the platform TextToSpeech engine in Persian. ensureVoiceReady downloads the
 * model and then the config through downloadOne, which resumes a part file by HTTP range request
 * and checks its size and MD5. Progress and outcome go into downloadState, a Compose state others
 * can observe. init must succeed before speak has any effect.
 */
package com.raldavia.malyaar.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.raldavia.malyaar.net.ServerConfig
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PiperTts(private val context: Context) {

  companion object {
    val MODEL_URL: String
      get() = "${ServerConfig.voiceModelBase}/fa_IR-amir-medium.onnx"
    const val MODEL_MD5 = "0cfeb811a08d52261882ee03f3f1d6e8"
    const val MODEL_SIZE = 63_221_984L

    val MODEL_CONFIG_URL: String
      get() = "${ServerConfig.voiceModelBase}/fa_IR-amir-medium.onnx.json"
    const val MODEL_CONFIG_MD5 = "de12ba86fefd33427a4780dd25d9a653"
    const val MODEL_CONFIG_SIZE = 6_067L

    const val VOICE_FILE = "fa_IR-amir-medium.onnx"
    const val VOICE_CONFIG_FILE = "fa_IR-amir-medium.onnx.json"
  }

  /**
   * Starts as Ready only when the model file already has the expected size; its MD5 is not checked
   * here.
   */
  var downloadState by mutableStateOf<PiperDownloadState>(
    if (isPiperVoiceReady()) PiperDownloadState.Ready else PiperDownloadState.NotDownloaded,
  )
    private set

  private var tts: TextToSpeech? = null
  private var ttsReady = false
  private val downloading = AtomicBoolean(false)

  fun init(onReady: () -> Unit = {}) {
    tts = TextToSpeech(context) { status ->
      if (status == TextToSpeech.SUCCESS) {
        val r = tts?.setLanguage(Locale("fa", "IR"))
        // If no voice exists for the Iran region, falls back to the language without a region.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
          tts?.setLanguage(Locale("fa"))
        }
        tts?.setSpeechRate(0.95f)
        // Set only on success, so speak stays a no-op and onReady is never called if the engine
        // fails to start.
        ttsReady = true
        onReady()
      }
    }
  }

  fun isPiperVoiceReady(): Boolean {
    val file = File(context.filesDir, "piper/$VOICE_FILE")
    return file.exists() && file.length() == MODEL_SIZE
  }

  private fun md5Of(file: File): String {
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
      val buf = ByteArray(64 * 1024)
      var read: Int
      while (input.read(buf).also { read = it } != -1) {
        digest.update(buf, 0, read)
      }
    }
    // Formats each byte as two lowercase hex digits, matching the form of the MD5 constants.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  private fun downloadOne(
    url: String,
    tmp: File,
    expectedSize: Long,
    expectedMd5: String,
  ): Boolean {
    return try {
      val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
      // Bytes left on disk by an earlier interrupted attempt, used as the resume offset.
      var downloaded = if (tmp.exists()) tmp.length() else 0L
      // A leftover part file that is already complete (or too big) is restarted from scratch.
      if (downloaded >= expectedSize) downloaded = 0L
      val builder = Request.Builder().url(url)
      if (downloaded > 0L) {
        // Asks for everything from the offset to the end, e.g. bytes=1000- after 1000 bytes are on
        // disk.
        builder.header("Range", "bytes=$downloaded-")
      }
      client.newCall(builder.build()).execute().use { response ->
        if (!response.isSuccessful) return false
        // Only append to the part file when the server honoured the range request.
        val partial = response.code == 206
        // A 200 reply resends the whole file, so counting restarts and the stream below overwrites
        // the part file instead of appending.
        if (!partial) downloaded = 0L
        val body = response.body ?: return false
        // For a 206 reply the counter already includes the resumed bytes, so the full expected
        // size is the right denominator.
        val total = if (!partial) {
          body.contentLength().takeIf { it > 0L } ?: expectedSize
        } else {
          expectedSize
        }
        FileOutputStream(tmp, partial).use { output ->
          val buf = ByteArray(64 * 1024)
          val input = body.byteStream()
          var read: Int
          while (input.read(buf).also { read = it } != -1) {
            output.write(buf, 0, read)
            downloaded += read
            // Percent is per file: 31_610_992 of 63_221_984 bytes gives 50, and the config
            // download then starts its own count.
            downloadState = PiperDownloadState.Downloading(
              (100 * downloaded / total).toInt().coerceIn(0, 100),
            )
          }
        }
      }
      // A size or MD5 mismatch deletes the part file so the next attempt starts from zero.
      if (tmp.length() == expectedSize && md5Of(tmp) == expectedMd5) {
        true
      } else {
        tmp.delete()
        false
      }
    } catch (e: Exception) {
      // Network or IO errors keep the part file, so a later call can resume from it.
      false
    }
  }

  /**
   * Returns true once both files are in place, and runs on the IO dispatcher because downloading
   * and hashing block.
   */
  suspend fun ensureVoiceReady(): Boolean = withContext(Dispatchers.IO) {
    try {
      if (isPiperVoiceReady()) {
        downloadState = PiperDownloadState.Ready
        return@withContext true
      }
      // Another download is already running.
      if (!downloading.compareAndSet(false, true)) {
        // A second caller gets false at once and leaves downloadState as it is.
        return@withContext false
      }
      try {
        val dir = File(context.filesDir, "piper")
        dir.mkdirs()
        val modelTmp = File(dir, "$VOICE_FILE.part")
        val configTmp = File(dir, "$VOICE_CONFIG_FILE.part")
        downloadState = PiperDownloadState.Downloading(0)
        if (!downloadOne(MODEL_URL, modelTmp, MODEL_SIZE, MODEL_MD5)) {
          downloadState = PiperDownloadState.Failed
          return@withContext false
        }
        if (!downloadOne(MODEL_CONFIG_URL, configTmp, MODEL_CONFIG_SIZE, MODEL_CONFIG_MD5)) {
          downloadState = PiperDownloadState.Failed
          return@withContext false
        }
        // Renaming happens only after both downloads pass their checks, so the final model name
        // appears only for a complete file.
        if (!modelTmp.renameTo(File(dir, VOICE_FILE))) {
          downloadState = PiperDownloadState.Failed
          return@withContext false
        }
        if (!configTmp.renameTo(File(dir, VOICE_CONFIG_FILE))) {
          downloadState = PiperDownloadState.Failed
          return@withContext false
        }
        downloadState = PiperDownloadState.Ready
        true
      } finally {
        // Runs on every exit, including early returns and exceptions, so a later call can start a
        // new download.
        downloading.set(false)
      }
    } catch (e: Exception) {
      downloadState = PiperDownloadState.Failed
      false
    }
  }

  fun speak(text: String) {
    if (text.isBlank() || !ttsReady) return
    // QUEUE_FLUSH drops whatever is still queued or speaking, and the timestamp gives each
    // utterance its own id.
    tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "malyaar-${System.currentTimeMillis()}")
  }

  fun stop() {
    tts?.stop()
  }

  fun shutdown() {
    try {
      tts?.shutdown()
    } catch (_: Exception) {
    }
    tts = null
    // Reset so that speak does nothing until init runs again and succeeds.
    ttsReady = false
  }

}
