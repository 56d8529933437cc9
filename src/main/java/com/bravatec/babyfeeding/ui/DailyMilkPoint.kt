/*
 * Immutable data class pairing one kotlinx LocalDate with an integer volume value.
 */
package com.bravatec.babyfeeding.ui

import kotlinx.datetime.LocalDate

data class DailyMilkPoint(
    val date: LocalDate,
    val volumeMl: Int,
)
