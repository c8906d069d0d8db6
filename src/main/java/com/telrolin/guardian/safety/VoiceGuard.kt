/*
 * Runs a foreground microphone service that loops the platform speech recognizer and raises an SOS
 * through SosBus when partial or final results contain the phrase. Each listening round ends in
 * onResults or onError, and these post the next round one second later through the shared relisten
 * runnable on the main looper. A pause request stops the service to free the microphone, and
 * onDestroy clears the flag, the pending restart and the recognizer.
 */
package com.telrolin.guardian.safety

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Voice Guard: while on, listens with the phone's speech recognition for the SOS phrase and then
 * raises an SOS. A notification shows the whole time; nothing that is heard is kept.
 */
class VoiceGuard : Service() {
    companion object {
        /** The SOS phrase (named in the Voice Guard disclosure). */
        const val PHRASE = "help me guardian"
        private const val ACTION_PAUSE = "vg_pause"
        private const val CH = "voice_guard_v1"
        private const val NID = 90141

        /**
         * Set in onCreate and cleared in onDestroy, so pauseIfRunning does not create a stopped
         * service only to stop it.
         */
        @Volatile var serviceRunning = false
            private set

        fun start(ctx: Context) {
            val i = Intent(ctx, VoiceGuard::class.java)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /** Releases the microphone (for an SOS recording); the app starts it again on resume. */
        fun pauseIfRunning(ctx: Context) {
            if (serviceRunning) ctx.startService(Intent(ctx, VoiceGuard::class.java).setAction(ACTION_PAUSE))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private val relisten = Runnable { listen() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() { super.onCreate(); serviceRunning = true }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A pause arrives through startService, so it stops before any startForeground, and
        // START_NOT_STICKY tells the system not to recreate the service.
        if (intent?.action == ACTION_PAUSE) { stopSelf(); return START_NOT_STICKY }
        try { startMicForeground(this, NID, buildNotification()) } catch (_: Exception) { }
        // A repeated start command while a recognizer exists does not begin a second round.
        if (recognizer == null) listen()
        return START_STICKY
    }

    override fun onDestroy() {
        serviceRunning = false
        handler.removeCallbacks(relisten)
        try { recognizer?.destroy() } catch (_: Exception) { }
        recognizer = null
        super.onDestroy()
    }

    private fun listen() {
        try {
            // One recognizer is created and reused for every round, and the field keeps it for
            // onDestroy.
            val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this)
                .also { it.setRecognitionListener(listener); recognizer = it }
            r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true))
        } catch (_: Exception) { again() }
    }

    private fun again() {
        // Removing first keeps at most one restart pending, even when several callbacks call again
        // in the same round.
        handler.removeCallbacks(relisten)
        handler.postDelayed(relisten, 1000L)
    }

    /** Looks for the phrase in what was recognised; the text is dropped right after. */
    private fun heard(b: Bundle?): Boolean {
        val said = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
        // Each candidate is lowercased and searched for the phrase as a substring, so "Please help
        // me Guardian now" matches.
        if (said.none { it.lowercase().contains(PHRASE) }) return false
        // Cancelling at the first match stops the rest of the round, so that utterance's final
        // results do not raise a second SOS.
        try { recognizer?.cancel() } catch (_: Exception) { }
        SosBus.requestSos("voice_guard")
        again()
        return true
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) { if (!heard(results)) again() }
        // A miss here leaves the round running until its final result or error.
        override fun onPartialResults(partialResults: Bundle?) { heard(partialResults) }
        override fun onError(error: Int) { again() }
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun buildNotification(): Notification = micForegroundNotification(
        CH, "Voice Guard", "Voice Guard is listening", "Say “$PHRASE” to send an SOS. Nothing is recorded or kept.")
}
