/*
 * Keeps a local per-child queue of outgoing commands and each child's sync cursor. enqueue stores
 * a command as JSON with its creation time. pending and pendingCount read what is still queued for
 * a child. Each entry is later removed or marked failed by its operationId. The cursor records the
 * last revision, the server clock offset and when it was written.
 */
package com.bravatec.babyfeeding.sync

import com.bravatec.babyfeeding.db.BabyFeedingDatabase
import com.bravatec.babyfeeding.network.CommandRequest
import kotlin.time.Clock
import kotlinx.serialization.json.Json

class OutboxStore(
    private val database: BabyFeedingDatabase,
    private val json: Json,
) {
    fun enqueue(childId: String, command: CommandRequest) {
        // The whole command is kept as the JSON payload. Its operationId is the key that remove
        // and markFailed use later.
        database.syncQueries.insertOperation(
            command.operationId,
            childId,
            command.type,
            json.encodeToString(CommandRequest.serializer(), command),
            epochMillisNow(),
            0L,
        )
    }

    fun pending(childId: String): List<PendingOperation> =
        database.syncQueries.selectPending(childId).executeAsList()
            .map { PendingOperation(it.operation_id, it.child_id, it.command_type, it.payload, it.created_at) }

    fun pendingCount(childId: String): Int =
        database.syncQueries.selectPendingCount(childId).executeAsOne().toInt()

    fun remove(operationId: String) {
        database.syncQueries.deleteOperation(operationId)
    }

    fun markFailed(operationId: String, message: String) {
        // The query takes the message first and then the operationId, the reverse of this method's
        // parameters.
        database.syncQueries.markFailed(message, operationId)
    }

    fun cursor(childId: String): SyncCursor? =
        database.syncQueries.selectCursor(childId).executeAsOneOrNull()?.let {
            SyncCursor(it.child_id, it.revision, it.server_time_offset_ms, it.updated_at)
        }

    fun updateCursor(childId: String, revision: Long, serverTimeOffsetMs: Long) {
        database.syncQueries.upsertCursor(
            child_id = childId,
            revision = revision,
            server_time_offset_ms = serverTimeOffsetMs,
            updated_at = epochMillisNow(),
        )
    }

    fun clear() {
        database.syncQueries.deleteAllOperations()
    }
}

/**
 * Reads the system wall clock, so stored times shift if the device clock is changed.
 */
private fun epochMillisNow(): Long = Clock.System.now().toEpochMilliseconds()
