package com.bravatec.babyfeeding.ui

/**
 * No validation here; nickname and passcode pass to runtime.claim unchanged.
 */
suspend fun claimChild(runtime: AppRuntime, nickname: String, passcode: String) = runtime.claim(nickname, passcode)
