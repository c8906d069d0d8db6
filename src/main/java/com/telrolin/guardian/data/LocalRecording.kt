package com.telrolin.guardian.data

import java.io.File

/** A recording file in the app's private recordings folder (see RecordingsRepository). */
data class LocalRecording(
    val file: File,
    val name: String,
    val sizeKb: Long,
    val modified: Long
) {
    val sizeLabel: String get() = "$sizeKb KB"
    val dateMillis: Long get() = modified
}
