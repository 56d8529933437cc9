/*
 * Keeps one child's records in sync with a server for a single session. Local commands are queued
 * in an outbox and sent in order by flush under a mutex, while full snapshots replace the local
 * cache at start-up, after conflicts, on realtime events and on reconnects. Session, connection
 * status, pending count and server clock offset are held in one StateFlow, and changes signals
 * that cached data may have changed. claim, join and restore set up a session and then start a
 * realtime loop and a periodic retry loop; logout, stop and auth failures cancel both loops.
 */
package com.bravatec.babyfeeding.sync

import com.bravatec.babyfeeding.network.AuthResponse
import com.bravatec.babyfeeding.network.CommandRequest
import com.bravatec.babyfeeding.network.ServerGateway
import com.bravatec.babyfeeding.network.ServerHttpException
import com.bravatec.babyfeeding.network.SyncConflictException
import com.bravatec.babyfeeding.network.SyncEvent
import com.bravatec.babyfeeding.network.SyncSnapshot
import com.bravatec.babyfeeding.session.SessionStore
import com.bravatec.babyfeeding.session.StoredSession

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Work in the background runs in the given scope. The two job fields are replaced by startRealtime
 * and cancelled by logout, stop and handleAuthFailure.
 */
class SyncEngine(
    private val serverApi: ServerGateway,
    private val sessionStore: SessionStore,
    private val outboxStore: OutboxStore,
    private val cacheStore: LocalCacheStore,
    private val scope: CoroutineScope
) {
    /**
     * This is the only writable copy of the state. Every path reads the current session from it,
     * so clearing the session is what makes the loops and pending calls stop.
     */
    private val mutableState = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = mutableState.asStateFlow()
    /**
     * The one-slot buffer lets tryEmit succeed from non-suspending code. A signal sent while the
     * slot is still full is dropped, so collectors should reload all their data rather than count
     * signals.
     */
    private val changesFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes = changesFlow.asSharedFlow()
    /**
     * Only one flush sends at a time, so concurrent launches from enqueue and the retry loop never
     * send the same outbox entry twice.
     */
    private val flushMutex = Mutex()
    private var realtimeJob: Job? = null

    private var retryJob: Job? = null

    /**
     * With no saved session, the state is reset to logged out and no network call is made.
     */
    suspend fun restore() {
        val session = sessionStore.load()
        if (session == null) {
            mutableState.value = SyncState(connection = ConnectionState.LOGGED_OUT)
            return
        }
        // The pending count is read from the outbox before any network call, so the UI can show
        // queued work while the engine is still connecting.
        mutableState.update {
            it.copy(
                session = session,
                connection = ConnectionState.CONNECTING,
                pendingCount = outboxStore.pendingCount(session.childId)
            )
        }
        // This loads the first snapshot before the loop starts. The realtime loop then reloads
        // again on its first pass.
        refreshSnapshot()
        startRealtime()
    }

    suspend fun claim(
        nickname: String,
        passcode: String,
        deviceName: String,
        legacySnapshot: LegacySnapshot? = null
    ): StoredSession {
        // Errors from the server call reach the caller unchanged, and in that case no session is
        // stored.
        val response = serverApi.claimChild(nickname, passcode, deviceName)
        return activateSession(response, legacySnapshot, passcode)
    }

    suspend fun join(
        passcode: String,
        deviceName: String,
        legacySnapshot: LegacySnapshot? = null
    ): StoredSession {
        val response = serverApi.joinChild(passcode, deviceName)
        return activateSession(response, legacySnapshot, passcode)
    }

    /**
     * The loops are cancelled first so they cannot reconnect while local data is being wiped.
     */
    suspend fun logout() {
        val current = mutableState.value.session
        realtimeJob?.cancel()
        realtimeJob = null
        retryJob?.cancel()
        retryJob = null
        // A failed server logout is ignored, so the local session, outbox and cache are always
        // cleared.
        if (current != null) runCatching { serverApi.logout(current.token) }
        sessionStore.clear()
        outboxStore.clear()
        cacheStore.clearAll()
        mutableState.value = SyncState(connection = ConnectionState.LOGGED_OUT)
        changesFlow.tryEmit(Unit)
    }

    /**
     * Without a session the command is dropped silently. The send runs in the background, so this
     * returns before the server has answered.
     */
    fun enqueue(command: CommandRequest) {
        val session = mutableState.value.session ?: return
        outboxStore.enqueue(session.childId, command)
        mutableState.update {
            it.copy(pendingCount = outboxStore.pendingCount(session.childId))
        }
        scope.launch { flush() }
    }

    /**
     * Entries are sent oldest first, and the first failure stops the batch. Later entries
     * therefore never overtake a failed one.
     */
    suspend fun flush() {
        val session = mutableState.value.session ?: return
        var conflicted = false
        flushMutex.withLock {
            val pending = outboxStore.pending(session.childId)
            // An empty outbox is reported as connected even though no request was made.
            if (pending.isEmpty()) {
                mutableState.update {
                    it.copy(
                        connection = ConnectionState.CONNECTED,
                        pendingCount = 0,
                        lastError = null
                    )
                }
                return
            }
            for (operation in pending) {
                try {
                    val command = Json.decodeFromString<CommandRequest>(operation.payloadJson)
                    val result = serverApi.sendCommand(session.token, command)
                    // The entry is removed only after the server accepts it. The cursor then moves
                    // to the applied revision, so realtime events at or below that revision are
                    // ignored by handleRealtimeEvent.
                    outboxStore.remove(operation.operationId)
                    outboxStore.updateCursor(
                        session.childId,
                        result.appliedRevision,
                        mutableState.value.serverTimeOffsetMs
                    )
                    mutableState.update {
                        it.copy(
                            connection = ConnectionState.CONNECTED,
                            pendingCount = outboxStore.pendingCount(session.childId),
                            lastError = null,
                            conflictMessage = null
                        )
                    }
                } catch (error: SyncConflictException) {
                    // The rejected command is parked and the server state is reloaded.
                    outboxStore.markFailed(operation.operationId, error.message ?: "同步冲突")
                    mutableState.update {
                        it.copy(
                            pendingCount = outboxStore.pendingCount(session.childId),
                            conflictMessage = error.message
                        )
                    }
                    conflicted = true
                    return@withLock
                } catch (error: ServerHttpException) {
                    // A rejected token ends the session; the entry stays in the outbox.
                    if (error.statusCode == 401 || error.statusCode == 403) {
                        handleAuthFailure()
                    } else {
                        // Other HTTP errors leave the entry queued for the retry loop and mark the
                        // engine offline.
                        mutableState.update {
                            it.copy(
                                connection = ConnectionState.OFFLINE,
                                pendingCount = outboxStore.pendingCount(session.childId),
                                lastError = error.message ?: "同步失败"
                            )
                        }
                    }
                    return@withLock
                } catch (error: Throwable) {
                    mutableState.update {
                        it.copy(
                            connection = ConnectionState.OFFLINE,
                            pendingCount = outboxStore.pendingCount(session.childId),
                            lastError = error.message ?: "同步失败"
                        )
                    }
                    return@withLock
                }
            }
        }
        // Reloaded outside the lock: refreshSnapshot flushes again, and the mutex is not reentrant.
        if (conflicted) refreshSnapshot()
        // This is emitted on every exit that has a session, including failures, so observers
        // recheck the cache.
        changesFlow.tryEmit(Unit)
    }

    /**
     * It returns null when there is no session or the request fails. Callers use a non-null result
     * as proof that the server answered.
     */
    suspend fun refreshSnapshot(): SyncSnapshot? {
        val session = mutableState.value.session ?: return null
        // The outbox goes first, so the snapshot already holds the writes that waited in it. An
        // empty one is skipped: flush would report it connected before the server has answered.
        if (outboxStore.pendingCount(session.childId) > 0) flush()
        try {
            val snapshot = serverApi.snapshot(session.token)
            val serverMs = Instant.parse(snapshot.serverTimestamp).toEpochMilliseconds()
            val localMs = Clock.System.now().toEpochMilliseconds()
            // For example, a server time of 12:00:05.000 and a local time of 12:00:00.000 give an
            // offset of 5000 ms.
            val offset = serverMs - localMs
            cacheStore.replaceSnapshot(snapshot)
            // The cursor is set to the snapshot's latest revision, so realtime events already
            // contained in it are skipped.
            outboxStore.updateCursor(session.childId, snapshot.latestRevision, offset)
            mutableState.update {
                it.copy(
                    connection = ConnectionState.CONNECTED,
                    serverTimeOffsetMs = offset,
                    pendingCount = outboxStore.pendingCount(session.childId),
                    lastError = null
                )
            }
            changesFlow.tryEmit(Unit)
            return snapshot
        } catch (error: ServerHttpException) {
            if (error.statusCode == 401 || error.statusCode == 403) {
                handleAuthFailure()
            } else {
                mutableState.update {
                    it.copy(
                        connection = ConnectionState.OFFLINE,
                        lastError = error.message ?: "无法连接服务器"
                    )
                }
            }
            return null
        } catch (error: Throwable) {
            mutableState.update {
                it.copy(
                    connection = ConnectionState.OFFLINE,
                    lastError = error.message ?: "无法连接服务器"
                )
            }
            return null
        }
    }

    /**
     * Unlike logout, this keeps the outbox and the cache. Only the stored session is removed, and
     * the loops exit at their next session check.
     */
    private suspend fun handleAuthFailure() {
        if (mutableState.value.session == null) return
        sessionStore.clear()
        mutableState.value = SyncState(
            connection = ConnectionState.LOGGED_OUT,
            lastError = "登录已失效，请重新输入口令"
        )
        changesFlow.tryEmit(Unit)
        realtimeJob?.cancel()
        realtimeJob = null
        retryJob?.cancel()
        retryJob = null
    }

    /**
     * The session and state are kept, so a later restore can resume the loops.
     */
    fun stop() {
        realtimeJob?.cancel()
        realtimeJob = null
        retryJob?.cancel()
        retryJob = null
    }

    private suspend fun activateSession(
        response: AuthResponse,
        legacySnapshot: LegacySnapshot?,
        passcode: String
    ): StoredSession {
        val session = StoredSession(
            token = response.token,
            childId = response.child.id,
            childNickname = response.child.nickname,
            deviceId = response.deviceId,
            deviceName = response.deviceName,
            passcode = passcode
        )
        // The session is saved before any network work, so a restart can resume even if the
        // snapshot fails.
        sessionStore.save(session)
        mutableState.value = SyncState(connection = ConnectionState.CONNECTING, session = session)
        // The snapshot is loaded first so that an empty server can be detected. If it fails,
        // nothing is imported.
        val snapshot = refreshSnapshot()
        // Local records are uploaded only when the server has no records yet.
        if (
            snapshot != null &&
            snapshot.feedings.isEmpty() &&
            snapshot.diapers.isEmpty() &&
            legacySnapshot != null &&
            !legacySnapshot.isEmpty
        ) {
            importLegacySnapshot(legacySnapshot)
        }
        startRealtime()
        return session
    }

    /**
     * Each record becomes one command through enqueue, and each enqueue launches its own flush.
     * The final flush waits on the mutex behind those launches.
     */
    private suspend fun importLegacySnapshot(snapshot: LegacySnapshot) {
        for (feeding in snapshot.feedings) {
            // The record keeps its legacy id when usable; each command still gets its own fresh
            // operation id.
            val recordId = uuidStringOrNew(feeding.id)
            // A feeding with no finish time is sent as a start; a finished one is sent as a
            // backfill.
            val command = if (feeding.finishedAt == null) {
                CommandRequest(
                    operationId = newUuidString(),
                    type = "feeding.start",
                    payload = buildJsonObject {
                        put("id", recordId)
                        put("startedAt", feeding.startedAt.toString())
                    }
                )
            } else {
                CommandRequest(
                    operationId = newUuidString(),
                    type = "feeding.createBackfill",
                    payload = buildJsonObject {
                        put("id", recordId)
                        put("startedAt", feeding.startedAt.toString())
                        put("finishedAt", feeding.finishedAt.toString())
                        // A missing or non-positive volume is sent as 100. For example, a volumeMl
                        // of 0 is sent as 100.
                        put("volumeMl", feeding.volumeMl?.takeIf { it > 0 } ?: 100)
                    }
                )
            }
            enqueue(command)
        }
        for (diaper in snapshot.diapers) {
            enqueue(
                CommandRequest(
                    operationId = newUuidString(),
                    type = "diaper.create",
                    payload = buildJsonObject {
                        put("id", uuidStringOrNew(diaper.id))
                        put("recordedAt", diaper.recordedAt.toString())
                        put("type", diaper.type.name)
                        put("changed", diaper.changed)
                        put("note", diaper.note)
                    }
                )
            )
        }
        // Settings are always sent, even when there are no feedings and no diapers.
        enqueue(
            CommandRequest(
                operationId = newUuidString(),
                type = "settings.update",
                payload = buildJsonObject {
                    put("feedingIntervalMinutes", snapshot.settings.feedingIntervalMinutes)
                    put("notificationsEnabled", snapshot.settings.notificationsEnabled)
                }
            )
        )
        flush()
    }

    /**
     * Retry delays run 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s for every later attempt.
     */
    private fun startRealtime() {
        realtimeJob?.cancel()
        // Reconnects with a doubling delay capped at 30 s; any received event resets it.
        realtimeJob = scope.launch {
            var retryDelayMs = 1_000L
            while (true) {
                try {
                    // The token is read again on each pass. A logged-out state ends the loop
                    // before any request is made.
                    val token = mutableState.value.session?.token ?: break
                    // Each reconnect first reloads the snapshot, so events missed while
                    // disconnected are covered.
                    refreshSnapshot()
                    if (mutableState.value.session == null) break
                    // When the event stream ends without error, the loop still waits the current
                    // delay and then reconnects.
                    serverApi.realtimeEvents(token).collect { event ->
                        handleRealtimeEvent(event)
                        retryDelayMs = 1_000L
                    }
                } catch (error: Throwable) {
                    // A failure is shown as offline only while a session exists, so a logged-out
                    // state is not overwritten.
                    if (mutableState.value.session != null) {
                        mutableState.update { it.copy(connection = ConnectionState.OFFLINE) }
                    }
                }
                if (mutableState.value.session == null) break
                delay(retryDelayMs)
                retryDelayMs = (retryDelayMs * 2).coerceAtMost(30_000L)
            }
        }

        retryJob?.cancel()
        // The first check waits one interval. After that, pending work is flushed, and an empty
        // but offline engine refreshes instead.
        retryJob = scope.launch {
            if (mutableState.value.session == null) return@launch
            delay(SYNC_RETRY_INTERVAL_MS)
            while (true) {
                if (mutableState.value.session == null) break
                val currentState = mutableState.value
                if (currentState.pendingCount > 0) {
                    flush()
                } else if (currentState.connection == ConnectionState.OFFLINE) {
                    refreshSnapshot()
                }
                if (mutableState.value.session == null) break
                delay(SYNC_RETRY_INTERVAL_MS)
            }
        }
    }

    private suspend fun handleRealtimeEvent(event: SyncEvent) {
        val session = mutableState.value.session ?: return
        val cursor = outboxStore.cursor(session.childId)
        // Events already covered by the cursor are skipped. For example, with the cursor at 42, an
        // event at 42 is ignored and one at 43 triggers a full snapshot reload.
        if (cursor != null && event.revision <= cursor.revision) return
        refreshSnapshot()
    }

    private companion object {
        const val SYNC_RETRY_INTERVAL_MS = 10_000L
    }
}
