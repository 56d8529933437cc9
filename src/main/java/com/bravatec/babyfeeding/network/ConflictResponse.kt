/*
 * Serializable payload pairing a text message with the latest revision number.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class ConflictResponse(
    val message: String,
    val latestRevision: Long,
)
