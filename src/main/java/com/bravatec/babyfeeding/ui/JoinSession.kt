/*
 * Joins with the given passcode by delegating to the runtime, suspending until it returns.
 */
package com.bravatec.babyfeeding.ui

suspend fun joinSession(runtime: AppRuntime, passcode: String) = runtime.join(passcode)
