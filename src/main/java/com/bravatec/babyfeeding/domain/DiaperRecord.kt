/*
 * Immutable diaper log entry; its created and updated times default to recordedAt unless passed.
 */
package com.bravatec.babyfeeding.domain

import kotlin.time.Instant

data class DiaperRecord(
    val id: String,
    val recordedAt: Instant,
    val type: DiaperType = DiaperType.UNKNOWN,
    val changed: Boolean = true,
    val note: String = "",
    val createdAt: Instant = recordedAt,
    val updatedAt: Instant = recordedAt,
)
