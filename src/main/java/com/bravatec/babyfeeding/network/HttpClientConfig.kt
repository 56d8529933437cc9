package com.bravatec.babyfeeding.network

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

// What ServerApi relies on: JSON bodies (unknown keys skipped) and the realtime WebSocket.
fun configureBabyFeedingHttpClient(config: HttpClientConfig<*>) {
    config.install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true; encodeDefaults = true })
    }
    config.install(WebSockets)
}
