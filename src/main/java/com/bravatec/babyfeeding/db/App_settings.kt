/*
 * Carries one settings row as three Long columns, including the feeding interval in minutes.
 */
package com.bravatec.babyfeeding.db

data class App_settings(
    val id: kotlin.Long,
    val feeding_interval_minutes: kotlin.Long,
    val notifications_enabled: kotlin.Long,
)
