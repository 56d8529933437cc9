// A small in-memory stand-in for the app's sync server (the real one can't be had here), used by
// the tests and by the README's run commands. Everything lives in memory and every answer is
// computed from the requests it has received.
package com.bravatec.babyfeeding.stubs

import com.bravatec.babyfeeding.network.AuthResponse
import com.bravatec.babyfeeding.network.ChildSummary
import com.bravatec.babyfeeding.network.ClaimChildRequest
import com.bravatec.babyfeeding.network.CommandRequest
import com.bravatec.babyfeeding.network.CommandResult
import com.bravatec.babyfeeding.network.ConflictResponse
import com.bravatec.babyfeeding.network.ErrorResponse
import com.bravatec.babyfeeding.network.EventBatch
import com.bravatec.babyfeeding.network.JoinChildRequest
import com.bravatec.babyfeeding.network.ServerChildSettings
import com.bravatec.babyfeeding.network.ServerDiaperRecord
import com.bravatec.babyfeeding.network.ServerFeedingRecord
import com.bravatec.babyfeeding.network.SyncEvent
import com.bravatec.babyfeeding.network.SyncSnapshot
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

private class Refused(message: String) : Exception(message)

private class Child(val id: String, val nickname: String) {
    var settings = ServerChildSettings(feedingIntervalMinutes = 180, notificationsEnabled = true)
    var revision = 0L
    val feedings = LinkedHashMap<String, ServerFeedingRecord>()
    val diapers = LinkedHashMap<String, ServerDiaperRecord>()
    val events = mutableListOf<SyncEvent>()
    val results = HashMap<String, CommandResult>()
    val live = MutableSharedFlow<SyncEvent>(extraBufferCapacity = 1024)

    fun activeFeedingId() = feedings.values.firstOrNull { it.deletedAt == null && it.finishedAt == null }?.id
}

// All state below is guarded by synchronized(lock).
private val lock = Any()
private val childByPasscode = HashMap<String, Child>()
private val childByToken = HashMap<String, Child>()

private fun now() = Clock.System.now().toString()

private fun signIn(child: Child, deviceName: String): AuthResponse {
    val token = UUID.randomUUID().toString()
    childByToken[token] = child
    return AuthResponse(token, ChildSummary(child.id, child.nickname), UUID.randomUUID().toString(), deviceName)
}

private fun JsonObject.value(key: String) = this[key]?.jsonPrimitive ?: throw Refused("参数无效：$key")
private fun JsonObject.text(key: String) = value(key).contentOrNull ?: throw Refused("参数无效：$key")
private fun JsonObject.int(key: String) = value(key).intOrNull ?: throw Refused("参数无效：$key")
private fun JsonObject.long(key: String) = value(key).longOrNull ?: throw Refused("参数无效：$key")
private fun JsonObject.bool(key: String) = value(key).booleanOrNull ?: throw Refused("参数无效：$key")

// Applies one command to the child's state and returns the touched record's id (null for settings).
private fun Child.applyCommand(type: String, p: JsonObject, rev: Long, at: String): String? {
    fun feeding(id: String) = feedings[id]?.takeIf { it.deletedAt == null } ?: throw Refused("喂奶记录不存在")
    fun diaper(id: String) = diapers[id]?.takeIf { it.deletedAt == null } ?: throw Refused("换尿布记录不存在")
    fun newFeeding(id: String) = id.also { if (it in feedings) throw Refused("喂奶记录已存在") }
    fun newDiaper(id: String) = id.also { if (it in diapers) throw Refused("换尿布记录已存在") }
    fun diaperOf(id: String) = ServerDiaperRecord(
        id, p.text("recordedAt"), p.text("type"), p.bool("changed"),
        p["note"]?.jsonPrimitive?.contentOrNull ?: "", rev, at
    )
    return when (type) {
        "feeding.start" -> newFeeding(p.text("id")).also { id ->
            if (activeFeedingId() != null) throw Refused("已有进行中的喂奶")
            feedings[id] = ServerFeedingRecord(id, p.text("startedAt"), null, null, rev, at)
        }
        "feeding.finish" -> feeding(p.text("id")).let { old ->
            feedings[old.id] = old.copy(
                finishedAt = p.text("finishedAt"), volumeMl = p.int("volumeMl"), revision = rev, updatedAt = at
            )
            old.id
        }
        "feeding.createBackfill" -> newFeeding(p.text("id")).also { id ->
            feedings[id] =
                ServerFeedingRecord(id, p.text("startedAt"), p.text("finishedAt"), p.int("volumeMl"), rev, at)
        }
        "feeding.update" -> feeding(p.text("id")).let { old ->
            feedings[old.id] = old.copy(
                startedAt = p.text("startedAt"), finishedAt = p.text("finishedAt"), volumeMl = p.int("volumeMl"),
                revision = rev, updatedAt = at
            )
            old.id
        }
        "feeding.delete" -> feeding(p.text("id")).let { old ->
            feedings[old.id] = old.copy(revision = rev, updatedAt = at, deletedAt = at)
            old.id
        }
        "diaper.create" -> newDiaper(p.text("id")).also { diapers[it] = diaperOf(it) }
        "diaper.update" -> diaper(p.text("id")).id.also { diapers[it] = diaperOf(it) }
        "diaper.delete" -> diaper(p.text("id")).let { old ->
            diapers[old.id] = old.copy(revision = rev, updatedAt = at, deletedAt = at)
            old.id
        }
        "settings.update" -> {
            settings = ServerChildSettings(p.long("feedingIntervalMinutes"), p.bool("notificationsEnabled"))
            null
        }
        else -> throw Refused("未知的操作类型")
    }
}

