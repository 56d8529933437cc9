/*
 * Records feeding, diaper and settings changes locally and also queues each one for sync. Each
 * overridden write calls the local repository first, then builds a JSON payload and hands the sync
 * engine a command with a fresh operation id, so a local write that throws queues nothing. Members
 * not overridden go straight to the local repository through delegation and queue nothing.
 */
package com.bravatec.babyfeeding.sync

import com.bravatec.babyfeeding.data.FeedingRepository
import com.bravatec.babyfeeding.domain.AppSettings
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.network.CommandRequest

import kotlin.time.Instant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SyncedFeedingRepository(
    private val localRepository: FeedingRepository,
    private val syncEngine: SyncEngine,
) : FeedingRepository by localRepository {
    /**
     * Times go out as Instant.toString text in ISO-8601 form.
     */
    override fun startFeeding(id: String, at: Instant) {
        localRepository.startFeeding(id, at)
        enqueue("feeding.start", buildJsonObject {
            put("id", id)
            put("startedAt", at.toString())
        })
    }

    override fun finishFeeding(id: String, at: Instant, volumeMl: Int) {
        localRepository.finishFeeding(id, at, volumeMl)
        enqueue("feeding.finish", buildJsonObject {
            put("id", id)
            put("finishedAt", at.toString())
            put("volumeMl", volumeMl)
        })
    }

    override fun addFeeding(record: FeedingRecord) {
        localRepository.addFeeding(record)
        enqueue("feeding.createBackfill", buildJsonObject {
            put("id", record.id)
            put("startedAt", record.startedAt.toString())
            // requireNotNull throws IllegalArgumentException if the finish time or volume is
            // missing, and by then the local add has already run.
            put("finishedAt", requireNotNull(record.finishedAt).toString())
            put("volumeMl", requireNotNull(record.volumeMl))
        })
    }

    override fun updateFeeding(record: FeedingRecord) {
        localRepository.updateFeeding(record)
        enqueue("feeding.update", buildJsonObject {
            put("id", record.id)
            put("startedAt", record.startedAt.toString())
            // Same rule as the backfill: an update must describe a finished feeding with a volume.
            put("finishedAt", requireNotNull(record.finishedAt).toString())
            put("volumeMl", requireNotNull(record.volumeMl))
        })
    }

    override fun deleteFeeding(id: String) {
        localRepository.deleteFeeding(id)
        enqueue("feeding.delete", buildJsonObject { put("id", id) })
    }

    override fun addDiaper(record: DiaperRecord) {
        localRepository.addDiaper(record)
        // Create and update share toPayload, so both send the same set of diaper fields.
        enqueue("diaper.create", record.toPayload())
    }

    override fun updateDiaper(record: DiaperRecord) {
        localRepository.updateDiaper(record)
        enqueue("diaper.update", record.toPayload())
    }

    override fun deleteDiaper(id: String) {
        localRepository.deleteDiaper(id)
        enqueue("diaper.delete", buildJsonObject { put("id", id) })
    }

    override fun updateSettings(settings: AppSettings) {
        localRepository.updateSettings(settings)
        // Only the interval and the notification flag are put in the payload.
        enqueue("settings.update", buildJsonObject {
            put("feedingIntervalMinutes", settings.feedingIntervalMinutes)
            put("notificationsEnabled", settings.notificationsEnabled)
        })
    }

    /**
     * Each call draws a new random operation id, so repeating the same change queues two distinct
     * commands.
     */
    private fun enqueue(type: String, payload: JsonObject) {
        syncEngine.enqueue(CommandRequest(newOperationId(), type, payload = payload))
    }
}

private fun newOperationId(): String = newUuidString()

/**
 * Builds the payload used by both diaper create and update, writing type by its name.
 */
internal fun DiaperRecord.toPayload(): JsonObject = buildJsonObject {
    put("id", id)
    put("recordedAt", recordedAt.toString())
    put("type", type.name)
    put("changed", changed)
    put("note", note)
}
