/*
 * Runs a voice bookkeeping loop. Offline recognition text goes to VoiceParser, and the parsed
 * command is held in pending and read back. Only a later confirmation passes it to execute, which
 * writes through SyncManager and speaks totals read from LocalDb. Commands the parser can't
 * classify go to tryOnlineFallback, which records six seconds of microphone audio, posts it to the
 * transcription URL and parses the returned text into pending. Call init once first, then
 * startListening for each utterance with the shop ids, and shutdown at the end; every reply
 * reaches the UI through onReply as well as the speech engine.
 */
package com.raldavia.malyaar.voice

import android.content.Context
import android.media.MediaRecorder
import com.raldavia.malyaar.data.LocalDb
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.SecureStore
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.ServerConfig
import com.raldavia.malyaar.net.SyncManager
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.Jalali
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import org.vosk.android.RecognitionListener

/**
 * VoiceBrain — the whole voice loop.
 *
 *   user speaks (mic) → Vosk transcribes offline → VoiceParser extracts an intent
 *   → Malyaar reads back + asks "درسته؟" → on yes, records it
 *   → speaks the result (today's totals, balances, rates).
 *
 * If the offline model didn't understand AND a Groq key exists, we fall back to
 * ONLINE transcription (record ~6s → api.groq.com/whisper-large-v3-turbo → parse).
 * Without a key, Malyaar just asks to repeat.
 *
 * Call init() once, and render state from the callbacks.
 * Everything network runs off the main thread.
 */
