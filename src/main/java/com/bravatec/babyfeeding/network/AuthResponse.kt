/*
 * Serializable record of a token, child summary and device id and name; every field is required.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val child: ChildSummary,
    val deviceId: String,
    val deviceName: String
)
