package com.telrolin.guardian.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.telrolin.guardian.data.LocalRecording
import com.telrolin.guardian.data.RecordingsRepository

internal class DeleteRecordingAction(
    private val rec:              LocalRecording,
    private val player:           MediaPlayer,
    private val repo:             RecordingsRepository,
    private val playingPathState: MutableState<String?>,
    private val recordingsState:  MutableState<List<LocalRecording>>,
    private val toDeleteState:    MutableState<LocalRecording?>,
) : () -> Unit {

    override fun invoke() {
        // Stop playback first when the recording being deleted is the one playing
        if (getPlayingPath(playingPathState) == rec.file.absolutePath) {
            // Failures from stop or reset are ignored so the file is still deleted. MediaPlayer
            // can throw when it is in a state that forbids these calls.
            try { player.stop(); player.reset() } catch (e: Exception) {}
            setPlayingPath(playingPathState, null)
        }
        repo.delete(rec)
        // The list is reloaded from the repository instead of edited in place. This keeps the UI
        // matching what is actually stored.
        setRecordings(recordingsState, repo.list())
        setToDelete(toDeleteState, null)
    }
}
