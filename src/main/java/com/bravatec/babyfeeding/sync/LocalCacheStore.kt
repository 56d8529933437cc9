/*
 * Copies a server SyncSnapshot into the local database. It wipes every feeding and diaper row,
 * inserts the snapshot's records and upserts the single settings row. clearAll wipes the same rows
 * and resets settings to defaults. Timestamps arrive as ISO strings and are stored as epoch
 * milliseconds.
 */
package com.bravatec.babyfeeding.sync

import com.bravatec.babyfeeding.db.BabyFeedingDatabase
import com.bravatec.babyfeeding.domain.DiaperType
import com.bravatec.babyfeeding.network.SyncSnapshot
import kotlin.time.Instant

class LocalCacheStore(
    private val database: BabyFeedingDatabase,
) {
    fun replaceSnapshot(snapshot: SyncSnapshot) {
        // Everything runs in one transaction, so readers never see a half-replaced cache. If any
        // Instant.parse throws, the deletes roll back too.
        database.transaction {
            database.feedingQueries.deleteAll()
            database.diaperQueries.deleteAll()
            // updatedAt fills both of the last two timestamp columns. A null finishedAt or
            // volumeMl is stored as null.
            snapshot.feedings.forEach { record ->
                database.feedingQueries.insertRecord(
                    record.id,
                    Instant.parse(record.startedAt).toEpochMilliseconds(),
                    record.finishedAt?.let { Instant.parse(it).toEpochMilliseconds() },
                    record.volumeMl?.toLong(),
                    Instant.parse(record.updatedAt).toEpochMilliseconds(),
                    Instant.parse(record.updatedAt).toEpochMilliseconds(),
                )
            }
            // The changed flag is stored as 1 or 0, the same way notificationsEnabled is stored
            // below.
            snapshot.diapers.forEach { record ->
                database.diaperQueries.insertRecord(
                    record.id,
                    Instant.parse(record.recordedAt).toEpochMilliseconds(),
                    // Types not known to DiaperType are stored as "UNKNOWN".
                    runCatching { DiaperType.valueOf(record.type).name }.getOrDefault("UNKNOWN"),
                    if (record.changed) 1L else 0L,
                    record.note,
                    Instant.parse(record.updatedAt).toEpochMilliseconds(),
                    Instant.parse(record.updatedAt).toEpochMilliseconds(),
                )
            }
            database.settingsQueries.upsertSettings(
                snapshot.settings.feedingIntervalMinutes,
                if (snapshot.settings.notificationsEnabled) 1L else 0L,
            )
        }
    }

    fun clearAll() {
        database.transaction {
            database.feedingQueries.deleteAll()
            database.diaperQueries.deleteAll()
            // Settings are upserted rather than deleted. This leaves a row with a 180-minute
            // feeding interval and notifications on (1L), in the same argument order as
            // replaceSnapshot.
            database.settingsQueries.upsertSettings(180L, 1L)
        }
    }
}
