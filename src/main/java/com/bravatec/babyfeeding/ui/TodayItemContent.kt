/*
 * Draws one timeline row as a feeding card or a diaper card, depending on the entry type.
 * TimelineEntryItem wraps its single entry in a one-element list held by TodayItemContent and
 * draws index 0. The holder and each edit action are remembered against their inputs, so a new one
 * is built only when the entry, the time or a callback changes.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.time.Instant

private class TodayItemContent(
    private val items: List<TimelineEntry>,
    private val currentInstant: Instant,
    private val onEditFeeding: (TimelineEntry.Feeding) -> Unit,
    private val onEditDiaper: (TimelineEntry.Diaper) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Only feeding cards receive currentInstant; diaper cards get just the record and the
        // action.
        when (val entry = items[index]) {
            is TimelineEntry.Feeding -> {
                val action = remember(onEditFeeding, entry) { FeedingEditAction(onEditFeeding, entry) }
                FeedingRecordCard(entry.record, currentInstant, action)
            }

            is TimelineEntry.Diaper -> {
                val action = remember(onEditDiaper, entry) { DiaperEditAction(onEditDiaper, entry) }
                DiaperRecordCard(entry.record, action)
            }
        }
    }
}

// One timeline row, drawn by TodayItemContent.
@Composable
fun LazyItemScope.TimelineEntryItem(
    entry: TimelineEntry,
    currentInstant: Instant,
    onEditFeeding: (TimelineEntry.Feeding) -> Unit,
    onEditDiaper: (TimelineEntry.Diaper) -> Unit,
) {
    val content = remember(entry, currentInstant, onEditFeeding, onEditDiaper) {
        TodayItemContent(listOf(entry), currentInstant, onEditFeeding, onEditDiaper)
    }
    with(content) { Item(0) }
}
