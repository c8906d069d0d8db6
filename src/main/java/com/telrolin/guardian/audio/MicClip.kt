package com.telrolin.guardian.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.RandomAccessFile

/** One microphone recording (AAC .m4a) into [file], started at once. */
class MicClip(ctx: Context, val file: File) {
    private val out = RandomAccessFile(file, "rw")
    @Suppress("DEPRECATION")
    private val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()

    init {
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(64_000)
            rec.setAudioSamplingRate(44_100)
            rec.setOutputFile(out.fd)
            rec.prepare()
            rec.start()
        } catch (e: Exception) { rec.release(); out.close(); file.delete(); throw e }
    }

    /** Ends the recording; false (and the file dropped) when nothing was captured. */
    fun finish(): Boolean {
        // stop() throws when no audio was captured.
        val ok = try { rec.stop(); true } catch (_: Exception) { false }
        rec.release()
        try { out.close() } catch (_: Exception) { }
        if (!ok) file.delete()
        return ok
    }
}
