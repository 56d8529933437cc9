package com.bravatec.babyfeeding.ui

/**
 * No validation here; id and slot pass to runtime.claim unchanged.
 */
suspend fun claimSlot(runtime: AppRuntime, id: String, slot: String) = runtime.claim(id, slot)
