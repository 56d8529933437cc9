/*
 * Keeps the screen state in a StateFlow and routes every user action through the repository. Each
 * write runs inside safely and then calls refresh, which reloads feedings, diapers and settings,
 * recomputes the next-feeding prediction and brings the scheduled reminder in line with it.
 * lastScheduledAt is the only state besides the flow, and it lets syncNotification skip
 * rescheduling the same time. Failures never escape a public suspend method; they land in
 * errorMessage instead.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.data.FeedingRepository
import com.bravatec.babyfeeding.domain.AppSettings
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.domain.predictNextFeeding
import com.bravatec.babyfeeding.notifications.NoopNotificationScheduler
import com.bravatec.babyfeeding.notifications.NotificationScheduler
import com.bravatec.babyfeeding.sync.newUuidString
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The clock, id source and scheduler are parameters so callers can fix time and ids; their
 * defaults use the system clock and random UUID strings.
 */
class AppController(
    private val repository: FeedingRepository,
    private val nowProvider: () -> Instant = { Clock.System.now() },
    private val idProvider: () -> String = { newUuidString() },
    private val notificationScheduler: NotificationScheduler = NoopNotificationScheduler,
) {
    private val mutableState = MutableStateFlow(AppUiState())
    // Held only in memory and starts as null, so it reflects reminders scheduled by this instance
    // alone.
    private var lastScheduledAt: Instant? = null

    val state: StateFlow<AppUiState> = mutableState.asStateFlow()

    fun selectTab(tab: AppTab) {
        mutableState.update { it.copy(selectedTab = tab) }
    }

    // When called from another action's block, this nested safely catches its own failure, so a
    // failed reload after a successful write still shows a message.
    suspend fun refresh() = safely {
        // One reading of the clock feeds both the stored now and the prediction, so they agree.
        val now = nowProvider()
        val feedings = repository.allFeedings()
        val diapers = repository.allDiapers()
        val settings = repository.settings()
        mutableState.update {
            // errorMessage is left for the UI, which clears it once shown.
            it.copy(
                feedings = feedings,
                diapers = diapers,
                settings = settings,
                now = now,
                prediction = predictNextFeeding(feedings, settings.feedingIntervalMinutes, now),
            )
        }
        // Recomputed from the same inputs as the stored prediction, so the reminder matches what
        // the UI shows.
        val prediction = predictNextFeeding(feedings, settings.feedingIntervalMinutes, now)
        syncNotification(settings, prediction.nextAt)
    }

    suspend fun startFeeding() = safely {
        repository.startFeeding(id = idProvider(), at = nowProvider())
        refresh()
    }

    suspend fun finishFeeding(volumeMl: Int) = safely {
        // activeFeeding comes from the last refresh; if it is null, requireNotNull throws and
        // safely shows that message.
        val active = requireNotNull(state.value.activeFeeding) { "没有正在进行的喂奶记录" }
        repository.finishFeeding(id = active.id, at = nowProvider(), volumeMl = volumeMl)
        refresh()
    }

    suspend fun addFeeding(record: FeedingRecord) = safely {
        repository.addFeeding(
            record.copy(
                id = record.id.ifBlank { idProvider() },
                updatedAt = nowProvider(),
            ),
        )
        refresh()
    }

    suspend fun updateFeeding(record: FeedingRecord) = safely {
        // The controller always stamps updatedAt, overriding whatever the caller set.
        repository.updateFeeding(record.copy(updatedAt = nowProvider()))
        refresh()
    }

    suspend fun deleteFeeding(id: String) = safely {
        repository.deleteFeeding(id)
        refresh()
    }

    suspend fun recordDiaper() = safely {
        val now = nowProvider()
        // recordedAt, createdAt and updatedAt all share one instant.
        repository.addDiaper(DiaperRecord(id = idProvider(), recordedAt = now, createdAt = now, updatedAt = now))
        refresh()
    }

    suspend fun updateDiaper(record: DiaperRecord) = safely {
        repository.updateDiaper(record.copy(updatedAt = nowProvider()))
        refresh()
    }

    suspend fun deleteDiaper(id: String) = safely {
        repository.deleteDiaper(id)
        refresh()
    }

    suspend fun updateSettings(settings: AppSettings) = safely {
        repository.updateSettings(settings)
        refresh()
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) = safely {
        if (enabled) {
            val granted = notificationScheduler.requestPermission()
            if (!granted) {
                // On denial the setting is saved as off. The error is set before refresh, which
                // never touches errorMessage, so the message survives.
                repository.updateSettings(state.value.settings.copy(notificationsEnabled = false))
                mutableState.update { it.copy(errorMessage = "通知权限未开启，仍可在应用内查看预计时间") }
                refresh()
                return@safely
            }
        }
        // Copies the settings from the last refresh and changes only this flag.
        repository.updateSettings(state.value.settings.copy(notificationsEnabled = enabled))
        refresh()
    }

    fun clearError() {
        mutableState.update { it.copy(errorMessage = null) }
    }

    private suspend fun syncNotification(settings: AppSettings, nextAt: Instant?) {
        if (!settings.notificationsEnabled || nextAt == null) {
            // Cancels only if this instance scheduled something earlier.
            if (lastScheduledAt != null) {
                notificationScheduler.cancelFeedingReminder()
                lastScheduledAt = null
            }
            return
        }
        if (lastScheduledAt == nextAt) return
        // The request id comes from epoch milliseconds, so an instant of 1700000000000 ms gives
        // "feeding-1700000000000".
        notificationScheduler.scheduleFeedingReminder(nextAt, requestId = "feeding-${nextAt.toEpochMilliseconds()}")
        lastScheduledAt = nextAt
    }

    // Runs the block and shows any failure as the UI message.
    private suspend fun safely(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: Throwable) {
            // Falls back to a fixed message when the throwable has no message.
            mutableState.update { it.copy(errorMessage = error.message ?: "操作失败，请重试") }
        }
    }
}
