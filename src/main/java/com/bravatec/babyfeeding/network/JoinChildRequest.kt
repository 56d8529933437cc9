package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class JoinChildRequest(
    val passcode: String,
    val deviceName: String
)
