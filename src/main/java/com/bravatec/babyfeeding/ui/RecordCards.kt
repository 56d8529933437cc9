/*
 * Draws tappable Compose cards for a feeding record and a diaper record, both built on the same
 * layout: a rounded tinted Surface, a 4dp colored stripe down the left edge, then a header row
 * with an icon tile, title column and tag, followed by detail rows. The feeding card treats a null
 * finishedAt as a feed still being timed, and that one flag picks its colors, labels and which
 * time values appear. The diaper card takes its accent color and tag text from the record's
 * DiaperType. Small private composables at the end supply the shared tag, icon tile and metric
 * pieces.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.BabyChangingStation
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.DiaperType
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.ui.theme.Amber
import com.bravatec.babyfeeding.ui.theme.Coral
import com.bravatec.babyfeeding.ui.theme.DeepTeal
import com.bravatec.babyfeeding.ui.theme.DiaperTint
import com.bravatec.babyfeeding.ui.theme.FeedingTint
import com.bravatec.babyfeeding.ui.theme.MutedInk
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The currentInstant default is read each time the card is called, so a running feed's elapsed
 * text only advances when the caller recomposes the card, typically by passing a ticking instant.
 * Tapping anywhere on the Surface calls onClick.
 */
@Composable
fun FeedingRecordCard(
    record: FeedingRecord,
    currentInstant: Instant = Clock.System.now(),
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A record without finishedAt is treated as in progress; every running/finished choice below
    // follows from this flag.
    val isRunning = record.finishedAt == null
    val tint = if (isRunning) DeepTeal else Coral
    // A finished record shows the detailed start-to-finish duration, and a running one shows a
    // timer from startedAt to currentInstant, so the value is never null.
    val duration = record.finishedAt?.let { formatDurationDetailed(record.startedAt, it) }
        ?: record.startedAt.formatElapsedTimer(currentInstant)

    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = FeedingTint,
    ) {
        // IntrinsicSize.Min gives the Row a height measured from its content, so the stripe's
        // fillMaxHeight matches the card's height; the clip keeps the square stripe inside the
        // rounded corners.
        Row(
            modifier = Modifier
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(8.dp)),
        ) {
            Box(Modifier.fillMaxHeight().width(4.dp).background(tint))
            Column(Modifier.weight(1f).padding(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SolidIconTile(color = tint, icon = Icons.Outlined.LocalDrink)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(
                            text = if (isRunning) "正在喝奶" else "喝奶记录",
                            color = MutedInk,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // A recorded volume takes precedence. A null volumeMl falls back to the
                        // elapsed timer from startedAt to finishedAt, or to currentInstant while
                        // the record is running.
                        Text(
                            text = record.volumeMl?.let { "$it ml" }
                                ?: record.startedAt.formatElapsedTimer(record.finishedAt ?: currentInstant),
                            color = tint,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                    // The status tag uses the same tint as the stripe and icon, so all three
                    // switch color together when the feed finishes.
                    FlatTag(
                        text = if (isRunning) "计时中" else "已完成",
                        color = tint,
                    )
                }
                // The divider reuses the tint at 12% alpha, so it stays faint on the tinted
                // background.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = tint.copy(alpha = 0.12f),
                )
                // The weights 1, 1 and 1.25 share the width left after the two dividers, so the
                // duration column gets 1.25/3.25, about 38%, of that space.
                Row(modifier = Modifier.fillMaxWidth()) {
                    RecordMetric("开始", record.startedAt.formatTime(), Modifier.weight(1f))
                    MetricDivider()
                    // While running there is no end time, so this cell shows the running label.
                    RecordMetric(
                        label = "结束",
                        value = record.finishedAt?.formatTime() ?: "计时中",
                        modifier = Modifier.weight(1f),
                    )
                    MetricDivider()
                    // accent is true only while running, which draws this value in DeepTeal; a
                    // finished duration uses the theme's onSurface color.
                    RecordMetric(
                        label = if (isRunning) "已喝" else "用时",
                        value = duration,
                        modifier = Modifier.weight(1.25f),
                        accent = isRunning,
                    )
                }
            }
        }
    }
}

