/*
 * Drives VoiceBrain end to end under Robolectric. JUnit builds a new instance for each test, so
 * every test gets its own local server, database, shop and brain, which close releases afterwards.
 * Speech comes in through hear, which passes recogniser JSON to the SpeechService that
 * startListening made current, and replies are collected from onReply. Coroutines on scope run on
 * the main looper, so they only advance when the looper is idled. Private members (pending,
 * recorder, startOnlineRecording) are reached by reflection under their names, so renaming them
 * makes the lookups throw.
 */
package com.raldavia.malyaar.voice

import android.app.Application
import android.content.Context
import android.media.MediaRecorder
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.raldavia.malyaar.data.Customer
import com.raldavia.malyaar.data.LocalDb
import com.raldavia.malyaar.data.SecureStore
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.SyncManager
import com.raldavia.malyaar.server.MalyaarServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowTextToSpeech
import org.vosk.android.SpeechService

/** The voice loop through VoiceBrain as AppState builds it, against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceBrainTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MalyaarServer.startLocal()
    /**
     * Read through the lambdas given to SyncManager and VoiceBrain each time they ask, so setting
     * it during a test changes their answer.
     */
    private var expired = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val db = LocalDb(context) { ByteArray(32) { 7 } }
    private val secure = SecureStore(context)
    private val api = MalyaarApi { secure.token }
    private val sync = SyncManager(context, db, api) { expired }
    private val brain = VoiceBrain(context, db, secure, api, sync, scope) { expired }
    private val replies = mutableListOf<String>()
    /**
     * Holds the id of a new shop whose shelves are seeded; startListening and startOnlineRecording
     * take it as the shop id.
     */
    private val shop = db.insertShop(Shop(name = "دکان کریم")).also { db.seedShelves(it) }

    init {
        brain.onReply = { replies += it }
    }

    @After fun close() { brain.shutdown(); scope.cancel(); db.close(); server.stop() }

    /** The model folder as VoskEngine.ensureModelReady leaves it once extracted. */
    private fun modelExtracted() {
        // Only an empty am/final.mdl is created; the download test shows this is treated as ready
        // unless a leftover zip is also present.
        File(brain.vosk.modelDir(), "am").mkdirs()
        File(brain.vosk.modelDir(), "am/final.mdl").writeText("")
    }

    /**
     * Throws a NullPointerException if no SpeechService is current, that is, before a successful
     * startListening; the text is placed into the JSON without escaping.
     */
    private fun hear(text: String) = SpeechService.current!!.hear("{\"text\": \"$text\"}")

    private fun awaitReply(prefix: String) {
        // Polls for up to 10 seconds: each round idles the main looper so queued coroutine work
        // runs, then sleeps, and on timeout check throws with the replies seen so far.
        val end = System.currentTimeMillis() + 10_000
        while (replies.none { it.startsWith(prefix) }) {
            check(System.currentTimeMillis() < end) { "no reply \"$prefix\" in $replies" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Stages a command as handleHeard does for a parsed one (the parser's sale words are emptied in the source). */
    private fun stage(cmd: VoiceCommand) =
        VoiceBrain::class.java.getDeclaredField("pending").apply { isAccessible = true }.set(brain, cmd)

    @Test fun heardCommandIsReadBackAndAConfirmedSaleIsRecordedOffline() {
        modelExtracted()
        brain.startListening(shop)
        hear("دالر چند است")
        // These replies are asserted right after hear without waiting, so they must be produced
        // inside the callback; only the confirmed sale needs awaitReply.
        assertEquals("نرخ را بگویم؟", replies.last())
        hear("نخیر")
        assertEquals("هیچ چیزی ثبت نشد.", replies.last())
        stage(VoiceCommand.Sale(500))
        hear("بله")
        awaitReply("اضافه شد")
        // single() also proves that exactly one sale was written.
        assertEquals(500L, db.listSales(shop).single().amount)
        assertEquals(500L, db.todayTotals(shop).first)
    }

    @Test fun expiredSubscriptionRefusesTheSaleWithTheRenewalNotice() {
        modelExtracted()
        // Set before listening, so the brain sees an expired subscription when the sale is
        // confirmed.
        expired = true
        brain.startListening(shop)
        stage(VoiceCommand.Sale(500))
        hear("بله")
        awaitReply("اشتراکت تمام شده")
        assertEquals(0, db.listSales(shop).size)
    }

    @Test fun aPaymentToANameSeveralCustomersContainIsNotRecorded() {
        modelExtracted()
        // Both customers' names contain the spoken name, so the payment cannot pick one of them
        // and nothing reaches the ledger.
        for (name in listOf("احمد کریمی", "احمد رحیمی")) db.insertCustomer(Customer(shopId = shop, number = db.nextCustomerNumber(shop), name = name))
        brain.startListening(shop)
        stage(VoiceCommand.Payment("احمد", 300))
        hear("بله")
        awaitReply("این نام در دفتر نیست")
        assertEquals(0, db.listNasyaAll(shop).size)
    }

    @Test fun withoutTheWholeModelItAsksForTheDownloadAndDoesNotListen() {
        // This first call runs with no model folder at all.
        brain.startListening(shop)
        // An extraction cut short leaves its zip copy behind.
        modelExtracted()
        File(context.filesDir, "vosk-model.zip").writeText("")
        brain.startListening(shop)
        val ask = "مدل صدا هنوز دانلود نشده — اول با انترنت دانلودش کن، بعد گوش می‌دهم."
        // Both calls give the same download request, and neither one starts listening.
        assertEquals(listOf(ask, ask), replies)
        assertFalse(brain.isListening)
    }

    @Test fun aMissHeardWhileRecordingOnlineLeavesThatRecordingToFinish() {
        val record = VoiceBrain::class.java.getDeclaredMethod("startOnlineRecording", Long::class.java).apply { isAccessible = true }
        // Started twice in a row; the first MediaRecorder has to be captured between the calls
        // because the field then holds the second.
        record.invoke(brain, shop)
        val first = VoiceBrain::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(brain) as MediaRecorder
        record.invoke(brain, shop)
        // Runs the main-looper tasks due within six seconds, and these must include releasing the
        // first recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).state)
    }

    @Test fun speakGoesThroughTextToSpeechAndTheMissingVoiceDownloadFails() {
        brain.init()
        // The engine reports ready, as a device's TTS service does after binding.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        brain.speak("سلام")
        assertEquals("سلام", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // The server has no Piper voice, so the background download ends as Failed.
        val end = System.currentTimeMillis() + 10_000
        // Polled without idling the looper, so the state has to change off the main thread, within
        // 10 seconds at most.
        while (brain.tts.downloadState !is PiperDownloadState.Failed) {
            check(System.currentTimeMillis() < end) { "download state ${brain.tts.downloadState}" }
            Thread.sleep(20)
        }
    }
}
