/*
 * Lists and deletes recording files kept in a recordings folder inside the app's internal files
 * directory.
 */
package com.telrolin.guardian.data

import android.content.Context
import java.io.File

/** Recordings are stored on-device only (private app dir). */
class RecordingsRepository(private val context: Context) {

    private fun dir() = File(context.filesDir, "recordings").apply { mkdirs() }

    /**
     * Empty files are skipped, and sizes are whole KiB, so 2047 bytes gives 1.
     */
    fun list(): List<LocalRecording> =
        dir().listFiles { f -> f.isFile && f.length() > 0 }
            ?.sortedByDescending { it.lastModified() }
            ?.map { LocalRecording(it, it.name, it.length() / 1024, it.lastModified()) }
            ?: emptyList()

    /**
     * Returns false when the file was not removed or when deletion threw.
     */
    fun delete(rec: LocalRecording): Boolean = try {
        rec.file.delete()
    } catch (e: Exception) {
        false
    }
}
