/*
 * Carries one diaper record's fields for serialized exchange with the server.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

/**
 * Because deletedAt has a default, input that omits it decodes with null.
 */
@Serializable
data class ServerDiaperRecord(
    val id: String,
    val recordedAt: String,
    val type: String,
    val changed: Boolean,
    val note: String,
    val revision: Long,
    val updatedAt: String,
    val deletedAt: String? = null
)
