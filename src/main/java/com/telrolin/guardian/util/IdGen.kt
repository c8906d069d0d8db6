package com.telrolin.guardian.util

import java.security.SecureRandom

object IdGen {
    // No 0/O or 1/I, so the ID on the card reads back without mistakes.
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    /** A short public Guardian ID for the profile card, e.g. "GRD-7K3QX9". */
    fun guardianId(): String = "GRD-" + String(CharArray(6) { ALPHABET[random.nextInt(ALPHABET.length)] })
}
