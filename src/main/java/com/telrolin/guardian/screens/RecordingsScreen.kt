/*
 * Shows the audio recordings that a RecordingsRepository lists, lets the user play one at a time
 * through a single shared MediaPlayer, and deletes a recording only after a confirmation dialog.
 * Three pieces of Compose state drive the screen: recordings holds the listed files, playingPath
 * names the file the player is currently playing, and toDelete opens the dialog when it is
 * non-null. Row buttons call togglePlay, which either stops the current file or resets the player
 * and starts another one, and reports the result back through a setter lambda. The player is
 * released when the screen leaves composition.
 */
package com.telrolin.guardian.screens

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.data.LocalRecording
import com.telrolin.guardian.data.RecordingsRepository
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

/**
 * Lists the privately-stored audio the app captured (fake-call & witness
 * recordings) and lets the user play or delete it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The repository is remembered, so recompositions reuse one instance instead of building a new
    // one each time.
    val repo = remember { RecordingsRepository(context) }
    // repo.list() runs only on first composition. After that, the list is re-read only by the
    // delete confirmation, so files added while the screen is open stay hidden.
    var recordings by remember { mutableStateOf(repo.list()) }
    // This is the only record of what the player holds. It is null whenever nothing plays,
    // including after playback completes or fails.
    var playingPath by remember { mutableStateOf<String?>(null) }
    // One player serves every row. Starting another row reuses it through reset() in togglePlay
    // rather than creating a second player.
    val player = remember { MediaPlayer() }
    // A non-null value is what shows the confirmation dialog at the bottom of this function.
    var toDelete by remember { mutableStateOf<LocalRecording?>(null) }

    // The Unit key means the effect is set up once. Its onDispose releases the player when the
    // screen is removed, and any exception from release() is swallowed.
    DisposableEffect(Unit) {
        onDispose {
            try { player.release() } catch (_: Exception) {}
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Your recordings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = textHigh)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bgBlack,
                    titleContentColor = textHigh
                )
            )
        },
        containerColor = bgBlack
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Text(
                "Fake-call audio and sealed Witness Mode evidence (witness_*), stored privately on this phone. Witness evidence is also attached to your SOS alert for responders.",
                color = textMid,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(14.dp))

            // The empty state appears only when the repository returned no recordings, either at
            // first composition or after the last one was deleted.
            if (recordings.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 60.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Mic, null, Modifier.size(44.dp), tint = textDim)
                    Spacer(Modifier.height(10.dp))
                    Text("No recordings yet", color = textMid, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Answer a fake call, or arm Witness Mode in Safety Tools.",
                        color = textDim, fontSize = 13.sp
                    )
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Capturing the list once keeps the key lambda and the item content indexing
                    // the same snapshot.
                    val shown = recordings
                    // Each row is keyed by its absolute path, so rows keep their identity when the
                    // list is reloaded after a deletion.
                    items(
                        count       = shown.size,
                        key         = { shown[it].file.absolutePath }
                    ) { idx ->
                        val rec        = shown[idx]
                        // A row counts as playing only while playingPath holds this file's absolute path. A
                        // null path matches no row, so nothing is highlighted.
                        val isPlaying  = playingPath == rec.file.absolutePath
                        // The border switches to lineGlow for the row whose path matches
                        // playingPath, so at most one row glows at a time.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(surface1, RoundedCornerShape(16.dp))
                                .border(1.dp, if (isPlaying) lineGlow else lineSoft, RoundedCornerShape(16.dp))
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment     = Alignment.CenterVertically
                        ) {
                            // The current playingPath is passed by value along with a setter.
                            // togglePlay compares the two to decide whether this tap stops
                            // playback or starts it.
                            IconButton(onClick = { togglePlay(player, { playingPath = it }, rec, playingPath) }) {
                                // This uses the same path comparison as isPlaying, so the playing
                                // row shows Stop and every other row shows PlayArrow.
                                Icon(
                                    if (playingPath == rec.file.absolutePath) Icons.Default.Stop else Icons.Default.PlayArrow,
                                    contentDescription = "Play",
                                    tint = ok
                                )
                            }

                            Spacer(modifier = Modifier.width(8.dp))

                            // weight(1f) gives the text column all remaining width, which pushes
                            // the delete button to the row's end.
                            Column(
                                modifier              = Modifier.weight(1f),
                                verticalArrangement   = Arrangement.Top,
                                horizontalAlignment   = Alignment.Start
                            ) {
                                Text(rec.file.name, color = textHigh, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                // The pattern gives a day number, a short month name and a 12-hour
                                // time with an AM/PM marker, formatted in the device's default
                                // locale.
                                Text(
                                    rec.sizeLabel +
                                        " · ${java.text.SimpleDateFormat("d MMM · h:mm a", java.util.Locale.getDefault()).format(rec.dateMillis)}",
                                    color = textDim, fontSize = 11.sp
                                )
                            }

                            // This button does not delete anything. Only toDelete is set.
                            IconButton(onClick = { toDelete = rec }) {
                                Icon(Icons.Default.Delete, "Delete", tint = sosRed)
                            }
                        }
                    }
                }
            }
        }
    }

    // Delete confirmation
    toDelete?.let { rec ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    // Stop playback first when the recording being deleted is the one playing
                    if (playingPath == rec.file.absolutePath) {
                        // stop() followed by reset() returns the player to its idle state before
                        // the file is removed, so a later togglePlay can set a new data source.
                        try { player.stop(); player.reset() } catch (_: Exception) {}
                        // After the playing path is cleared, the delete handler removes the file,
                        // re-reads the list so the row disappears, and closes the dialog.
                        playingPath = null
                    }
                    repo.delete(rec)
                    recordings = repo.list()
                    toDelete = null
                }) { Text("Delete", color = sosRed) }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) { Text("Cancel", color = textMid) }
            },
            title = { Text("Delete recording?") },
            text = { Text("This removes the recording from this phone. It cannot be undone.") },
            containerColor = surface1
        )
    }
}

/**
 * Toggles playback for one recording. If rec is the file currently playing, the player is stopped.
 * Otherwise the player is reset, loaded with rec's file and started. Every outcome is reported
 * through setPlaying, and this function never reads Compose state directly.
 */
private fun togglePlay(
    player: MediaPlayer,
    setPlaying: (String?) -> Unit,
    rec: LocalRecording,
    currentPlaying: String?
) {
    try {
        // A match here means the user tapped Stop on the playing row.
        if (currentPlaying == rec.file.absolutePath) {
            player.stop(); player.reset(); setPlaying(null)
        } else {
            // reset() is needed first because setDataSource is only valid in the idle state.
            // Calling it on a player that is playing or has completed would throw.
            player.reset()
            player.setDataSource(rec.file.absolutePath)
            // When the file ends, this listener clears the path so the row's icon returns to
            // PlayArrow. The player stays in its completed state until the next reset().
            player.setOnCompletionListener { setPlaying(null) }
            // prepare() is the synchronous variant, so start() can follow directly on the next
            // line.
            player.prepare()
            player.start()
            // The path is recorded only after start() returns, so a failure in any earlier step
            // never marks the row as playing.
            setPlaying(rec.file.absolutePath)
        }
    } catch (e: Exception) {
        // Any failure, such as a missing or unreadable file or an illegal player state, clears the
        // path so no row is left showing Stop.
        setPlaying(null)
    }
}
