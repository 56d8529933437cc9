/*
 * Serializable command result with applied revision and replay flag; a missing activeFeedingId
 * decodes as null.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class CommandResult(
    val operationId: String,
    val appliedRevision: Long,
    val replayed: Boolean,
    val activeFeedingId: String? = null
)
