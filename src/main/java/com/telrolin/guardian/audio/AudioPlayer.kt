package com.telrolin.guardian.audio

import android.media.AudioAttributes
import android.media.MediaPlayer

/** Plays a list of audio clips (URLs or paths) one after another with MediaPlayer. */
class AudioPlayer {

    private var player: MediaPlayer? = null
    private var urls: List<String> = emptyList()
    private var onIndexChange: (Int) -> Unit = {}
    private var onFinished: () -> Unit = {}

    fun setOnIndexChange(listener: (Int) -> Unit) { onIndexChange = listener }
    fun setOnFinished(listener: () -> Unit) { onFinished = listener }

    fun play(urls: List<String>, startIndex: Int = 0) {
        stop()
        this.urls = urls
        playAt(startIndex)
    }

    private fun playAt(index: Int) {
        release()
        if (index !in urls.indices) { onFinished(); return }
        onIndexChange(index)
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            mp.setDataSource(urls[index])
            mp.setOnPreparedListener { if (player === it) it.start() }
            mp.setOnCompletionListener { if (player === it) playAt(index + 1) }
            // A clip that fails is skipped.
            mp.setOnErrorListener { p, _, _ -> if (player === p) playAt(index + 1); true }
            mp.prepareAsync()
        } catch (_: Exception) {
            playAt(index + 1)
        }
    }

    fun stop() {
        urls = emptyList()
        release()
    }

    private fun release() {
        val p = player ?: return
        player = null
        try { p.stop() } catch (_: Exception) {}
        try { p.release() } catch (_: Exception) {}
    }
}
