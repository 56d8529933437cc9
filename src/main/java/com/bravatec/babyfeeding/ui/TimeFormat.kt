package com.bravatec.babyfeeding.ui

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration
import kotlin.time.Instant

// All dates and times are shown in the device's time zone.
fun Instant.localDate(): LocalDate = toLocalDateTime(TimeZone.currentSystemDefault()).date

fun displayLabel(date: LocalDate): String = "${date.month.ordinal + 1}月${date.day}日"

fun Instant.formatTime(): String {
    val time = toLocalDateTime(TimeZone.currentSystemDefault()).time
    return "${time.hour.twoDigits()}:${time.minute.twoDigits()}"
}

// Time since this instant in minutes, for example "2小时05分" or "35分钟".
fun Instant.formatElapsed(now: Instant): String = (now - this).hoursMinutes()

// A running stopwatch from this instant: "05:09", or "1:05:09" from the first hour on.
fun Instant.formatElapsedTimer(now: Instant): String {
    val seconds = (now - this).inWholeSeconds.coerceAtLeast(0)
    val clock = "${(seconds / 60 % 60).toInt().twoDigits()}:${(seconds % 60).toInt().twoDigits()}"
    return if (seconds >= 3600) "${seconds / 3600}:$clock" else clock
}

// Time left until this instant; "暂无预测" without one, "已到时间" once it has passed.
fun Instant?.formatCountdown(now: Instant): String = when {
    this == null -> "暂无预测"
    this <= now -> "已到时间"
    else -> "还有 ${(this - now).hoursMinutes()}"
}

fun formatDurationDetailed(start: Instant, end: Instant): String {
    val seconds = (end - start).inWholeSeconds.coerceAtLeast(0)
    return if (seconds >= 3600) {
        "${seconds / 3600}小时${(seconds / 60 % 60).toInt().twoDigits()}分"
    } else {
        "${seconds / 60}分${(seconds % 60).toInt().twoDigits()}秒"
    }
}

fun Int.twoDigits(): String = toString().padStart(2, '0')

private fun Duration.hoursMinutes(): String {
    val minutes = inWholeMinutes.coerceAtLeast(0)
    return if (minutes >= 60) "${minutes / 60}小时${(minutes % 60).toInt().twoDigits()}分" else "${minutes}分钟"
}
