/*
 * Immutable data class holding an integer volume alongside a count of feeds.
 */
package com.bravatec.babyfeeding.ui

data class DailyMilkTotal(
    val volumeMl: Int,
    val feedCount: Int,
)
