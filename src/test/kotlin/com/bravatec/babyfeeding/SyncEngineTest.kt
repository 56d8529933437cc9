/*
 * Exercises SyncEngine against FakeGateway, an in-memory ServerGateway whose flags make commands
 * fail as a lost connection, an HTTP error or a conflict, with the outbox and local cache in the
 * app's real database and the session held in memory. Because the engine's scope uses
 * Dispatchers.Unconfined, flushes and realtime handling finish before enqueue, flush or a channel
 * send return, so each assertion sees the settled outcome. The tests pin down outbox order,
 * offline writes surviving a reload, parked conflicts, which HTTP codes end the session, skipped
 * stale events and a full clear on logout.
 */
package com.bravatec.babyfeeding

import com.bravatec.babyfeeding.data.BabyFeedingRepository
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.network.AuthResponse
import com.bravatec.babyfeeding.network.ChildSummary
import com.bravatec.babyfeeding.network.CommandRequest
import com.bravatec.babyfeeding.network.CommandResult
import com.bravatec.babyfeeding.network.EventBatch
import com.bravatec.babyfeeding.network.ServerChildSettings
import com.bravatec.babyfeeding.network.ServerDiaperRecord
import com.bravatec.babyfeeding.network.ServerFeedingRecord
import com.bravatec.babyfeeding.network.ServerGateway
import com.bravatec.babyfeeding.network.ServerHttpException
import com.bravatec.babyfeeding.network.SyncConflictException
import com.bravatec.babyfeeding.network.SyncEvent
import com.bravatec.babyfeeding.network.SyncSnapshot
import com.bravatec.babyfeeding.session.SessionStore
import com.bravatec.babyfeeding.session.StoredSession
import com.bravatec.babyfeeding.sync.ConnectionState
import com.bravatec.babyfeeding.sync.LocalCacheStore
import com.bravatec.babyfeeding.sync.OutboxStore
import com.bravatec.babyfeeding.sync.SyncEngine
import com.bravatec.babyfeeding.sync.SyncedFeedingRepository
import java.io.IOException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val server = FakeGateway()
    private val sessions = MemorySessionStore()
    private val database = appDatabase()
    /**
     * With ignoreUnknownKeys, decoding outbox rows skips JSON keys the target class does not
     * declare instead of failing.
     */
    private val outbox = OutboxStore(database, Json { ignoreUnknownKeys = true })
    // Unconfined: every flush the engine launches runs at once on the calling thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    /**
     * Engine and test share one database, outbox and scope, so the test reads pendingCount
     * straight from the outbox the engine writes.
     */
    private val engine = SyncEngine(server, sessions, outbox, LocalCacheStore(database), scope)

    /**
     * Cancelling the scope stops the realtime collection and any flush still running after each
     * test.
     */
    @After
    fun tearDown() = scope.cancel()

    @Test
    fun outboxWaitsWhileServerIsDownAndIsSentInOrderWhenItIsBack() = runBlocking {
        // joinChild in FakeGateway always answers with child id "child", so the outbox and session
        // below are keyed by that id.
        engine.join("123456", "phone")
        server.down = true
        // Each enqueue triggers a flush while the server is down; it fails on op-0 and so never
        // reaches op-1 or op-2.
        listOf("feeding.start", "feeding.finish", "diaper.create").forEachIndexed { i, type -> engine.enqueue(command("op-$i", type)) }
        // Each flush stopped at the first command; nothing later went ahead of it.
        assertEquals(listOf("op-0", "op-0", "op-0"), server.attempts)
        assertEquals(3, engine.state.value.pendingCount)
        assertEquals(ConnectionState.OFFLINE, engine.state.value.connection)

        // The server had applied op-0 before the answer was lost, so it now replays it.
        server.down = false
        engine.flush()
        assertEquals(listOf("feeding.start", "feeding.finish", "diaper.create"), server.sent)
        // FakeGateway marks a command replayed when its operation id was seen before, so op-0,
        // already tried three times while down, comes back replayed and op-1 and op-2 do not.
        assertEquals(listOf(true, false, false), server.results.map { it.replayed })
        assertEquals(0, outbox.pendingCount("child"))
        assertEquals(ConnectionState.CONNECTED, engine.state.value.connection)
    }

    @Test
    fun writesMadeOfflineStayAfterTheAppSyncsAgain() = runBlocking {
        val repository = SyncedFeedingRepository(BabyFeedingRepository(database), engine)
        engine.join("123456", "phone")
        server.down = true
        repository.addDiaper(DiaperRecord("d-offline", Clock.System.now()))
        repository.startFeeding("f-offline", Clock.System.now())
        server.down = false
        // Only after this call does sent list the two offline commands, so the refresh also
        // flushed the outbox; the local diaper and active feeding must remain, and FakeGateway's
        // snapshot now lists both.
        engine.refreshSnapshot()
        assertEquals(listOf("diaper.create", "feeding.start"), server.sent)
        assertEquals(listOf("d-offline"), repository.allDiapers().map { it.id })
        assertEquals("f-offline", repository.activeFeeding()?.id)
    }

    @Test
    fun conflictParksTheCommandAndReloadsTheSnapshot() = runBlocking {
        engine.join("123456", "phone")
        val snapshots = server.snapshots
        server.conflict = "喂奶记录不存在"
        engine.enqueue(command("op-1", "feeding.finish"))
        // A conflict drops the command from the pending count instead of retrying it, keeps the
        // server's message for the UI and triggers exactly one snapshot reload.
        assertEquals(0, engine.state.value.pendingCount)
        assertEquals("喂奶记录不存在", engine.state.value.conflictMessage)
        assertEquals(snapshots + 1, server.snapshots)

        server.conflict = null
        engine.enqueue(command("op-2", "diaper.create"))
        // Only diaper.create reached the server, so the parked op-1 was not sent again by the
        // later flush.
        assertEquals(listOf("diaper.create"), server.sent)
    }

    @Test
    fun onlyUnauthorizedOrForbiddenEndTheSession() = runBlocking {
        engine.join("123456", "phone")
        server.httpError = 500
        engine.enqueue(command("op-1", "diaper.create"))
        // A 500 counts as offline: the connection state changes but the session stays stored.
        assertEquals(ConnectionState.OFFLINE, engine.state.value.connection)
        assertEquals("child", sessions.load()?.childId)

        server.httpError = 403
        engine.flush()
        assertEquals(ConnectionState.LOGGED_OUT, engine.state.value.connection)
        assertEquals("登录已失效，请重新输入口令", engine.state.value.lastError)
        assertNull(sessions.load())
        // Ending the session on 403 still keeps the unsent command in the outbox for child.
        assertEquals(1, outbox.pendingCount("child"))
    }

    @Test
    fun realtimeEventsAtOrBelowTheCursorAreSkipped() = runBlocking {
        // The snapshot at join carries revision 5, which becomes the cursor the events below are
        // compared with.
        server.revision = 5
        engine.join("123456", "phone")
        val snapshots = server.snapshots
        server.live.send(event(4))
        server.live.send(event(5))
        // Events 4 and 5 are at or below the cursor and cause no reload; event 6 is newer and
        // causes one snapshot reload, not a call to events(), which FakeGateway would fail.
        assertEquals(snapshots, server.snapshots)
        server.live.send(event(6))
        assertEquals(snapshots + 1, server.snapshots)
    }

    @Test
    fun logoutClearsOutboxAndRecordsEvenWhenTheServerIsDown() = runBlocking {
        // diaperNote makes every snapshot carry a server diaper, so the local diaper table is not
        // empty before logout and the emptiness check below has rows to clear.
        server.diaperNote = "服务器记录"
        engine.join("123456", "phone")
        server.down = true
        engine.enqueue(command("op-1", "diaper.create"))
        // Logout must clear local state even though FakeGateway's logout throws an IOException
        // while down.
        engine.logout()
        assertEquals(0, outbox.pendingCount("child"))
        assertTrue(BabyFeedingRepository(database).allDiapers().isEmpty())
        assertNull(sessions.load())
        assertEquals(ConnectionState.LOGGED_OUT, engine.state.value.connection)
    }

    private fun command(id: String, type: String) =
        CommandRequest(id, type, payload = buildJsonObject { put("id", "record-$id") })

    private fun event(revision: Long) =
        SyncEvent(revision, "diaper.create", "d", Clock.System.now().toString(), JsonNull)
}

