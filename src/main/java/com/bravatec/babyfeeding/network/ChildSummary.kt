/*
 * Serializable id and nickname pair, nested as the child field of AuthResponse.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class ChildSummary(
    val id: String,
    val nickname: String
)
