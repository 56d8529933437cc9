package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord
import kotlin.time.Instant

/**
 * One row of a timeline; a feeding is placed at its start, a diaper change at its record time.
 */
sealed interface TimelineEntry {
    val instant: Instant
    val id: String

    data class Feeding(val record: FeedingRecord) : TimelineEntry {
        override val instant: Instant get() = record.startedAt
        override val id: String get() = record.id
    }

    data class Diaper(val record: DiaperRecord) : TimelineEntry {
        override val instant: Instant get() = record.recordedAt
        override val id: String get() = record.id
    }
}
