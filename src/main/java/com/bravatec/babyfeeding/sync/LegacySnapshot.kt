/*
 * Bundles feeding records, diaper records and app settings into one snapshot.
 */
package com.bravatec.babyfeeding.sync

import com.bravatec.babyfeeding.domain.AppSettings
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord

data class LegacySnapshot(
    val feedings: List<FeedingRecord>,
    val diapers: List<DiaperRecord>,
    val settings: AppSettings,
) {
    /**
     * Settings play no part here: a snapshot with no feedings and no diapers counts as empty.
     */
    val isEmpty: Boolean
        get() = feedings.isEmpty() && diapers.isEmpty()
}