class VoiceBrain(
    private val context: Context,
    private val db: LocalDb,
    private val secure: SecureStore,
    private val api: MalyaarApi,
    private val sync: SyncManager,
    private val scope: CoroutineScope,
    private val writeBlocked: () -> Boolean = { false },
) {
    // startListening depends on vosk having a model that is both downloaded and loadable; speak
    // hands every reply to tts.
    val vosk = VoskEngine(context)
    val tts = PiperTts(context)

    /* ---- listening / confirmation state ---- */
    var isListening = false
        private set
    // The parsed command awaiting a yes; it is cleared on confirm or cancel and replaced by any
    // later recognised command, whether heard offline or online.
    private var pending: VoiceCommand? = null

    // Each callback is optional and invoked through a safe call, so an unset one is simply
    // skipped.
    var onListeningChanged: ((Boolean) -> Unit)? = null
    var onReply: ((String) -> Unit)? = null
    var onHeard: ((String) -> Unit)? = null

    /** Which shop + server id the active "write" voice commands act on. */
    private var pendingShopId = 0L
    // Both ids are replaced on every startListening call, so a command confirmed in a later
    // listening session is written with that session's ids, not those current when it was first
    // heard.
    private var pendingServerShopId: Long? = null

    fun init() {
        tts.init()
        scope.launch(Dispatchers.IO) {
            // Loads the persisted online-use counter off the main thread; a missing or non-numeric
            // setting counts as 0.
            onlineUsedThisMonth = db.getSetting("brain_online_used", "0")?.toIntOrNull() ?: 0
        }
    }

    fun shutdown() {
        // Listening is stopped before the recognizer engine is shut down, and stopListening is a
        // no-op if nothing is running.
        stopListening()
        vosk.shutdown()
        tts.shutdown()
    }

    /* ====================================================================
     *  Speak
     * ==================================================================== */
    fun speak(text: String) {
        // The text goes to the UI before the engine, so the reply is shown even when no voice has
        // been downloaded yet.
        onReply?.invoke(text)
        tts.speak(text)
        // if the voice isn't downloaded yet, fetch it in the background
        if (tts.downloadState is PiperDownloadState.NotDownloaded) {
            scope.launch(Dispatchers.IO) { tts.ensureVoiceReady() }
        }
    }

    /* ====================================================================
     *  Listen (offline first)
     * ==================================================================== */
    fun startListening(shopId: Long, serverShopId: Long? = null) {
        pendingShopId = shopId
        pendingServerShopId = serverShopId
        // Two separate gates: the model files must exist and must load; either failure returns
        // before isListening flips, so no listening-changed event fires.
        if (!vosk.isModelReady()) {
            speak("مدل صدا هنوز دانلود نشده — اول با انترنت دانلودش کن، بعد گوش می‌دهم.")
            return
        }
        if (!vosk.loadModel()) {
            speak("مدل صدا باز نشد — دوباره بگو.")
            return
        }
        isListening = true
        onListeningChanged?.invoke(true)
        // Partial hypotheses are only shown. Both intermediate and final results go to
        // handleHeard, and only the final result, an error or a timeout ends the session.
        vosk.startListening(object : RecognitionListener {
            override fun onPartialResult(hyp: String?) {
                val p = VoskEngine.partialFromResult(hyp ?: "")
                if (p.isNotEmpty()) onHeard?.invoke(p)
            }
            override fun onResult(hyp: String?) {
                val t = VoskEngine.textFromResult(hyp ?: "")
                if (t.isNotEmpty()) handleHeard(t, shopId)
            }
            override fun onFinalResult(hyp: String?) {
                val t = VoskEngine.textFromResult(hyp ?: "")
                if (t.isNotEmpty()) handleHeard(t, shopId)
                stopListening()
            }
            // An error stops listening and asks for a repeat, while a timeout stops silently.
            override fun onError(e: Exception?) {
                stopListening()
                speak("صدا را درست نشنیدم — دوباره بگو.")
            }
            override fun onTimeout() {
                stopListening()
            }
        })
    }

    // The isListening guard keeps the engine stop and the false callback from running twice when
    // several paths end the session.
    fun stopListening() {
        if (isListening) {
            isListening = false
            vosk.stopListening()
            onListeningChanged?.invoke(false)
        }
    }

    // The checks run in a fixed order: confirm or cancel of an existing pending command, then the
    // online fallback for unclassified text, then storing the new command and reading it back.
    private fun handleHeard(text: String, shopId: Long) {
        onHeard?.invoke(text)
        val cmd = VoiceParser.parse(text)

        // a bare "درسته" confirms whatever is pending
        if (cmd is VoiceCommand.Confirm && pending != null) {
            // Pending is cleared before execute runs, so a repeated confirmation cannot record the
            // same command twice.
            val toRun = pending!!
            pending = null
            execute(toRun, shopId)
            return
        }
        if (cmd is VoiceCommand.Cancel && pending != null) {
            pending = null
            speak("هیچ چیزی ثبت نشد.")
            return
        }
        if (cmd is VoiceCommand.Unknown) {
            tryOnlineFallback(text, shopId)
            return
        }
        pending = cmd
        speak(VoiceParser.confirmText(cmd))
    }

    /* ====================================================================
     *  Execute
     * ==================================================================== */
    private fun execute(cmd: VoiceCommand, shopId: Long) {
        // Only the four writing commands are refused; rates and reports are still answered while
        // writes are blocked.
        if (writeBlocked() && (cmd is VoiceCommand.Sale || cmd is VoiceCommand.Nasya
                    || cmd is VoiceCommand.Payment || cmd is VoiceCommand.Expense)) {
            scope.launch(Dispatchers.Main) {
                speak("اشتراکت تمام شده — برای ثبت تازه اول تمدید کن.")
            }
            return
        }
        // All database and sync work runs on IO, and each branch switches back to Main before
        // speaking.
        scope.launch(Dispatchers.IO) {
            // Command types without a branch here, such as Confirm, Cancel or Unknown, fall into
            // the empty else and do nothing.
            when (cmd) {
                is VoiceCommand.Sale -> {
                    sync.recordSaleOffline(shopId, pendingServerShopId, cmd.amount, cmd.note, "", "")
                    // Totals are read after the write, so the spoken figures already include this
                    // sale.
                    val (sales, profit) = db.todayTotals(shopId)
                    withContext(Dispatchers.Main) {
                        speak("اضافه شد — سود امروزت تا حالا حدوداً ${DariNumbers.money(profit)} افغانی است. فروش امروز ${DariNumbers.money(sales)} افغانی.")
                    }
                }
                is VoiceCommand.Nasya -> {
                    // Exact name first, then the one customer whose name contains the spoken
                    // name or is contained in it; with several such matches, none is taken and the
                    // name is asked for again.
                    val cust = db.findCustomerByName(shopId, cmd.customerName)
                        ?: db.listCustomers(shopId).singleOrNull { it.name.contains(cmd.customerName) || cmd.customerName.contains(it.name) }
                    if (cust == null) {
                        withContext(Dispatchers.Main) {
                            speak("این نام در دفتر نیست — مشتری جدید بسازم؟ نامش را کامل بگو.")
                        }
                    } else {
                        // Example: lines totalling 150 and 250 give a subtotal of 400; with a
                        // stored balance of 1000, 1400 is recorded as the new running balance and
                        // spoken.
                        val subtotal = cmd.lines.sumOf { it.lineTotal }
                        val balance = db.customerBalance(shopId, cust.id)
                        sync.recordNasyaOffline(shopId, pendingServerShopId, cust.id, "برد", cmd.lines, subtotal, balance + subtotal)
                        withContext(Dispatchers.Main) {
                            speak("اضافه شد. ${cust.name} حالا مجموعاً ${DariNumbers.money(balance + subtotal)} افغانی بدهکار است.")
                        }
                    }
                }
                is VoiceCommand.Payment -> {
                    // Uses the same exact-then-single-partial name lookup as the credit-sale
                    // branch.
                    val cust = db.findCustomerByName(shopId, cmd.customerName)
                        ?: db.listCustomers(shopId).singleOrNull { it.name.contains(cmd.customerName) || cmd.customerName.contains(it.name) }
                    if (cust == null) {
                        withContext(Dispatchers.Main) { speak("این نام در دفتر نیست.") }
                    } else {
                        val balance = db.customerBalance(shopId, cust.id)
                        // A receipt is stored as one line of quantity 1.0 for the paid amount.
                        // Example: balance 1400, payment 500 gives 900; a payment above the
                        // balance leaves a negative figure.
                        sync.recordNasyaOffline(shopId, pendingServerShopId, cust.id, "رسید",
                            listOf(NasyaLine("رسید نقدی", 1.0, cmd.amount)), cmd.amount, balance - cmd.amount, "", cmd.amount)
                        withContext(Dispatchers.Main) {
                            speak("رسید شد. ${cust.name} حالا ${DariNumbers.money(balance - cmd.amount)} افغانی باقی بدهکار است.")
                        }
                    }
                }
                is VoiceCommand.Expense -> {
                    // The category comes from the parser and the payment method is always cash.
                    sync.recordExpenseOffline(shopId, pendingServerShopId, cmd.amount, cmd.category, "cash")
                    withContext(Dispatchers.Main) { speak("ثبت شد.") }
                }
                is VoiceCommand.Rates -> {
                    // Only the first USD entry in the rate list is read; other currencies are
                    // never spoken.
                    val usd = db.listRates().firstOrNull { it.currency == "USD" }
                    withContext(Dispatchers.Main) {
                        if (usd != null) {
                            speak("دالر خرید ${DariNumbers.toFa(usd.buy.toString())}، فروش ${DariNumbers.toFa(usd.sell.toString())} — ${usd.note}")
                        } else {
                            speak("نرخ تازه نرسید — وقتی انترنت آمد، نرخ می‌آید.")
                        }
                    }
                }
                is VoiceCommand.Report -> {
                    // Example: "week" sums the last 7 days through rangeTotals, and "month" sums
                    // 30. Any other value, including none, uses today's totals plus todayExpenses.
                    val days = when (cmd.range) { "week" -> 7; "month" -> 30; else -> 1 }
                    val (sales, profit, expenses) =
                        if (days == 1) {
                            val (s, p) = db.todayTotals(shopId)
                            Triple(s, p, db.todayExpenses(shopId))
                        } else db.rangeTotals(shopId, days)
                    // The spoken label is always today's date with its weekday, whatever range was
                    // summed.
                    val label = Jalali.today().withWeekday()
                    withContext(Dispatchers.Main) {
                        speak("$label: ${DariNumbers.money(sales)} افغانی فروختی، ${DariNumbers.money(expenses)} مصرف کردی. سودت حدوداً ${DariNumbers.money(profit)} است.")
                    }
                }
                else -> {}
            }
        }
    }

    /* ====================================================================
     *  Online fallback
     * ==================================================================== */
    var onlineUsedThisMonth = 0
        private set
    // A non-null recorder means an online recording is in progress; it is set to null again when
    // recording stops or fails to start.
    private var recorder: MediaRecorder? = null
    private var onlineAudioFile: File? = null

    private fun tryOnlineFallback(originalText: String, shopId: Long) {
        val key = secure.groqKey
        // There are three outcomes: with no key, a plain request to repeat with example questions;
        // with a key but no network, another request to repeat; otherwise a prompt, then
        // recording.
        if (key.isNullOrBlank()) {
            speak("نفهمیدم — دوباره بگو، یا این‌ها را بپرس: امروز چی شد؟ دالر چند است؟")
            return
        }
        if (!sync.isOnline()) {
            speak("نفهمیدم و انترنت هم نیست — دوباره بگو.")
            return
        }
        speak("نفهمیدم — یک بار دیگه بگو، آنلاین گوش می‌دهم.")
        startOnlineRecording(shopId)
    }

    private fun startOnlineRecording(shopId: Long) {
        // One recording at a time: a miss heard while one runs leaves it to finish.
        if (recorder != null) return
        try {
            // The file name is fixed, so each recording overwrites the previous one in the cache.
            val f = File(context.cacheDir, "groq-voice.m4a")
            onlineAudioFile = f
            // recorder is assigned before configuration so the catch below can release a
            // half-built recorder. MediaRecorder requires this order: source, format, encoder,
            // output, prepare, start.
            MediaRecorder().apply {
                recorder = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
            // Recording always runs for a fixed 6000 ms; there is no early stop when speech ends.
            scope.launch {
                delay(6000)
                stopOnlineRecording(shopId)
            }
        } catch (e: Exception) {
            // Clearing recorder here lets the next misunderstood phrase try recording again.
            recorder?.release()
            recorder = null
            speak("ضبط نشد — دوباره بگو.")
        }
    }

    private fun stopOnlineRecording(shopId: Long) {
        try {
            // Stop and release are guarded separately so a failing stop still releases the device,
            // and recorder is cleared in every case.
            recorder?.stop()
        } catch (_: Exception) {}
        try {
            recorder?.release()
        } catch (_: Exception) {}
        recorder = null
        // Without a file from a started recording there is nothing to transcribe.
        val f = onlineAudioFile ?: return
        scope.launch(Dispatchers.IO) {
            val text = transcribeWithGroq(f)
            if (!text.isNullOrBlank()) {
                // The counter rises for every non-blank transcript, even when the parser then
                // fails to classify it, and is persisted under the setting loaded in init.
                onlineUsedThisMonth++
                db.setSetting("brain_online_used", onlineUsedThisMonth.toString())
                val cmd = VoiceParser.parse(text)
                withContext(Dispatchers.Main) {
                    if (cmd is VoiceCommand.Unknown) speak("نفهمیدم — دوباره بگو.")
                    else {
                        // An online result becomes pending exactly like an offline one, so it
                        // still needs a spoken confirmation in a later listening session.
                        pending = cmd
                        speak(VoiceParser.confirmText(cmd))
                    }
                }
            } else {
                withContext(Dispatchers.Main) { speak("آنلاین هم نفهمیدم — دوباره بگو.") }
            }
        }
    }

    /** Groq whisper-large-v3-turbo, multipart. Returns transcript or null. */
    private suspend fun transcribeWithGroq(file: File): String? = withContext(Dispatchers.IO) {
        // The key is read again here; without one the call returns null and sends no request.
        val key = secure.groqKey ?: return@withContext null
        try {
            // A new client is built per call, allowing 30 s to connect and 60 s to read.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            // The multipart form carries the recorded file as audio/mp4, the model name and
            // language "fa".
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody("audio/mp4".toMediaType()))
                .addFormDataPart("model", "whisper-large-v3-turbo")
                .addFormDataPart("language", "fa")
                .build()
            val req = Request.Builder()
                .url(ServerConfig.transcriptionUrl)
                .header("Authorization", "Bearer $key")
                .post(body).build()
            // use closes the response. A non-2xx status gives null, and a missing body parses as
            // an empty object, so its absent text also ends as null.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val json = JSONObject(resp.body?.string() ?: "{}")
                json.optString("text", "").trim().ifEmpty { null }
            }
        } catch (e: Exception) {
            // Any network, I/O or JSON failure gives null, and the caller then reports that the
            // online attempt failed too.
            null
        }
    }

    /* ====================================================================
     *  Server-side brain usage
     * ==================================================================== */
    suspend fun refreshBrainUsage(): ApiResult<JSONObject> =
        withContext(Dispatchers.IO) { api.brainUsage() }
}
