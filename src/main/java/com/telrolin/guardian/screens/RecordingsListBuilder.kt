package com.telrolin.guardian.screens

import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telrolin.guardian.data.LocalRecording

internal class RecordingsListBuilder(
    private val recordingsState: MutableState<List<LocalRecording>>,
    private val playingPathState: MutableState<String?>,
    private val player: MediaPlayer,
    private val toDeleteState: MutableState<LocalRecording?>,
) : (LazyListScope) -> Unit {

    override fun invoke(receiver: LazyListScope) {
        // The state is read once, so the count, keys, content types and row content all index the
        // same list. Separate reads could disagree if the state changed in between.
        val items = getRecordings(recordingsState)
        receiver.items(
            count       = items.size,
            key         = RecordingKeyOf(RecordingKey, items),
            contentType = RecordingContentTypeOf(RecordingContentType, items),
            content     = RecordingItemContent(items, playingPathState, player, toDeleteState)
        )
    }
}
