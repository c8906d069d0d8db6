package com.telrolin.guardian.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Records the microphone in short AAC .m4a segments and hands each finished one to [onSegment]
 * with its sequence number (0, 1, 2...).
 */
class SegmentRecorder(private val context: Context, private val onSegment: (File, Int) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var seq = 0
    private var running = false
    private val roll = Runnable {
        finishSegment()
        if (running) try { beginSegment() } catch (_: Exception) { running = false }
    }

    /** Throws when the microphone can't be opened. */
    fun start() {
        if (running) return
        running = true
        try { beginSegment() } catch (e: Exception) { running = false; throw e }
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacks(roll)
        finishSegment()
    }

    private fun beginSegment() {
        val f = File(context.cacheDir, "sos_seg_${System.currentTimeMillis()}_$seq.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) { r.release(); f.delete(); throw e }
        recorder = r; file = f
        handler.postDelayed(roll, SEGMENT_MS)
    }

    private fun finishSegment() {
        val r = recorder ?: return
        val f = file
        recorder = null; file = null
        // stop() throws when nothing was captured; such a segment is dropped.
        val ok = try { r.stop(); true } catch (_: Exception) { false }
        r.release()
        if (ok && f != null && f.length() > 0) onSegment(f, seq++) else f?.delete()
    }

    private companion object {
        const val SEGMENT_MS = 10_000L
    }
}
