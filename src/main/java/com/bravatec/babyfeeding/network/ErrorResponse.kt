/*
 * Serializable payload carrying only a text message, decoded via kotlinx.serialization.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val message: String,
)
