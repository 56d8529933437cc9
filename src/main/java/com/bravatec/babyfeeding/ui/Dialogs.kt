package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.DiaperType
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.ui.ComposableSingletonsDialogs as Texts
import com.bravatec.babyfeeding.ui.theme.BabyFeedingTheme
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Shows the dialog that BabyFeedingApp asked for. Backfill and edit share the feeding editor; a
 * backfilled record has a blank id, which AppController.addFeeding replaces.
 */
@Composable
fun AppDialogHost(
    dialog: AppDialog,
    now: Instant,
    defaultFeedingVolumeMl: Int,
    onDismiss: () -> Unit,
    onFeedingVolumeSelected: (Int) -> Unit,
    onFeedingSave: (FeedingRecord) -> Unit,
    onFeedingAdd: (FeedingRecord) -> Unit,
    onFeedingDelete: (FeedingRecord) -> Unit,
    onFeedingDeleteById: (String) -> Unit,
    onDiaperSave: (DiaperRecord) -> Unit,
    onDiaperDeleteById: (String) -> Unit,
) {
    // BabyFeedingApp shows dialogs outside its themed content, so they take the theme here.
    BabyFeedingTheme {
        when (dialog) {
            is AppDialog.FinishFeeding -> FinishFeedingDialog(defaultFeedingVolumeMl, onFeedingVolumeSelected, onDismiss)
            AppDialog.BackfillFeeding -> {
                // Minute precision: the backfilled feeding ends at the current minute, half an hour
                // after it started.
                val finish = now.minuteOf()
                FeedingEditorDialog(
                    record = FeedingRecord("", finish - 30.minutes, finish, defaultFeedingVolumeMl),
                    now = now,
                    defaultVolumeMl = defaultFeedingVolumeMl,
                    onSave = onFeedingAdd,
                    onDelete = null,
                    onDismiss = onDismiss,
                )
            }
            is AppDialog.EditFeeding -> FeedingEditorDialog(
                record = dialog.record,
                now = now,
                defaultVolumeMl = defaultFeedingVolumeMl,
                onSave = onFeedingSave,
                onDelete = { onFeedingDeleteById(dialog.record.id) },
                onDismiss = onDismiss,
            )
            is AppDialog.EditDiaper -> DiaperEditorDialog(dialog.record, onDiaperSave, { onDiaperDeleteById(dialog.record.id) }, onDismiss)
        }
    }
}

@Composable
private fun FinishFeedingDialog(defaultVolumeMl: Int, onVolumeSelected: (Int) -> Unit, onDismiss: () -> Unit) {
    var volume by remember { mutableStateOf(defaultVolumeMl.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TextFieldDialog,
        // Text that is no number becomes 0, which the repository refuses with its own message.
        confirmButton = { TextButton({ onVolumeSelected(volume.toIntOrNull() ?: 0) }, content = Texts.saveButton1) },
        dismissButton = { TextButton(onDismiss, content = Texts.cancelButton1) },
        title = Texts.endFeedingText,
        text = { VolumeField(volume, { volume = it }, Texts.drankAmountText, Texts.fillInHintText, Texts.mlText1) },
    )
}

@Composable
private fun DeleteFeedingDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm, content = Texts.deleteButton1) },
        dismissButton = { TextButton(onDismiss, content = Texts.cancelButton2) },
        title = Texts.deleteRecordText,
        text = Texts.cannotUndoText1,
    )
}

@Composable
private fun FeedingEditorDialog(
    record: FeedingRecord,
    now: Instant,
    defaultVolumeMl: Int,
    onSave: (FeedingRecord) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val zone = TimeZone.currentSystemDefault()
    var start by remember { mutableStateOf(record.startedAt.minuteOf().toLocalDateTime(zone)) }
    // A running feeding gets the current minute as its end.
    var finish by remember { mutableStateOf((record.finishedAt ?: now).minuteOf().toLocalDateTime(zone)) }
    var volume by remember { mutableStateOf((record.volumeMl ?: defaultVolumeMl).toString()) }
    var confirmDelete by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TextFieldDialog,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        record.copy(
                            startedAt = start.toInstant(zone),
                            finishedAt = finish.toInstant(zone),
                            volumeMl = volume.toIntOrNull() ?: 0,
                        ),
                    )
                },
                content = Texts.saveButton2,
            )
        },
        dismissButton = {
            Row {
                if (onDelete != null) TextButton({ confirmDelete = true }, content = Texts.deleteButton2)
                TextButton(onDismiss, content = Texts.cancelButton3)
            }
        },
        title = { Text(if (onDelete == null) "补录喝奶" else "编辑喝奶") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DateTimeRow("开始", start) { start = it }
                DateTimeRow("结束", finish) { finish = it }
                VolumeField(volume, { volume = it }, Texts.milliliterText, Texts.pickerHintText, Texts.mlText2)
            }
        },
    )
    if (confirmDelete && onDelete != null) DeleteFeedingDialog(onDelete) { confirmDelete = false }
}

