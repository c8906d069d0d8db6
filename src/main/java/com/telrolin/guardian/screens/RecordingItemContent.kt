package com.telrolin.guardian.screens

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.data.LocalRecording
import com.telrolin.guardian.ui.theme.LineGlow
import com.telrolin.guardian.ui.theme.LineSoft
import com.telrolin.guardian.ui.theme.Surface1
import com.telrolin.guardian.ui.theme.TextHigh
import com.telrolin.guardian.ui.theme.TextMid
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders one row of the recordings list. The row index is only valid against this same items
 * snapshot, which the list builder also uses for the row count.
 */
internal class RecordingItemContent(
    private val items:             List<LocalRecording>,
    private val playingPathState:  MutableState<String?>,
    private val player:            MediaPlayer,
    private val toDeleteState:     MutableState<LocalRecording?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val rec        = items[idx]
        // A row counts as playing only while playingPathState holds this file's absolute path. A
        // null path matches no row, so nothing is highlighted.
        val isPlaying  = getPlayingPath(playingPathState) == rec.file.absolutePath
        val playAction = PlayRecordingAction(rec, player, playingPathState)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Surface1, RoundedCornerShape(16.dp))
                .border(1.dp, if (isPlaying) LineGlow else LineSoft, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            IconButton(onClick = playAction, content = {
                PlayPauseIcon(isPlaying = isPlaying)
            })

            Spacer(modifier = Modifier.width(8.dp))

            Column(
                modifier              = Modifier.weight(1f),
                verticalArrangement   = Arrangement.Top,
                horizontalAlignment   = Alignment.Start
            ) {
                // Formatted with the device's default locale on every composition. Date takes
                // rec.modified as milliseconds since the epoch.
                val dateStr = SimpleDateFormat(
                    "d MMM yyyy, h:mm a", Locale.getDefault()
                ).format(Date(rec.modified))
                Text(dateStr, color = TextHigh, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle reads "Playing…" only on the highlighted row. Every other row reads
                // "Tap to play".
                Text(
                    text = "${rec.sizeKb} KB · ${if (isPlaying) "Playing…" else "Tap to play"}",
                    color = TextMid, fontSize = 12.sp
                )
            }

            // This button does not delete anything. Only toDeleteState is handed on.
            // DeleteRecordingAction or DismissDeleteAction later sets it back to null.
            IconButton(
                onClick = RequestDeleteAction(rec, toDeleteState),
                content = RecordingsScreenSingletons.lambda3
            )
        }
    }
}