/**
 * The stripe and icon tile are always Amber, whatever the type; only the tag, the edit label and
 * the note bullet use the type-specific accent.
 */
@Composable
fun DiaperRecordCard(
    record: DiaperRecord,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = record.type.accentColor()
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = DiaperTint,
    ) {
        Row(modifier = Modifier.height(IntrinsicSize.Min).clip(RoundedCornerShape(8.dp))) {
            Box(Modifier.fillMaxHeight().width(4.dp).background(Amber))
            Column(Modifier.weight(1f).padding(14.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SolidIconTile(color = Amber, icon = Icons.Outlined.BabyChangingStation)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        // The changed flag only switches this subtitle text; it has no effect on
                        // layout or color.
                        Text("换尿不湿", style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (record.changed) "已更换" else "未标记更换",
                            color = MutedInk,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The tag pairs each type's label with its matching accent color from the two
                    // extension functions below.
                    FlatTag(record.type.displayName(), accent)
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.AccessTime,
                        null,
                        modifier = Modifier.size(17.dp),
                        tint = MutedInk,
                    )
                    Text(
                        record.recordedAt.formatTime(),
                        modifier = Modifier.padding(start = 6.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.weight(1f))
                    // This label is not clickable by itself; a tap on it reaches the card's
                    // Surface onClick like any other tap on the card.
                    Text(
                        "编辑",
                        color = accent,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // isNotBlank also hides notes made only of whitespace, so no empty bullet row
                // appears.
                if (record.note.isNotBlank()) {
                    Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                        // The 5dp top padding lowers the dot so it lines up with the first line of
                        // note text rather than the row's top edge.
                        Box(
                            Modifier
                                .padding(top = 5.dp)
                                .size(5.dp)
                                .background(accent, CircleShape),
                        )
                        // Long notes are cut to two lines with an ellipsis, which keeps card
                        // heights bounded in a list.
                        Text(
                            record.note,
                            modifier = Modifier.padding(start = 8.dp),
                            color = Color(0xFF5F4A08),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun DiaperType.displayName(): String = when (this) {
    DiaperType.UNKNOWN -> "未分类"
    DiaperType.URINE -> "尿"
    DiaperType.STOOL -> "便"
    DiaperType.MIXED -> "混合"
}

/**
 * A plain function, unlike displayName, so it can be called outside composition; being exhaustive,
 * it also needs an entry for every new DiaperType.
 */
fun DiaperType.accentColor(): Color = when (this) {
    DiaperType.UNKNOWN -> Color(0xFF71808E)
    DiaperType.URINE -> Color(0xFF287AA5)
    DiaperType.STOOL -> Color(0xFFA76318)
    DiaperType.MIXED -> Color(0xFF2F8F83)
}

/**
 * Draws the label in the full color over a background of the same color at 14% alpha, so one color
 * argument gives a matched pill.
 */
@Composable
private fun FlatTag(text: String, color: Color) {
    Surface(
        color = color.copy(alpha = 0.14f),
        shape = RoundedCornerShape(6.dp),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A fixed 42dp square with a white icon; the null content description marks the icon as decorative
 * for accessibility services.
 */
@Composable
private fun SolidIconTile(
    color: Color,
    icon: ImageVector,
) {
    Box(
        modifier = Modifier
            .size(42.dp)
            .background(color = color, shape = RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, tint = Color.White)
    }
}

/**
 * Shows a muted label above a single-line value; a value that is too long is cut with an ellipsis
 * instead of wrapping and pushing the neighbouring metrics.
 */
@Composable
private fun RecordMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            label,
            color = MutedInk,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            value,
            color = if (accent) DeepTeal else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Each divider takes 17dp of the row's width, 1dp of line plus 8dp of padding on each side, before
 * the metric weights share out what remains. Its height is fixed at 36dp instead of following the
 * metrics' height.
 */
@Composable
private fun MetricDivider() {
    Box(
        Modifier
            .padding(horizontal = 8.dp)
            .width(1.dp)
            .height(36.dp)
            .background(Color.White.copy(alpha = 0.92f)),
    )
}
