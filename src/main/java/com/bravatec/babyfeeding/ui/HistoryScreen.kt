/*
 * Builds a scrollable history view with a heading, a 7- or 30-day range selector over a daily milk
 * chart, then all timeline entries under per-day headers, newest day first. The selected range is
 * local remembered state, and changing it recomputes the chart series from state.feedings, ending
 * at the local date of currentInstant. Tapping a record card passes its timeline entry to the
 * matching edit callback.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Instant

@Composable
fun HistoryScreen(
    state: AppUiState,
    currentInstant: Instant,
    onEditFeeding: (TimelineEntry.Feeding) -> Unit,
    onEditDiaper: (TimelineEntry.Diaper) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 7, and only the two chips below change it; plain remember keeps it only while this
    // composable stays in the composition.
    var rangeDays by remember { mutableIntStateOf(7) }
    // Because today comes from currentInstant, a caller passing an instant past local midnight
    // moves the chart's end date forward one day.
    val today = currentInstant.localDate()
    val milkSeries = dailyMilkSeries(state.feedings, endDate = today, days = rangeDays)
    // Timeline entries grouped by local day, newest day first
    val groupedEntries = buildTimeline(state.feedings, state.diapers)
        .groupBy { it.instant.localDate() }
        .entries
        .sortedByDescending { it.key }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(
                "历史记录",
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        item {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip's selection is an equality test on rangeDays, so at most one chip
                    // appears selected.
                    FilterChip(
                        selected = rangeDays == 7,
                        onClick = { rangeDays = 7 },
                        label = { Text("最近 7 天") },
                    )
                    FilterChip(
                        selected = rangeDays == 30,
                        onClick = { rangeDays = 30 },
                        label = { Text("最近 30 天") },
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                DailyMilkChart(points = milkSeries)
            }
        }
        // Shown only when there are no feedings or diapers to group; the range chips and chart
        // item above still render.
        if (groupedEntries.isEmpty()) {
            item { EmptyCard("暂无记录。开始记录第一条奶量或换尿布后，历史会出现在这里。") }
        }
        // groupBy yields one group per date, which keeps each header key unique.
        groupedEntries.forEach { (date, entries) ->
            item(key = "header-$date") {
                Text(
                    displayLabel(date),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
            // The key pairs the entry subclass name with its id, so a feeding and a diaper with
            // the same id get distinct keys; ids must still be unique within each type.
            items(
                count = entries.size,
                key = { index -> "${entries[index]::class.simpleName}-${entries[index].id}" },
            ) { index ->
                when (val entry = entries[index]) {
                    is TimelineEntry.Feeding -> FeedingRecordCard(entry.record, onClick = { onEditFeeding(entry) })
                    is TimelineEntry.Diaper -> DiaperRecordCard(entry.record, { onEditDiaper(entry) })
                }
            }
        }
        // Adds 76dp of empty scroll space after the last entry.
        item { Spacer(modifier = Modifier.height(76.dp)) }
    }
}
