package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class ServerChildSettings(
    val feedingIntervalMinutes: Long,
    val notificationsEnabled: Boolean
)
