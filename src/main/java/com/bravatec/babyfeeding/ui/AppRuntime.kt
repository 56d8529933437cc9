/*
 * Connects the sync engine to the UI controller: each sync change, claim, join, server refresh or
 * logout is followed by controller.refresh(). initialize() starts a single change collector on the
 * runtime scope, then restores the stored session; close() tears everything down, freeing
 * resources last.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.session.StoredSession
import com.bravatec.babyfeeding.sync.LegacySnapshot
import com.bravatec.babyfeeding.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppRuntime(
    val controller: AppController,
    val syncEngine: SyncEngine,
    val defaultDeviceName: String,
    private val scope: CoroutineScope,
    private val closeResources: () -> Unit = {},
) {
    private var changesJob: Job? = null

    suspend fun initialize() {
        // The null check keeps repeated initialize calls from starting a second collector on the
        // same flow.
        if (changesJob == null) {
            changesJob = scope.launch {
                syncEngine.changes.collect { controller.refresh() }
            }
        }
        syncEngine.restore()
        controller.refresh()
    }

    // Run in the runtime's scope: the auth screen that calls these leaves composition, and cancels
    // its own scope, as soon as the session is set, before the upload and realtime start.
    suspend fun claim(nickname: String, passcode: String): StoredSession = scope.async {
        syncEngine.claim(nickname, passcode, defaultDeviceName, legacySnapshot()).also {
            controller.refresh()
        }
    }.await()

    suspend fun join(passcode: String): StoredSession = scope.async {
        syncEngine.join(passcode, defaultDeviceName, legacySnapshot()).also {
            controller.refresh()
        }
    }.await()

    suspend fun refreshFromServer() {
        syncEngine.refreshSnapshot()
        controller.refresh()
    }

    suspend fun logout() {
        syncEngine.logout()
        controller.refresh()
    }

    // Cancelling the scope also ends the change collector and any pending claim or join, so the
    // runtime cannot launch work afterward.
    fun close() {
        syncEngine.stop()
        changesJob?.cancel()
        scope.cancel()
        closeResources()
    }

    // Snapshot of the controller's current feedings, diapers and settings, read at call time and
    // passed to claim and join.
    private fun legacySnapshot(): LegacySnapshot =
        LegacySnapshot(controller.state.value.feedings, controller.state.value.diapers, controller.state.value.settings)
}