/**
 * Holds the session in a field so tests can check whether the engine saved or cleared it.
 */
private class MemorySessionStore : SessionStore {
    private var session: StoredSession? = null
    override fun load() = session
    override fun save(session: StoredSession) { this.session = session }
    override fun clear() { session = null }
}

/**
 * Plays the server for SyncEngine: mutable flags choose how the next call fails, lists record
 * every attempted and applied command, applied feedings and diapers are kept so later snapshots
 * include them, and revision advances with each applied command.
 */
private class FakeGateway : ServerGateway {
    var down = false
    var httpError: Int? = null
    var conflict: String? = null
    var revision = 0L
    var snapshots = 0
    var diaperNote: String? = null
    val attempts = mutableListOf<String>()
    val sent = mutableListOf<String>()
    val results = mutableListOf<CommandResult>()
    /**
     * Unlimited capacity lets tests send events without suspending; realtimeEvents hands the
     * channel to the engine as a flow.
     */
    val live = Channel<SyncEvent>(Channel.UNLIMITED)
    // What the server applied, so that its snapshots hold it.
    val feedings = mutableListOf<ServerFeedingRecord>()
    val diapers = mutableListOf<ServerDiaperRecord>()

    override suspend fun claimChild(nickname: String, passcode: String, deviceName: String) = error("unused")

