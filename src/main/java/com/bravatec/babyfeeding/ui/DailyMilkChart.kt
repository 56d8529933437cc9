/*
 * Draws a card that plots one milk volume per day as a filled line, with a dashed trailing
 * three-point average, a header with the date range and rounded daily mean, and a legend. The
 * composable first derives values from `points`: the axis top, the mean, the trend values and the
 * peak index. The Canvas then turns each point into pixel coordinates and draws in layers:
 * gridlines, selection guide, fill, line, trend, markers and value labels, tooltip, then x-axis
 * labels. `selectedIndex` is the only state; the tap handler writes it and the draw block reads
 * it. The tap handler works out x positions itself with the same 4dp inset, so the two must stay
 * in step.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravatec.babyfeeding.ui.theme.Amber
import com.bravatec.babyfeeding.ui.theme.MutedInk
import com.bravatec.babyfeeding.ui.theme.Teal

import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

import kotlin.math.max
import kotlin.math.roundToInt

/** Weekday labels starting with Monday. */
private val weekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Renders per-day milk volume as a line with a dashed 3-day moving average. Tapping the
 * chart selects the nearest day and shows its date and volume in a tooltip.
 */
@Composable
fun DailyMilkChart(
    points: List<DailyMilkPoint>,
    modifier: Modifier = Modifier,
) {
    // Returning early on an empty list is required: `maxOf`, `maxBy`, `first()` and `last()` below
    // all throw on an empty list.
    if (points.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val maxVolume = points.maxOf { it.volumeMl }
    // The axis top is always at least `maxVolume` and never zero, because `niceAxisMax` returns
    // 100 for non-positive input. So every point lies within the plot, and the later divisions by
    // `yMax` never divide by zero. Example: a peak of 430 gives 500.
    val yMax = niceAxisMax(maxVolume)
    // The mean is computed in Float and then rounded. Example: 120, 150 and 181 sum to 451, and
    // 451 / 3 = 150.33, shown as 150.
    val averageVolumeMl = (points.sumOf { it.volumeMl }.toFloat() / points.size).roundToInt()
    // Up to 10 points count as compact. Compact charts get larger markers, a value above every
    // point and a weekday label under every point. Longer ranges label only the peak value and
    // show month/day labels at spaced indices.
    val isCompactWeek = points.size <= 10
    // Keying `remember` on `points` clears the selection whenever a new list arrives. Without
    // this, an old index could exceed the new list's range.
    var selectedIndex by remember(points) { mutableStateOf<Int?>(null) }
    // Each trend value is the mean of the current point and up to two before it, so the first two
    // use fewer points. Example: volumes 100, 200, 300, 400 give 100, 150, 200, 300.
    val trendValues = points.indices.map { index ->
        val slice = points.subList(max(0, index - 2), index + 1)
        slice.sumOf { it.volumeMl }.toFloat() / slice.size
    }
    // On ties, `maxBy` picks the first day with the largest volume. For non-compact charts this
    // index decides which single value label is drawn.
    val singlePeak = points.indices.maxBy { points[it].volumeMl }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Header: title, date range and daily average.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the title column all width left over, which pushes the average
                // text to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("近 ${points.size} 天奶量", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${displayLabel(points.first().date)} - ${displayLabel(points.last().date)}",
                        color = MutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "日均 $averageVolumeMl ml",
                    modifier = Modifier.padding(start = 12.dp),
                    color = MutedInk,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(10.dp))
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .pointerInput(points) {
                        // The tap handler inverts x = padding + step × index and rounds to the
                        // nearest day. Example: width 300px, padding 4px and 7 points give step
                        // 292 / 6 = 48.67. A tap at x = 100 gives 96 / 48.67 = 1.97, which rounds
                        // to index 2. `coerceIn` maps taps in the side insets to the first or last
                        // day. Tapping the selected day again clears the selection.
                        detectTapGestures { offset ->
                            val padding = 4.dp.toPx()
                            val usable = size.width - padding * 2
                            // With a single point, step is 0 and every tap selects index 0.
                            val step = if (points.size > 1) usable / (points.size - 1) else 0f
                            val point = if (step > 0) ((offset.x - padding) / step).roundToInt() else 0
                            val nearest = point.coerceIn(points.indices)
                            selectedIndex = if (selectedIndex == nearest) null else nearest
                        }
                    },
            ) {
                // The 4dp horizontal inset must equal the padding in the tap handler. The 22dp top
                // margin leaves room for value labels and the tooltip, and the 20dp bottom margin
                // holds the axis labels.
                val leftPad = 4.dp.toPx()
                val rightPad = size.width - 4.dp.toPx()
                val topPad = 22.dp.toPx()
                val bottomPad = size.height - 20.dp.toPx()
                val plotHeight = bottomPad - topPad
                val stepX = if (points.size > 1) (rightPad - leftPad) / (points.size - 1) else 0f

                // Light horizontal gridlines.
                val gridColor = Color(0xFFE5EAF0)
                // Four lines are drawn at 0, 1/3, 2/3 and the full plot height, measured up from
                // the baseline. They carry no value labels.
                repeat(4) { tick ->
                    val y = bottomPad - plotHeight * (tick / 3f)
                    drawLine(gridColor, Offset(leftPad, y), Offset(rightPad, y), strokeWidth = 1.dp.toPx())
                }

                // A volume equal to `yMax` lands on `topPad` and zero lands on `bottomPad`. Points
                // are spaced evenly by index, not by calendar date.
                val coordinates = points.mapIndexed { index, point ->
                    Offset(
                        leftPad + stepX * index,
                        bottomPad - plotHeight * (point.volumeMl.toFloat() / yMax),
                    )
                }

                // Copying the delegated state into a local val allows the null check to smart-cast
                // it. It also keeps one value for the whole draw pass.
                val selected = selectedIndex
                if (selected != null) {
                    val selectedX = coordinates[selected].x
                    drawLine(
                        Teal.copy(alpha = 0.22f),
                        Offset(selectedX, topPad),
                        Offset(selectedX, bottomPad),
                        strokeWidth = 1.dp.toPx(),
                    )
                }

                // The fill, line and trend paths need at least two points. A single day shows only
                // its marker and labels.
                if (coordinates.size > 1) {
                    // The fill follows the data line and drops to the baseline at both ends, so
                    // `close()` shades the area under the line.
                    val fill = Path().apply {
                        moveTo(coordinates.first().x, bottomPad)
                        coordinates.forEach { lineTo(it.x, it.y) }
                        lineTo(coordinates.last().x, bottomPad)
                        close()
                    }
                    drawPath(fill, Teal.copy(alpha = 0.10f))

                    val linePath = Path().apply {
                        moveTo(coordinates.first().x, coordinates.first().y)
                        coordinates.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    drawPath(
                        linePath,
                        Teal,
                        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )

                    // The trend path reuses each point's x but takes y from `trendValues`. `offset
                    // + 1` realigns indices after `drop(1)`.
                    val trendPath = Path().apply {
                        moveTo(
                            coordinates.first().x,
                            bottomPad - plotHeight * (trendValues.first() / yMax),
                        )
                        trendValues.drop(1).forEachIndexed { offset, value ->
                            val trendPoint = coordinates[offset + 1]
                            lineTo(trendPoint.x, bottomPad - plotHeight * (value / yMax))
                        }
                    }
                    drawPath(
                        trendPath,
                        Amber,
                        style = Stroke(
                            width = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(8.dp.toPx(), 6.dp.toPx()),
                            ),
                        ),
                    )
                }

                val volumeStyle = TextStyle(color = MutedInk, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                // There are three marker styles: a halo plus solid dot when selected, larger
                // hollow rings for compact charts, and smaller rings otherwise.
                coordinates.forEachIndexed { index, center ->
                    val isSelected = selected == index
                    if (isSelected) {
                        drawCircle(Teal.copy(alpha = 0.18f), 9.dp.toPx(), center)
                        drawCircle(Teal, 5.dp.toPx(), center)
                    } else if (isCompactWeek) {
                        drawCircle(Color.White, 4.5.dp.toPx(), center)
                        drawCircle(Teal, 4.5.dp.toPx(), center, style = Stroke(width = 2.dp.toPx()))
                    } else {
                        drawCircle(Color.White, 3.dp.toPx(), center)
                        drawCircle(Teal, 3.dp.toPx(), center, style = Stroke(width = 1.5.dp.toPx()))
                    }

                    val volumeMl = points[index].volumeMl
                    // The selected point gets no value label because the tooltip shows its value.
                    // Zero volumes are never labelled.
                    val shouldLabel = !isSelected && volumeMl > 0 && (isCompactWeek || index == singlePeak)
                    if (shouldLabel) {
                        val measured = measurer.measure(AnnotatedString(volumeMl.toString()), volumeStyle)
                        // Labels are clamped horizontally so edge points don't spill off the
                        // canvas. Vertically they sit 4dp above the marker, inside the top margin.
                        val x = (center.x - measured.size.width / 2f).coerceIn(0f, size.width - measured.size.width)
                        val y = center.y - measured.size.height - 4.dp.toPx()
                        drawText(measured, topLeft = Offset(x, y))
                    }
                }

                // The tooltip is drawn after the markers and labels so it paints over them.
                // `month.ordinal + 1` turns the zero-based ordinal into a calendar month number.
                if (selected != null) {
                    val point = points[selected]
                    val tipStyle = TextStyle(color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    val tipText = measurer.measure(
                        AnnotatedString("${point.date.month.ordinal + 1}/${point.date.day} · ${point.volumeMl} ml"),
                        tipStyle,
                    )
                    val paddingX = 9.dp.toPx()
                    val paddingY = 5.dp.toPx()
                    val boxWidth = tipText.size.width + paddingX * 2
                    val boxHeight = tipText.size.height + paddingY * 2
                    val x = (coordinates[selected].x - boxWidth / 2f).coerceIn(0f, size.width - boxWidth)
                    // The box sits 10dp above the point. The clamp keeps it within the canvas top
                    // and never below the baseline.
                    val y = (coordinates[selected].y - boxHeight - 10.dp.toPx()).coerceIn(0f, bottomPad - boxHeight)
                    // A white fill is drawn first, then a translucent teal outline over it.
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(x, y),
                        size = Size(boxWidth, boxHeight),
                        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                    )
                    drawRoundRect(
                        color = Teal.copy(alpha = 0.35f),
                        topLeft = Offset(x, y),
                        size = Size(boxWidth, boxHeight),
                        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                        style = Stroke(1.dp.toPx()),
                    )
                    drawText(tipText, topLeft = Offset(x + paddingX, y + paddingY))
                }

                // Compact charts label every index with a weekday. Longer ranges label only
                // `spacedIndices` with month/day.
                for (index in if (isCompactWeek) points.indices.toList() else spacedIndices(points.size)) {
                    val point = points[index]
                    // The last day and the selected day are drawn bold in teal so the newest and
                    // chosen days stand out.
                    val isEndpoint = index == points.lastIndex || index == selected
                    val label = if (isCompactWeek) weekdayLabel(point.date) else "${point.date.month.ordinal + 1}/${point.date.day}"
                    val style = TextStyle(
                        color = if (isEndpoint) Teal else MutedInk,
                        fontSize = 10.sp,
                        fontWeight = if (isEndpoint) FontWeight.Bold else null,
                    )
                    val labelMeasured = measurer.measure(AnnotatedString(label), style)
                    val labelX = (coordinates[index].x - labelMeasured.size.width / 2f).coerceIn(0f, size.width - labelMeasured.size.width)
                    val labelY = bottomPad + 4.dp.toPx()
                    drawText(labelMeasured, topLeft = Offset(labelX, labelY))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The legend colors match the line and trend strokes drawn above.
                LegendDot(Teal, "每日")
                Spacer(Modifier.width(16.dp))
                LegendDot(Amber, "3 天平均")
            }
        }
    }
}

