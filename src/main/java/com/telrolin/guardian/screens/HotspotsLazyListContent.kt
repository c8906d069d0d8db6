package com.telrolin.guardian.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telrolin.guardian.data.HotspotRepository
import com.telrolin.guardian.model.Hotspot

internal fun HotspotsLazyListContent(
    zones: MutableState<List<Hotspot>>,
    repo: HotspotRepository,
    lazyColumn: LazyListScope,
) {
    val items = zones.value
    // Keys rows by id so they keep their state across list changes; ids must be unique or
    // LazyColumn throws.
    lazyColumn.items(
        count = items.size,
        key = { index -> items[index].id },
        contentType = { null },
        itemContent = HotspotItemContent(items, repo, zones),
    )
}
