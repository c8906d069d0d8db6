package com.telrolin.guardian.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Transaction

// Atomic read-then-write so a URL is added and counted only once.
private class RecordEvidenceUrlTransaction(
    private val evidence: DocumentReference,
    private val field: String,
    private val url: String,
    private val alert: DocumentReference,
    private val counterField: String,
) : Transaction.Function<Void?> {
    override fun apply(tx: Transaction): Void? {
        val snap = tx.get(evidence)
        @Suppress("UNCHECKED_CAST")
        val existing = if (snap.exists()) (snap.get(field) as? List<String>) ?: emptyList() else emptyList()
        if (existing.contains(url)) return null
        tx.set(evidence, mapOf(field to FieldValue.arrayUnion(url)), SetOptions.merge())
        tx.update(alert, counterField, FieldValue.increment(1L))
        return null
    }
}