/**
 * Draws a small filled circle followed by a muted label. It is used for each legend entry.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(color, CircleShape))
        Spacer(Modifier.width(5.dp))
        Text(label, color = MutedInk, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Round the axis maximum up to a multiple of a step that grows with the maximum.
 */
private fun niceAxisMax(maxVolume: Int): Int {
    // A non-positive maximum falls back to 100, giving the chart a nonzero scale when every volume
    // is zero.
    if (maxVolume <= 0) return 100
    val step = when {
        maxVolume <= 200 -> 50
        maxVolume <= 500 -> 100
        maxVolume <= 1000 -> 200
        else -> 500
    }
    // This is integer ceiling division to the next multiple of `step`. Example: 430 with step 100
    // gives (430 + 99) / 100 = 5, so 500. An exact 200 stays 200.
    return ((maxVolume + step - 1) / step) * step
}

/**
 * Short weekday label for the given date, Monday first.
 */
private fun weekdayLabel(date: LocalDate): String = weekdayLabels[date.dayOfWeek.isoDayNumber - 1]

/**
 * Evenly-spaced indices used to label the x-axis for longer ranges, always including the
 * first and last date.
 */
private fun spacedIndices(count: Int): List<Int> {
    if (count <= 7) return (0 until count).toList()
    val targetLabels = 6
    // The indices spread evenly from 0 to count - 1 and are rounded, with any repeats dropped.
    // Example: count 30 gives 0, 5.8, 11.6, 17.4, 23.2, 29, which round to 0, 6, 12, 17, 23, 29.
    return (0 until targetLabels).map { i ->
        (i * (count - 1) / (targetLabels - 1).toFloat()).roundToInt()
    }.distinct()
}
