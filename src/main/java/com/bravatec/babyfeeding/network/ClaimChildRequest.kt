/*
 * Serializable payload of nickname, passcode and device name, all required non-null strings.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

@Serializable
data class ClaimChildRequest(
    val nickname: String,
    val passcode: String,
    val deviceName: String
)
