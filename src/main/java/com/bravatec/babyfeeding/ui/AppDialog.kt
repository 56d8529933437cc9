/*
 * Closed set of dialogs the UI can open; each variant carries the feeding or diaper record it acts
 * on, except backfill.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord

sealed interface AppDialog {
    data class FinishFeeding(val active: FeedingRecord) : AppDialog
    data object BackfillFeeding : AppDialog
    data class EditFeeding(val record: FeedingRecord) : AppDialog
    data class EditDiaper(val record: DiaperRecord) : AppDialog
}
