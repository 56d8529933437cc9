package com.bravatec.babyfeeding.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/**
 * Android uses the OkHttp engine; configureBabyFeedingHttpClient applies the shared client
 * settings on top.
 */
fun createPlatformHttpClient(): HttpClient = HttpClient(OkHttp) {
    configureBabyFeedingHttpClient(this)
}

// A blank base URL falls back to the emulator's alias for the host machine.
fun defaultServerBaseUrl(): String = CONFIGURED_SERVER_BASE_URL.ifBlank {
    "http://10.0.2.2:8080"
}
