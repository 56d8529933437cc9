/*
 * Serializable record of one session, tying a token to a single child and device.
 */
package com.bravatec.babyfeeding.session

import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val token: String,
    val childId: String,
    val childNickname: String,
    val deviceId: String,
    val deviceName: String,
    val passcode: String = "",
)
