package com.bravatec.babyfeeding.data

import com.bravatec.babyfeeding.db.App_settings
import com.bravatec.babyfeeding.db.Diaper_record
import com.bravatec.babyfeeding.db.Feeding_record
import com.bravatec.babyfeeding.domain.AppSettings
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.DiaperType
import com.bravatec.babyfeeding.domain.FeedingRecord
import kotlin.time.Instant

/**
 * Null finished_at and volume_ml stay null, as startFeeding writes them.
 */
internal fun Feeding_record.toDomain() = FeedingRecord(
    id = id,
    startedAt = Instant.fromEpochMilliseconds(started_at),
    finishedAt = finished_at?.let { Instant.fromEpochMilliseconds(it) },
    volumeMl = volume_ml?.toInt(),
    createdAt = Instant.fromEpochMilliseconds(created_at),
    updatedAt = Instant.fromEpochMilliseconds(updated_at),
)

internal fun Diaper_record.toDomain() = DiaperRecord(
    id = id,
    recordedAt = Instant.fromEpochMilliseconds(recorded_at),
    // Stored names that no longer match a known type fall back to UNKNOWN
    type = DiaperType.entries.firstOrNull { it.name == type } ?: DiaperType.UNKNOWN,
    changed = changed != 0L,
    note = note,
    createdAt = Instant.fromEpochMilliseconds(created_at),
    updatedAt = Instant.fromEpochMilliseconds(updated_at),
)

/**
 * Any non-zero flag reads as true, which matches the 1/0 written by updateSettings.
 */
internal fun App_settings.toDomain() = AppSettings(
    feedingIntervalMinutes = feeding_interval_minutes.toInt(),
    notificationsEnabled = notifications_enabled != 0L,
)