@Composable
private fun DatePickerDialogFor(date: LocalDate, onPicked: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // The picker counts whole UTC days from the epoch.
    val state = rememberDatePickerState(initialSelectedDateMillis = date.toEpochDays() * DAY_MS)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { state.selectedDateMillis?.let { onPicked(LocalDate.fromEpochDays(it / DAY_MS)) } ?: onDismiss() },
                content = Texts.confirmButton1,
            )
        },
        dismissButton = { TextButton(onDismiss, content = Texts.cancelButton4) },
    ) { DatePicker(state) }
}

@Composable
private fun TimePickerDialog(time: LocalTime, onPicked: (LocalTime) -> Unit, onDismiss: () -> Unit) {
    var hour by remember { mutableStateOf(time.hour) }
    var minute by remember { mutableStateOf(time.minute) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Texts.emptyContent,
        dismissButton = { TextButton(onDismiss, content = Texts.cancelButton5) },
        confirmButton = { TextButton({ onPicked(LocalTime(hour, minute)) }, content = Texts.confirmButton2) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                NumberWheel((0..23).toList(), hour, { hour = it }, Modifier.width(72.dp))
                Text(":", style = MaterialTheme.typography.titleLarge)
                NumberWheel((0..59).toList(), minute, { minute = it }, Modifier.width(72.dp))
            }
        },
    )
}

// Three rows tall; the middle row is the selected value, and a tapped row scrolls into it.
@Composable
private fun NumberWheel(items: List<Int>, value: Int, onValueChange: (Int) -> Unit, modifier: Modifier) {
    val itemHeight = 44.dp
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = items.indexOf(value))
    val scope = rememberCoroutineScope()
    val selected by remember { derivedStateOf { items[listState.firstVisibleItemIndex] } }
    LaunchedEffect(selected) { onValueChange(selected) }
    val content = WheelItemContent(items, selected, itemHeight, scope, listState)
    LazyColumn(
        modifier = modifier.height(itemHeight * 3),
        state = listState,
        contentPadding = PaddingValues(vertical = itemHeight),
        flingBehavior = rememberSnapFlingBehavior(listState),
    ) {
        items(items.size, WheelItemKey({ _, item -> item }, items), WheelItemContentType(items)) { index ->
            with(content) { Content(index) }
        }
    }
}

@Composable
private fun DeleteDiaperDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Texts.deleteDiaperRecordText,
        text = Texts.cannotUndoText2,
        confirmButton = { TextButton(onConfirm, content = Texts.deleteButton3) },
        dismissButton = { TextButton(onDismiss, content = Texts.cancelButton6) },
    )
}

@Composable
private fun DiaperEditorDialog(
    record: DiaperRecord,
    onSave: (DiaperRecord) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val zone = TimeZone.currentSystemDefault()
    var time by remember { mutableStateOf(record.recordedAt.minuteOf().toLocalDateTime(zone)) }
    var type by remember { mutableStateOf(record.type) }
    var changed by remember { mutableStateOf(record.changed) }
    var note by remember { mutableStateOf(record.note) }
    var confirmDelete by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TextFieldDialog,
        title = Texts.diaperDetailText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DateTimeRow("时间", time) { time = it }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DiaperType.entries.forEach { entry ->
                        FilterChip(selected = type == entry, onClick = { type = entry }, label = { Text(entry.displayName()) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("已更换", modifier = Modifier.weight(1f))
                    Switch(checked = changed, onCheckedChange = { changed = it })
                }
                OutlinedTextField(note, { note = it }, modifier = Modifier.fillMaxWidth(), label = Texts.noteText)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(record.copy(recordedAt = time.toInstant(zone), type = type, changed = changed, note = note.trim())) },
                content = Texts.saveButton3,
            )
        },
        dismissButton = {
            Row {
                TextButton({ confirmDelete = true }, content = Texts.deleteButton4)
                TextButton(onDismiss, content = Texts.cancelButton7)
            }
        },
    )
    if (confirmDelete) DeleteDiaperDialog(onDelete) { confirmDelete = false }
}

// A label with a date button and a time button, each opening its picker.
@Composable
private fun DateTimeRow(label: String, value: LocalDateTime, onChange: (LocalDateTime) -> Unit) {
    var picking by remember { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, modifier = Modifier.width(36.dp))
        OutlinedButton({ picking = "date" }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(displayLabel(value.date)) }
        OutlinedButton({ picking = "time" }, contentPadding = PaddingValues(horizontal = 10.dp)) {
            Text("${value.hour.twoDigits()}:${value.minute.twoDigits()}")
        }
    }
    when (picking) {
        "date" -> DatePickerDialogFor(value.date, { onChange(LocalDateTime(it, value.time)); picking = null }) { picking = null }
        "time" -> TimePickerDialog(value.time, { onChange(LocalDateTime(value.date, it)); picking = null }) { picking = null }
    }
}

@Composable
private fun VolumeField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    hint: @Composable () -> Unit,
    suffix: @Composable () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(4)) },
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        label = label,
        supportingText = hint,
        suffix = suffix,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

private const val DAY_MS = 86_400_000L

// Dialogs with a text field size themselves (AlertDialog keeps 280 to 560 dp): with the platform's
// default width, such a dialog re-measures without end under Robolectric, the app's host here.
private val TextFieldDialog = DialogProperties(usePlatformDefaultWidth = false)

private fun Instant.minuteOf(): Instant = Instant.fromEpochSeconds(epochSeconds - epochSeconds.mod(60L))
