/*
 * Serializable command with a JSON object payload; a missing expectedRevision decodes as null.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CommandRequest(
    val operationId: String,
    val type: String,
    val expectedRevision: Long? = null,
    val payload: JsonObject
)
