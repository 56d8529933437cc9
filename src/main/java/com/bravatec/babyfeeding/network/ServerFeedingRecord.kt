/*
 * Holds one feeding record as exchanged with the server, with every timestamp kept as a raw string
 * and not parsed.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deletedAt defaults to null, so JSON without that key still decodes.
 */
@Serializable
data class ServerFeedingRecord(
    @SerialName("id") val id: String,
    @SerialName("startedAt") val startedAt: String,
    @SerialName("finishedAt") val finishedAt: String?,
    @SerialName("volumeMl") val volumeMl: Int?,
    @SerialName("revision") val revision: Long,
    @SerialName("updatedAt") val updatedAt: String,
    @SerialName("deletedAt") val deletedAt: String? = null
)
