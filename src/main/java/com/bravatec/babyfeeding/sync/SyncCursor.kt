/*
 * Holds a child's revision, server clock offset in milliseconds and update time.
 */
package com.bravatec.babyfeeding.sync

data class SyncCursor(
    val childId: String,
    val revision: Long,
    val serverTimeOffsetMs: Long,
    val updatedAt: Long,
)
