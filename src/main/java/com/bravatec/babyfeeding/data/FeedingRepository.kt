/*
 * Declares the storage operations for feedings, diapers and app settings, without exposing any
 * database type.
 */
package com.bravatec.babyfeeding.data

import com.bravatec.babyfeeding.domain.AppSettings
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord
import kotlin.time.Instant

interface FeedingRepository {
    fun allFeedings(): List<FeedingRecord>

    fun activeFeeding(): FeedingRecord?

    fun allDiapers(): List<DiaperRecord>

    /**
     * Starting a feeding takes only an id and a time; the volume arrives later through
     * finishFeeding. addFeeding and updateFeeding work with whole records instead.
     */
    fun startFeeding(id: String, at: Instant)

    fun finishFeeding(id: String, at: Instant, volumeMl: Int)

    fun addFeeding(record: FeedingRecord)

    fun updateFeeding(record: FeedingRecord)

    fun deleteFeeding(id: String)

    fun addDiaper(record: DiaperRecord)

    fun updateDiaper(record: DiaperRecord)

    fun deleteDiaper(id: String)

    fun settings(): AppSettings

    fun updateSettings(settings: AppSettings)
}
