/*
 * Merges feeding and diaper records into one newest-first timeline and sums milk volume per
 * statistical day, where a day may start at a set hour instead of midnight. statisticalDate moves
 * an instant back by that hour before turning it into a date. Both dailyMilkTotal and
 * dailyMilkSeries group feedings through statisticalDate and skip feedings without a volume.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant

fun buildTimeline(
    feedings: List<FeedingRecord>,
    diapers: List<DiaperRecord>,
): List<TimelineEntry> =
    (feedings.map { TimelineEntry.Feeding(it) } + diapers.map { TimelineEntry.Diaper(it) })
        .sortedByDescending { it.instant }

const val STATISTICAL_DAY_START_HOUR = 6

// Times before dayStartHour are counted towards the previous day.
fun statisticalDate(
    instant: Instant,
    dayStartHour: Int = 0,
): LocalDate = (instant - dayStartHour.hours).localDate()

fun dailyMilkTotal(
    feedings: List<FeedingRecord>,
    date: LocalDate,
    dayStartHour: Int = 0,
): DailyMilkTotal {
    val matches =
        feedings.filter {
            // Feedings without a volume are left out, so they add nothing to feedCount either.
            it.volumeMl != null && statisticalDate(it.startedAt, dayStartHour) == date
        }
    return DailyMilkTotal(
        volumeMl = matches.sumOf { it.volumeMl ?: 0 },
        feedCount = matches.size,
    )
}

fun dailyMilkSeries(
    feedings: List<FeedingRecord>,
    endDate: LocalDate,
    days: Int = 7,
    dayStartHour: Int = 0,
): List<DailyMilkPoint> {
    require(days > 0) { "days must be positive" }
    // With endDate on day 10 and days 7, startDate is day 4, so the series runs from day 4 through
    // day 10 inclusive.
    val startDate = endDate.plus(1 - days, DateTimeUnit.DAY)
    val totalsByDate =
        feedings
            .filter { it.volumeMl != null }
            .groupBy { statisticalDate(it.startedAt, dayStartHour) }
            .mapValues { (_, records) -> records.sumOf { it.volumeMl ?: 0 } }
    // Days with no recorded volume still appear with a total of 0, so the list has exactly days
    // entries in ascending date order.
    return List(days) { index ->
        val date = startDate.plus(index, DateTimeUnit.DAY)
        DailyMilkPoint(date, totalsByDate[date] ?: 0)
    }
}
