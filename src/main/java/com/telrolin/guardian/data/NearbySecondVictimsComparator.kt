package com.telrolin.guardian.data

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

// Ascending order by the Int second component of each Pair.

private class NearbySecondVictimsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Pair<*, *>).second as Int, (b as Pair<*, *>).second as Int)
}
