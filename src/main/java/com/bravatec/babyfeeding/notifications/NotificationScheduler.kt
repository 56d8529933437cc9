package com.bravatec.babyfeeding.notifications

import kotlin.time.Instant

/**
 * Schedules the one reminder for the predicted next feeding; a new schedule replaces the old one.
 */
interface NotificationScheduler {
    // True when notifications may be posted, asking the user first where the platform needs it.
    suspend fun requestPermission(): Boolean

    suspend fun scheduleFeedingReminder(at: Instant, requestId: String)

    suspend fun cancelFeedingReminder()
}

object NoopNotificationScheduler : NotificationScheduler {
    override suspend fun requestPermission(): Boolean = true

    override suspend fun scheduleFeedingReminder(at: Instant, requestId: String) = Unit

    override suspend fun cancelFeedingReminder() = Unit
}
