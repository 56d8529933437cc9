/*
 * Holds one command's id, child, type, JSON payload text and creation time.
 */
package com.bravatec.babyfeeding.sync

data class PendingOperation(
    val operationId: String,
    val childId: String,
    val commandType: String,
    val payloadJson: String,
    val createdAt: Long,
)
