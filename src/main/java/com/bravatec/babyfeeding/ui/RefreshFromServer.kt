/*
 * Sets the refreshing flag true while the runtime refreshes from the server.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.runtime.MutableState

suspend fun refreshFromServer(
    runtime: AppRuntime,
    isRefreshing: MutableState<Boolean>,
) {
    isRefreshing.value = true
    try {
        runtime.refreshFromServer()
    } finally {
        // Done in finally so an exception from the refresh still resets the flag.
        isRefreshing.value = false
    }
}
