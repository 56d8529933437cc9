/*
 * Checks the pure timeline and statistics functions against records built at whole local hours
 * around one fixed day. Each test builds its records with at and fed, calls one function, and
 * compares the result with hand-worked numbers, so no clock, database or UI is involved.
 */
package com.bravatec.babyfeeding

import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.ui.DailyMilkTotal
import com.bravatec.babyfeeding.ui.STATISTICAL_DAY_START_HOUR
import com.bravatec.babyfeeding.ui.buildTimeline
import com.bravatec.babyfeeding.ui.dailyMilkSeries
import com.bravatec.babyfeeding.ui.dailyMilkTotal
import com.bravatec.babyfeeding.ui.defaultFeedingVolumeMl
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineRulesTest {
    private val day = LocalDate(2026, 1, 14)

    /**
     * Turns an hour of the day, shifted by whole days, into an instant in the system time zone, so
     * the same wall-clock hours hold wherever the tests run; at(22, -1) is 22:00 on the day
     * before.
     */
    private fun at(hour: Int, dayOffset: Int = 0): Instant {
        val zone = TimeZone.currentSystemDefault()
        return day.plus(dayOffset, DateTimeUnit.DAY).atTime(hour, 0).toInstant(zone)
    }

    private fun fed(id: String, start: Instant, volumeMl: Int?) = FeedingRecord(id, start, start + 20.minutes, volumeMl)

    @Test
    fun defaultVolumeIsTheLatestStartedRecordWithAVolume() {
        assertEquals(100, defaultFeedingVolumeMl(emptyList()))
        assertEquals(100, defaultFeedingVolumeMl(listOf(FeedingRecord("open", at(9)))))
        val records = listOf(fed("old", at(6), 90), fed("new", at(9), 130), FeedingRecord("open", at(11)))
        // 130 is expected over 90 because its feeding started later, and the 11:00 record is
        // passed over because it carries no volume; the reversed list shows that input order must
        // not matter.
        assertEquals(130, defaultFeedingVolumeMl(records))
        assertEquals(130, defaultFeedingVolumeMl(records.reversed()))
    }

    @Test
    fun timelineIsNewestFirstWithFeedingsAheadOnEqualTimes() {
        val entries = buildTimeline(
            listOf(fed("f6", at(6), 90), fed("f9", at(9), 100)),
            listOf(DiaperRecord("d7", at(7)), DiaperRecord("d9", at(9)), DiaperRecord("d-yesterday", at(22, -1))),
        )
        // f9 and d9 both start at 09:00 and the feeding is expected first; the diaper from the
        // evening before stays in the list, last.
        assertEquals(listOf("f9", "d9", "d7", "f6", "d-yesterday"), entries.map { it.id })
    }

    @Test
    fun dailyTotalCountsOnlyVolumesOfTheStatisticalDay() {
        val feedings = listOf(
            fed("early", at(5), 80),
            fed("morning", at(7), 120),
            fed("evening", at(20), 150),
            FeedingRecord("open", at(21)),
            fed("night", at(2, 1), 60),
        )
        // Without a start hour the day runs from midnight: 80 + 120 + 150 = 350 over 3 feedings,
        // leaving out the 21:00 record without a volume and the 02:00 feed of the next day.
        assertEquals(DailyMilkTotal(350, 3), dailyMilkTotal(feedings, day))
        // With the statistical start hour, the 05:00 feed drops out and the next day's 02:00 feed
        // joins: 120 + 150 + 60 = 330, still over 3 feedings.
        assertEquals(DailyMilkTotal(330, 3), dailyMilkTotal(feedings, day, STATISTICAL_DAY_START_HOUR))
    }

    @Test
    fun seriesIncludesBothEndsAndFillsEmptyDays() {
        val feedings = listOf(
            fed("before", at(9, -7), 500),
            fed("first", at(9, -6), 70),
            fed("last", at(9), 100),
            fed("last-evening", at(20), 50),
            FeedingRecord("open", at(21)),
            fed("after", at(9, 1), 500),
        )
        val week = dailyMilkSeries(feedings, day, days = 7)
        assertEquals((-6..0).map { day.plus(it, DateTimeUnit.DAY) }, week.map { it.date })
        // The 500 ml feeds one day before and one day after the window would show up if either end
        // were off by one; the last day sums 100 + 50 = 150.
        assertEquals(listOf(70, 0, 0, 0, 0, 0, 150), week.map { it.volumeMl })
        assertEquals(30, dailyMilkSeries(feedings, day, days = 30).size)
    }
}
