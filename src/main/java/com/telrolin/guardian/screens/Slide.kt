/*
 * Holds one slide's emoji, title and body text as immutable strings.
 */
package com.telrolin.guardian.screens

/**
 * Being a data class, equality compares all three fields.
 */
data class Slide(
    val emoji: String,
    val title: String,
    val body: String,
)