// Returns the result to send, or throws Refused; runs under the lock.
private fun Child.command(request: CommandRequest): CommandResult {
    results[request.operationId]?.let { return it.copy(replayed = true) }
    if (request.expectedRevision != null && request.expectedRevision != revision) {
        throw Refused("数据已更新，请刷新后重试")
    }
    val at = now()
    val entityId = applyCommand(request.type, request.payload, revision + 1, at)
    revision += 1
    val event = SyncEvent(revision, request.type, entityId, at, request.payload)
    events += event
    live.tryEmit(event)
    val result = CommandResult(request.operationId, revision, replayed = false, activeFeedingId = activeFeedingId())
    results[request.operationId] = result
    return result
}

private fun ApplicationCall.bearerToken() = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer")?.trim()

private suspend fun ApplicationCall.authorizedChild(): Child? {
    val child = synchronized(lock) { childByToken[bearerToken()] }
    if (child == null) respond(HttpStatusCode.Unauthorized, ErrorResponse("登录已失效"))
    return child
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18080
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        routing {
            post("/api/v1/children/claim") {
                val body = call.receive<ClaimChildRequest>()
                val auth = synchronized(lock) {
                    if (body.passcode in childByPasscode) return@synchronized null
                    val child = Child(UUID.randomUUID().toString(), body.nickname)
                    childByPasscode[body.passcode] = child
                    signIn(child, body.deviceName)
                }
                if (auth == null) call.respond(HttpStatusCode.Conflict, ErrorResponse("口令已被使用"))
                else call.respond(auth)
            }
            post("/api/v1/auth/passcode") {
                val body = call.receive<JoinChildRequest>()
                val auth = synchronized(lock) { childByPasscode[body.passcode]?.let { signIn(it, body.deviceName) } }
                if (auth == null) call.respond(HttpStatusCode.NotFound, ErrorResponse("口令不存在"))
                else call.respond(auth)
            }
            post("/api/v1/auth/logout") {
                call.authorizedChild() ?: return@post
                synchronized(lock) { childByToken.remove(call.bearerToken()) }
                call.respond(JsonObject(emptyMap()))
            }
            get("/api/v1/sync/snapshot") {
                val child = call.authorizedChild() ?: return@get
                val snapshot = synchronized(lock) {
                    with(child) {
                        SyncSnapshot(
                            id, nickname, settings,
                            feedings.values.filter { it.deletedAt == null },
                            diapers.values.filter { it.deletedAt == null },
                            activeFeedingId(), revision, now()
                        )
                    }
                }
                call.respond(snapshot)
            }
            get("/api/v1/sync/events") {
                val child = call.authorizedChild() ?: return@get
                val after = call.request.queryParameters["afterRevision"]?.toLongOrNull() ?: 0L
                val batch = synchronized(lock) {
                    EventBatch(child.events.filter { it.revision > after }, child.revision, now())
                }
                call.respond(batch)
            }
            post("/api/v1/commands") {
                val child = call.authorizedChild() ?: return@post
                val request = call.receive<CommandRequest>()
                val outcome = synchronized(lock) {
                    try {
                        child.command(request)
                    } catch (e: Refused) {
                        ConflictResponse(e.message!!, child.revision)
                    }
                }
                if (outcome is ConflictResponse) call.respond(HttpStatusCode.Conflict, outcome)
                else call.respond(outcome as CommandResult)
            }
            webSocket("/api/v1/realtime") {
                val child = synchronized(lock) { childByToken[call.request.queryParameters["token"]] }
                if (child == null) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "登录已失效"))
                    return@webSocket
                }
                // UNDISPATCHED subscribes before launch returns, so no event applied after the
                // handshake is missed.
                val sender = launch(start = CoroutineStart.UNDISPATCHED) {
                    child.live.collect { send(Frame.Text(json.encodeToString(SyncEvent.serializer(), it))) }
                }
                for (frame in incoming) { } // Incoming frames are ignored; the loop ends on close.
                sender.cancel()
            }
        }
    }.start(wait = true)
}
