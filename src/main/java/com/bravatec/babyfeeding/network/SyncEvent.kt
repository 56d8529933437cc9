/*
 * Holds one sync event read through kotlinx serialization, with a revision number and a raw JSON
 * payload.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * entityId may be null, and payload is not checked against any fixed shape when decoded.
 */
@Serializable
data class SyncEvent(
    val revision: Long,
    val eventType: String,
    val entityId: String?,
    val serverTimestamp: String,
    val payload: JsonElement,
)
