package com.bravatec.babyfeeding.data

import com.bravatec.babyfeeding.db.App_settings
import com.bravatec.babyfeeding.db.BabyFeedingDatabase
import com.bravatec.babyfeeding.db.Diaper_record
import com.bravatec.babyfeeding.db.Feeding_record
import com.bravatec.babyfeeding.domain.AppSettings
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.DiaperType
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.domain.validateCompletedFeeding
import kotlin.time.Instant

class BabyFeedingRepository(private val database: BabyFeedingDatabase) : FeedingRepository {
    /**
     * Each call runs the query again and maps every row, so no results are cached between calls.
     */
    override fun allFeedings(): List<FeedingRecord> =
        database.feedingQueries.selectAll().executeAsList().map { it.toDomain() }

    /**
     * executeAsOneOrNull throws if selectActive yields more than one row, so this relies on at
     * most one active row existing.
     */
    override fun activeFeeding(): FeedingRecord? =
        database.feedingQueries.selectActive().executeAsOneOrNull()?.toDomain()

    override fun allDiapers(): List<DiaperRecord> =
        database.diaperQueries.selectAll().executeAsList().map { it.toDomain() }

    override fun startFeeding(id: String, at: Instant) {
        // The active check and the insert share one transaction. If a feeding is already active,
        // check throws IllegalStateException and nothing is inserted. The new row has a null
        // finish time and null volume, and all three timestamps equal `at`.
        database.transaction {
            check(activeFeeding() == null) { "A feeding is already active" }
            database.feedingQueries.insertRecord(
                id = id,
                started_at = at.toEpochMilliseconds(),
                finished_at = null,
                volume_ml = null,
                created_at = at.toEpochMilliseconds(),
                updated_at = at.toEpochMilliseconds(),
            )
        }
    }

    override fun finishFeeding(id: String, at: Instant, volumeMl: Int) {
        // An unknown id throws before any validation runs. The stored startedAt, not a caller
        // value, bounds the finish time.
        val feeding = findFeeding(id) ?: throw IllegalArgumentException("Feeding does not exist")
        val result = validateCompletedFeeding(feeding.startedAt, at, volumeMl)
        // The validator's result object is the error, and its toString becomes the exception
        // message.
        require(result == null) { result.toString() }
        // Only the finish time, volume and updated_at change; created_at keeps its stored value.
        database.feedingQueries.finishRecord(
            finished_at = at.toEpochMilliseconds(),
            volume_ml = volumeMl.toLong(),
            updated_at = at.toEpochMilliseconds(),
            id = id,
        )
    }

    override fun addFeeding(record: FeedingRecord) {
        // Only completed records are accepted here. createdAt and updatedAt are stored exactly as
        // the record carries them.
        val finishedAt = record.finishedAt ?: throw IllegalArgumentException("Completed feeding requires a finish time")
        val volumeMl = record.volumeMl ?: throw IllegalArgumentException("Completed feeding requires a volume")
        val result = validateCompletedFeeding(record.startedAt, finishedAt, volumeMl)
        require(result == null) { result.toString() }
        database.feedingQueries.insertRecord(
            id = record.id,
            started_at = record.startedAt.toEpochMilliseconds(),
            finished_at = finishedAt.toEpochMilliseconds(),
            volume_ml = volumeMl.toLong(),
            created_at = record.createdAt.toEpochMilliseconds(),
            updated_at = record.updatedAt.toEpochMilliseconds(),
        )
    }

    override fun updateFeeding(record: FeedingRecord) {
        // This follows the same completeness and validation rules as addFeeding. createdAt is not
        // written, so the stored creation time is kept.
        val finishedAt = record.finishedAt ?: throw IllegalArgumentException("Completed feeding requires a finish time")
        val volumeMl = record.volumeMl ?: throw IllegalArgumentException("Completed feeding requires a volume")
        val result = validateCompletedFeeding(record.startedAt, finishedAt, volumeMl)
        require(result == null) { result.toString() }
        database.feedingQueries.updateRecord(
            started_at = record.startedAt.toEpochMilliseconds(),
            finished_at = finishedAt.toEpochMilliseconds(),
            volume_ml = volumeMl.toLong(),
            updated_at = record.updatedAt.toEpochMilliseconds(),
            id = record.id,
        )
    }

    override fun deleteFeeding(id: String) { database.feedingQueries.deleteRecord(id) }

    override fun addDiaper(record: DiaperRecord) {
        database.diaperQueries.insertRecord(
            id = record.id,
            recorded_at = record.recordedAt.toEpochMilliseconds(),
            type = record.type.name,
            changed = if (record.changed) 1L else 0L,
            note = record.note,
            created_at = record.createdAt.toEpochMilliseconds(),
            updated_at = record.updatedAt.toEpochMilliseconds(),
        )
    }

    override fun updateDiaper(record: DiaperRecord) {
        // recordedAt, type, changed, note and updatedAt are rewritten; createdAt keeps its stored
        // value.
        database.diaperQueries.updateRecord(
            recorded_at = record.recordedAt.toEpochMilliseconds(),
            type = record.type.name,
            changed = if (record.changed) 1L else 0L,
            note = record.note,
            updated_at = record.updatedAt.toEpochMilliseconds(),
            id = record.id,
        )
    }

    override fun deleteDiaper(id: String) { database.diaperQueries.deleteRecord(id) }

    override fun settings(): AppSettings =
        database.settingsQueries.selectSettings().executeAsOneOrNull()?.toDomain()
            ?: AppSettings()

    override fun updateSettings(settings: AppSettings) {
        // An interval of zero or less throws IllegalArgumentException before anything is written.
        require(settings.feedingIntervalMinutes > 0) { "Interval must be positive" }
        database.settingsQueries.upsertSettings(
            feeding_interval_minutes = settings.feedingIntervalMinutes.toLong(),
            notifications_enabled = if (settings.notificationsEnabled) 1L else 0L,
        )
    }

    /**
     * Used only by finishFeeding to read the stored start time.
     */
    private fun findFeeding(id: String): FeedingRecord? =
        database.feedingQueries.selectById(id).executeAsOneOrNull()?.toDomain()
}

/**
 * volume_ml is read as a Long, and toInt keeps its low 32 bits. Every value this class writes
 * comes from an Int, so it round-trips unchanged.
 */
internal fun Feeding_record.toDomain() = FeedingRecord(
    id = id,
    startedAt = Instant.fromEpochMilliseconds(started_at),
    finishedAt = finished_at?.let { Instant.fromEpochMilliseconds(it) },
    volumeMl = volume_ml?.toInt(),
    createdAt = Instant.fromEpochMilliseconds(created_at),
    updatedAt = Instant.fromEpochMilliseconds(updated_at),
)

/**
 * changed reads any nonzero value as true, matching the 1/0 written by addDiaper and updateDiaper.
 */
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
 * A nonzero notifications_enabled means true. The interval is narrowed back to Int from the Long
 * that updateSettings wrote.
 */
internal fun App_settings.toDomain() = AppSettings(
    feedingIntervalMinutes = feeding_interval_minutes.toInt(),
    notificationsEnabled = notifications_enabled != 0L,
)
