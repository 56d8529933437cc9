/*
 * Mirrors one sync_cursor table row, keyed by child_id, as immutable values.
 */
package com.bravatec.babyfeeding.db

data class Sync_cursor(
    val child_id: String,
    val revision: Long,
    val server_time_offset_ms: Long,
    val updated_at: Long
)
