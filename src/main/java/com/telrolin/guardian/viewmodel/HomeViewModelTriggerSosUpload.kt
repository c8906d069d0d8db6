package com.telrolin.guardian.viewmodel

import java.io.File

internal suspend fun uploadWitnessSegments(
    files: List<File>,
    model: HomeViewModel,
    id: String
) {
    files.forEachIndexed { idx, f ->
        try {
            // The list position is passed as the segment index, so list order matters.
            model.sos.uploadWitnessSegment(id, f, idx)
        } catch (e: Exception) {
            // best effort: keep going
        }
    }
}
