/*
 * Implements ServerGateway over a Ktor HttpClient, prefixing every path with baseUrl. Auth calls
 * post JSON bodies, sync and command calls send the token as a bearer header, and realtime events
 * stream over a WebSocket. Most HTTP calls go through request, which turns a non-success status
 * into ServerHttpException and otherwise decodes the body into the caller's type. sendCommand does
 * its own checks so that a 409 becomes SyncConflictException carrying the server's latest
 * revision.
 */
package com.bravatec.babyfeeding.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

class ServerApi(
    private val client: HttpClient,
    private val baseUrl: String = defaultServerBaseUrl(),
    val json: Json = Json {
        /**
         * This instance is used only to decode WebSocket frames, so extra fields in those frames
         * do not fail decoding.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) : ServerGateway {
    override suspend fun claimChild(nickname: String, passcode: String, deviceName: String): AuthResponse =
        postJson("/api/v1/children/claim", ClaimChildRequest(nickname, passcode, deviceName))

    override suspend fun joinChild(passcode: String, deviceName: String): AuthResponse =
        postJson("/api/v1/auth/passcode", JoinChildRequest(passcode, deviceName))

    override suspend fun snapshot(token: String): SyncSnapshot = request {
        client.get("$baseUrl/api/v1/sync/snapshot") {
            bearerAuth(token)
        }
    }

    override suspend fun events(token: String, afterRevision: Long): EventBatch = request {
        client.get("$baseUrl/api/v1/sync/events") {
            bearerAuth(token)
            parameter("afterRevision", afterRevision)
        }
    }

    override suspend fun sendCommand(token: String, command: CommandRequest): CommandResult {
        val response = client.post("$baseUrl/api/v1/commands") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(command)
        }
        // The server rejects stale commands with 409 and reports its latest revision.
        if (response.status.value == 409) {
            val conflict = response.body<ConflictResponse>()
            throw SyncConflictException(conflict.message, conflict.latestRevision)
        }
        // This runs after the 409 check, so a conflict gets the specific exception rather than the
        // generic one.
        if (!response.status.isSuccess()) {
            throw response.toException()
        }
        return response.body()
    }

    override suspend fun logout(token: String) {
        val response = client.post("$baseUrl/api/v1/auth/logout") {
            bearerAuth(token)
        }
        // Any 2xx status or a 404 counts as a completed logout; every other status throws.
        if (!response.status.isSuccess() && response.status.value != 404) {
            throw response.toException()
        }
    }

    override fun realtimeEvents(token: String): Flow<SyncEvent> = flow {
        // Here the token goes in the query string instead of a bearer header. The flow is cold, so
        // each collection opens its own connection, which lasts until the server closes it or
        // collection stops.
        client.webSocket("${baseUrl.toWebSocketUrl()}/api/v1/realtime?token=$token") {
            for (frame in incoming) {
                if (frame is Frame.Text) {
                    val text = frame.readText()
                    // Heartbeat replies carry no event.
                    if (!text.contains("\"type\":\"pong\"")) {
                        emit(json.decodeFromString(SyncEvent.serializer(), text))
                    }
                }
            }
        }
    }

    private suspend inline fun <reified T> postJson(path: String, body: Any?): T = request {
        client.post("$baseUrl$path") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    // Because this is inline, the non-suspending lambda can still call suspending client
    // functions, and reified T lets body() decode into the caller's type.
    private suspend inline fun <reified T> request(block: () -> HttpResponse): T {
        val response = block()
        if (!response.status.isSuccess()) {
            throw response.toException()
        }
        return response.body()
    }

    private suspend fun HttpResponse.toException(): ServerHttpException {
        // A missing or non-ErrorResponse body falls back to a fixed message, so a parse failure
        // never hides the HTTP status.
        val message = runCatching { body<ErrorResponse>().message }.getOrDefault("服务器请求失败")
        return ServerHttpException(status.value, message)
    }
}

private fun String.toWebSocketUrl(): String = when {
    startsWith("https://", ignoreCase = true) -> "wss://${substringAfter("://")}"
    startsWith("http://", ignoreCase = true) -> "ws://${substringAfter("://")}"
    startsWith("ws://", ignoreCase = true) || startsWith("wss://", ignoreCase = true) -> this
    else -> "ws://$this"
}
