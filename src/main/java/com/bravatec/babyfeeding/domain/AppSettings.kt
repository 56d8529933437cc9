/*
 * Immutable settings value: the feeding interval in minutes and whether notifications are on.
 */
package com.bravatec.babyfeeding.domain

data class AppSettings(
    val feedingIntervalMinutes: Int = 180,
    val notificationsEnabled: Boolean = true,
)
