/*
 * Serializable batch of SyncEvent items with the latest revision and a timestamp string.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class EventBatch(
    val events: List<SyncEvent>,
    val latestRevision: Long,
    val serverTimestamp: String,
)