    override suspend fun joinChild(passcode: String, deviceName: String) =
        AuthResponse("token", ChildSummary("child", "小宝"), "device", deviceName)

    override suspend fun snapshot(token: String): SyncSnapshot {
        // Counts every snapshot request so tests can assert how many reloads an action caused.
        snapshots++
        val now = Clock.System.now().toString()
        val diapers = diapers + listOfNotNull(diaperNote?.let { ServerDiaperRecord("d1", now, "URINE", true, it, 1, now) })
        // Settings are fixed at a 180-minute interval with notifications on, and the revision is
        // whatever the test set or commands advanced it to.
        return SyncSnapshot("child", "小宝", ServerChildSettings(180, true), feedings.toList(), diapers, null, revision, now)
    }

    override fun realtimeEvents(token: String) = live.receiveAsFlow()

    override suspend fun events(token: String, afterRevision: Long): EventBatch = error("unused")

    override suspend fun sendCommand(token: String, command: CommandRequest): CommandResult {
        // The attempt is logged before any failure is thrown, so a command refused while down
        // counts as seen and is reported replayed on a later success.
        val replayed = command.operationId in attempts
        attempts += command.operationId
        // Failures are checked in a fixed order, connection, then HTTP error, then conflict; only
        // a command passing all three is applied.
        if (down) throw IOException("服务器无法连接")
        httpError?.let { throw ServerHttpException(it, "HTTP $it") }
        conflict?.let { throw SyncConflictException(it, revision) }
        sent += command.type
        val id = command.payload.getValue("id").jsonPrimitive.content
        val now = Clock.System.now().toString()
        if (command.type == "feeding.start") feedings += ServerFeedingRecord(id, now, null, null, revision + 1, now)
        if (command.type == "diaper.create") diapers += ServerDiaperRecord(id, now, "URINE", true, "", revision + 1, now)
        // Each applied command bumps the revision by one; starting from 0, the first applied
        // record is stored with revision 1 and the result reports 1.
        return CommandResult(command.operationId, ++revision, replayed).also { results += it }
    }

    override suspend fun logout(token: String) {
        if (down) throw IOException("服务器无法连接")
    }
}
