package com.bravatec.babyfeeding.domain

import kotlin.time.Instant

/**
 * From predictNextFeeding, nextAt and intervalMinutes are null only when there are no records.
 */
data class FeedingPrediction(
    val nextAt: Instant?,
    val intervalMinutes: Int?,
    val basedOnAverage: Boolean,
)
