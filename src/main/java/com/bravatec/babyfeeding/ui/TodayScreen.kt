/*
 * Draws the daily home screen of a feeding tracker with Compose. It shows a pull-to-refresh list
 * holding a header, a status panel, two quick-action cards and the day's timeline. TodayScreen
 * derives everything it shows from the state and instant passed in: it filters the merged timeline
 * to the date of currentInstant and hands a daily milk total to StatusPanel. Each user action
 * leaves through a callback parameter, and no composable here changes state itself. StatusPanel
 * measures time since the last feeding from the instant picked by lastFedAnchor.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BabyChangingStation
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.sync.SyncState
import com.bravatec.babyfeeding.ui.theme.Amber
import com.bravatec.babyfeeding.ui.theme.Coral
import com.bravatec.babyfeeding.ui.theme.DeepTeal
import com.bravatec.babyfeeding.ui.theme.MutedInk
import kotlin.time.Instant

/**
 * Recomposes whenever state, syncState or currentInstant change, so a ticking currentInstant from
 * the caller keeps the timers and the day filter current. isRefreshing and onRefresh default to a
 * static, no-op refresh.
 */
@Composable
fun TodayScreen(
    state: AppUiState,
    syncState: SyncState,
    currentInstant: Instant,
    onStartFeeding: () -> Unit,
    onFinishFeeding: () -> Unit,
    onRecordDiaper: () -> Unit,
    onBackfillFeeding: () -> Unit,
    onEditFeeding: (TimelineEntry.Feeding) -> Unit,
    onEditDiaper: (TimelineEntry.Diaper) -> Unit,
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Today's date comes from the caller's instant, not the system clock, so the filter and the
    // daily total follow whatever instant is supplied.
    val today = currentInstant.localDate()
    // Feedings and diapers are merged first, then each entry is kept only when its own instant
    // falls on the same date as today.
    val entries = buildTimeline(state.feedings, state.diapers).filter {
        it.instant.localDate() == today
    }
    // Computed from the full feedings list with today's date, independently of the filtered
    // timeline entries.
    val daily = dailyMilkTotal(state.feedings, today)
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The LazyColumn pads only horizontally and spacedBy adds gaps only between items, so
            // this Spacer supplies the top margin of the first item.
            item {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("宝贝喂养", style = MaterialTheme.typography.headlineMedium)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight with fill = false lets a long date label shrink and give way
                            // to the sync pill, without stretching a short label across the row.
                            Text(
                                text = "${displayLabel(today)} · 今天",
                                modifier = Modifier.weight(1f, fill = false),
                                color = MutedInk,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            SyncStatusPill(syncState)
                        }
                    }
                    // Backfilling a feeding is routed through its own callback, separate from the
                    // start and finish buttons.
                    TextButton(
                        onClick = onBackfillFeeding,
                        modifier = Modifier.padding(start = 4.dp),
                    ) {
                        Text("补录")
                    }
                }
            }

            item {
                StatusPanel(
                    state = state,
                    currentInstant = currentInstant,
                    daily = daily,
                )
            }

            item {
                // IntrinsicSize.Min on the row, together with fillMaxHeight on both cards, makes
                // the two cards the height of the taller one when a subtitle wraps.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The subtitle branch tests activeFeeding itself, so startedAt is read on a
                    // non-null value. The other card properties switch on the boolean.
                    val activeFeeding = state.activeFeeding
                    val feedingActive = activeFeeding != null
                    // One card toggles between start and finish. Its title, icon, colour and
                    // callback all follow whether a feeding is in progress, so an active feeding
                    // shows a running timer and calls onFinishFeeding.
                    QuickActionCard(
                        title = if (feedingActive) "结束喝奶" else "开始喝奶",
                        subtitle = if (activeFeeding != null) {
                            activeFeeding.startedAt.formatElapsedTimer(currentInstant)
                        } else {
                            "记录当前时间"
                        },
                        icon = if (feedingActive) Icons.Outlined.Done else Icons.Outlined.LocalDrink,
                        containerColor = if (feedingActive) DeepTeal else Coral,
                        onClick = if (feedingActive) onFinishFeeding else onStartFeeding,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    QuickActionCard(
                        title = "换尿不湿",
                        subtitle = "一键记录当前时间",
                        icon = Icons.Outlined.BabyChangingStation,
                        containerColor = Amber,
                        onClick = onRecordDiaper,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentColor = Color(0xFF2F2500),
                    )
                }
            }

            item {
                Text(
                    text = "今日时间轴",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // With no entries for today, the list shows a single prompt card instead of timeline
            // rows.
            if (entries.isEmpty()) {
                item {
                    EmptyCard("今天还没有记录，点击上方按钮开始。")
                }
            } else {
                // The key joins the entry class name and id, so a feeding and a diaper that share
                // an id still get distinct keys. LazyColumn rejects duplicate keys.
                items(
                    items = entries,
                    key = { entry -> "${entry::class.simpleName}-${entry.id}" },
                ) { entry ->
                    TimelineEntryItem(
                        entry = entry,
                        currentInstant = currentInstant,
                        onEditFeeding = onEditFeeding,
                        onEditDiaper = onEditDiaper,
                    )
                }
            }

            // A static footer note closes the list.
            item {
                Text(
                    text = "位置区能力已拆到独立模块，先把记录与提醒稳定下来。",
                    color = MutedInk,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Fills the teal summary card: elapsed time, detail line, predicted next feeding and today's
 * total. All of it is read from state, currentInstant and daily.
 */
@Composable
private fun StatusPanel(
    state: AppUiState,
    currentInstant: Instant,
    daily: DailyMilkTotal,
) {
    // Searches every feeding, not only today's, ranked by lastFedAnchor. The result is null when
    // there are no feedings.
    val latestFeeding = state.feedings.maxByOrNull { it.lastFedAnchor() }
    val headline = state.activeFeeding ?: latestFeeding
    // A three-step fallback. An active feeding shows a timer from its start. Otherwise the latest
    // feeding shows elapsed time since its anchor. With no feedings, a placeholder is shown. The
    // second step runs only when activeFeeding is null, so headline is then latestFeeding.
    val primaryValue = state.activeFeeding?.startedAt?.formatElapsedTimer(currentInstant)
        ?: headline?.lastFedAnchor()?.formatElapsed(currentInstant)
        ?: "还没有记录"
    val primaryLabel = if (state.activeFeeding == null) "距上次喂奶" else "正在喝奶"
    // An active feeding shows its start time. Otherwise the latest feeding shows its finish time,
    // or its start time if unfinished. For example, a feeding from 14:00 to 14:20 yields the 14:20
    // finish text.
    val detailText = state.activeFeeding?.let { "${it.startedAt.formatTime()} 开始" }
        ?: latestFeeding?.let { record ->
            record.finishedAt?.let { "${it.formatTime()} 结束" }
                ?: "${record.startedAt.formatTime()} 开始"
        }
        ?: "点击下方按钮记录第一次喂奶"
    // Without a predicted next instant, the clock text falls back to a placeholder.
    val nextTimeText = state.prediction.nextAt?.formatTime() ?: "待估算"
    // nextAt is passed even when null, so formatCountdown must accept a nullable receiver and
    // produce its own text for that case.
    val remainingText = state.prediction.nextAt.formatCountdown(currentInstant)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = DeepTeal,
        contentColor = Color.White,
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                text = primaryLabel,
                color = Color(0xFFB9D3D9),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = primaryValue,
                style = MaterialTheme.typography.displaySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                text = detailText,
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFFD7E7EA),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "预计下次",
                        color = Color(0xFFB9D3D9),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(remainingText, style = MaterialTheme.typography.titleLarge)
                }
                Text(
                    text = nextTimeText,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 12.dp),
                    textAlign = TextAlign.End,
                    color = if (state.prediction.nextAt != null) {
                        Color(0xFFFFD7C9)
                    } else {
                        Color(0xFFD7E7EA)
                    },
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 14.dp),
                color = Color.White.copy(alpha = 0.14f),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "今日累计",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFB9D3D9),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Zero feedings shows a bare volume without a count. Otherwise, for example, 2
                // feedings totalling 120 ml read "120 ml · 2 次".
                Text(
                    text = if (daily.feedCount == 0) {
                        "0 ml"
                    } else {
                        "${daily.volumeMl} ml · ${daily.feedCount} 次"
                    },
                    modifier = Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/**
 * Time since the last feeding is measured from its end when it has finished, else from its start.
 * A feeding started at 10:00 and still open anchors at 10:00.
 */
private fun FeedingRecord.lastFedAnchor(): Instant = finishedAt ?: startedAt

/**
 * Full-width, muted placeholder card. It is public, and TodayScreen uses it for the empty
 * timeline.
 */
@Composable
fun EmptyCard(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(18.dp),
            color = MutedInk,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A colored action tile. Its text and icon colours come from contentColor, white unless
 * overridden, as the diaper card does.
 */
@Composable
private fun QuickActionCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    containerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = Color.White,
) {
    // Passing onClick to Surface makes the whole tile clickable. heightIn sets an 82 dp minimum so
    // short text still gives a large touch target.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 82.dp),
        shape = RoundedCornerShape(8.dp),
        color = containerColor,
        contentColor = contentColor,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No content description is given. The title text beside the icon names the
                // action.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // The 30 dp start padding equals the 22 dp icon plus the title's 8 dp offset, so the
            // subtitle lines up under the title. It is dimmed to 82 percent alpha and capped at
            // two lines.
            Text(
                text = subtitle,
                color = contentColor.copy(alpha = 0.82f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 30.dp, top = 3.dp),
            )
        }
    }
}
