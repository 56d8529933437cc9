/*
 * Holds one outbox_operation row as read by SyncQueries.selectPending, with last_error the only
 * nullable column.
 */
package com.bravatec.babyfeeding.db

data class Outbox_operation(
    public val operation_id: String,
    public val child_id: String,
    public val command_type: String,
    public val payload: String,
    public val created_at: Long,
    public val retry_count: Long,
    public val state: String,
    public val last_error: String?,
)
