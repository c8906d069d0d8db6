package com.telrolin.guardian.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Records the microphone in short AAC .m4a segments and hands each finished one to [onSegment]
 * with its sequence number (0, 1, 2...).
 */
class SegmentRecorder(private val context: Context, private val onSegment: (File, Int) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var clip: MicClip? = null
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
        clip = MicClip(context, f)
        handler.postDelayed(roll, SEGMENT_MS)
    }

    private fun finishSegment() {
        val c = clip ?: return
        clip = null
        // A segment with nothing captured is dropped.
        if (c.finish()) onSegment(c.file, seq++)
    }

    private companion object {
        const val SEGMENT_MS = 10_000L
    }
}
