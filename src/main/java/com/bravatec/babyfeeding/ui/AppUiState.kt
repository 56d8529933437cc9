/*
 * Bundles everything the screen shows into one immutable snapshot: tab, feeding and diaper
 * records, settings, clock, prediction and any error.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.AppSettings
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingPrediction
import com.bravatec.babyfeeding.domain.FeedingRecord
import kotlin.time.Instant

data class AppUiState(
    val selectedTab: AppTab = AppTab.TODAY,
    val feedings: List<FeedingRecord> = emptyList(),
    val diapers: List<DiaperRecord> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val now: Instant = Instant.fromEpochMilliseconds(0),
    val prediction: FeedingPrediction = FeedingPrediction(null, null, false),
    val errorMessage: String? = null,
) {
    // The first feeding that has not been finished yet, if any.
    val activeFeeding: FeedingRecord?
        get() = feedings.firstOrNull { it.finishedAt == null }
}
