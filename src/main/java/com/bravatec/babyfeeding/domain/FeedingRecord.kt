/*
 * Immutable feeding entry; a null finishedAt means no finish time is recorded, and timestamps
 * default to startedAt.
 */
package com.bravatec.babyfeeding.domain

import kotlin.time.Instant

data class FeedingRecord(
    val id: String,
    val startedAt: Instant,
    val finishedAt: Instant? = null,
    val volumeMl: Int? = null,
    val createdAt: Instant = startedAt,
    val updatedAt: Instant = startedAt,
)
