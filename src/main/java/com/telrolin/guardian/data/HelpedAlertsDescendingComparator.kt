package com.telrolin.guardian.data

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Newest-first ordering by startedAt. */

private class HelpedAlertsDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as com.telrolin.guardian.model.SosAlert).startedAt, (a as com.telrolin.guardian.model.SosAlert).startedAt)
}
