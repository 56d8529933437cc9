/*
 * Makes and checks UUID-shaped strings: two random longs give 32 hex digits grouped 8-4-4-4-12,
 * and uuidStringOrNew keeps a valid value or replaces it.
 */
package com.bravatec.babyfeeding.sync

import kotlin.random.Random

fun newUuidString(): String {
    val high = Random.nextLong()
    val low = Random.nextLong()
    val hex = high.formatHex() + low.formatHex()
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
}

fun isValidUuidString(value: String): Boolean = uuidRegex.matches(value)

fun uuidStringOrNew(value: String): String = value.takeIf(::isValidUuidString) ?: newUuidString()

/**
 * Unsigned, zero-padded 16-digit hex: -1 gives ffffffffffffffff, and 255 gives 00000000000000ff.
 */
private fun Long.formatHex(): String = toULong().toString(16).padStart(16, '0').takeLast(16)

private val uuidRegex =
    Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
