/*
 * Wires the Android object graph and returns it as an AppRuntime. One database backs the outbox,
 * cache and local repository stores. The same SyncEngine goes to both the synced repository and
 * the runtime. Sync work runs in a scope with a SupervisorJob on Dispatchers.Default, so one
 * failed child coroutine does not cancel the others. The runtime also receives that scope and the
 * HTTP client's close function.
 */
package com.bravatec.babyfeeding.di

import android.content.Context
import android.os.Build

import com.bravatec.babyfeeding.data.AndroidDatabaseDriverFactory
import com.bravatec.babyfeeding.data.BabyFeedingRepository
import com.bravatec.babyfeeding.network.createPlatformHttpClient
import com.bravatec.babyfeeding.network.ServerApi
import com.bravatec.babyfeeding.notifications.AndroidNotificationScheduler
import com.bravatec.babyfeeding.session.AndroidSessionStore
import com.bravatec.babyfeeding.sync.LocalCacheStore
import com.bravatec.babyfeeding.sync.OutboxStore
import com.bravatec.babyfeeding.sync.SyncEngine
import com.bravatec.babyfeeding.sync.SyncedFeedingRepository
import com.bravatec.babyfeeding.ui.AppController
import com.bravatec.babyfeeding.ui.AppRuntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

fun createAppRuntime(context: Context): AppRuntime {
    val applicationContext = context.applicationContext
    val database = AndroidDatabaseDriverFactory(applicationContext).createDatabase()
    // ignoreUnknownKeys lets decoding skip JSON fields that the target classes don't declare.
    val json = Json { ignoreUnknownKeys = true }
    val httpClient = createPlatformHttpClient()
    val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val syncEngine = SyncEngine(
        serverApi = ServerApi(httpClient),
        sessionStore = AndroidSessionStore(applicationContext),
        outboxStore = OutboxStore(database, json),
        cacheStore = LocalCacheStore(database),
        scope = syncScope
    )
    val repository = SyncedFeedingRepository(
        localRepository = BabyFeedingRepository(database),
        syncEngine = syncEngine
    )
    return AppRuntime(
        controller = AppController(
            repository = repository,
            notificationScheduler = AndroidNotificationScheduler(context)
        ),
        syncEngine = syncEngine,
        defaultDeviceName = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" },
        scope = syncScope,
        closeResources = httpClient::close
    )
}
