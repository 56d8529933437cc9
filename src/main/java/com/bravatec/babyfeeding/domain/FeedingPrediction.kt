package com.bravatec.babyfeeding.domain

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * From predictNextFeeding, nextAt and intervalMinutes are null only when there are no records.
 */
data class FeedingPrediction(
    val nextAt: Instant?,
    val intervalMinutes: Int?,
    val basedOnAverage: Boolean,
)

fun predictNextFeeding(
    records: List<FeedingRecord>,
    fixedIntervalMinutes: Int,
    now: Instant,
): FeedingPrediction {
    // With no records there is nothing to measure from, so every field is empty.
    val latest = records.maxByOrNull { it.finishedAt ?: it.startedAt } ?: return FeedingPrediction(null, null, false)
    // Only finished feedings count. The three with the latest start give at most two gaps.
    val recent = records
        .mapNotNull { record -> record.finishedAt?.let { record.startedAt to it } }
        .sortedByDescending { it.first }
        .take(3)

    // Gap from the end of each feeding to the start of the following one
    val average = if (recent.size == 3) {
        recent
            .zipWithNext { newer, older ->
                (newer.first - older.second).inWholeMinutes.toInt()
            }
            .filter { it > 0 }
            .takeIf { it.isNotEmpty() }
            ?.average()
            ?.roundToInt()
    } else {
        null
    }

    val expected = fixedIntervalMinutes
    // The recent average only replaces the configured interval when it differs by more than 45 minutes
    val useAverage = average != null && abs(average - expected) > 45
    // For example, gaps of 240 and 250 average 245. That is 65 away from 180, so 245 is used.
    val interval = if (useAverage) average else expected
    // An unfinished latest feeding is measured from its start.
    val last = latest.finishedAt ?: latest.startedAt
    return FeedingPrediction(last + interval.toDuration(DurationUnit.MINUTES), interval, useAverage)
}
