/*
 * Logs out by delegating to the runtime and returns whatever its suspend call returns.
 */
package com.bravatec.babyfeeding.ui

suspend fun logout(runtime: AppRuntime) = runtime.logout()
