/*
 * Checks a completed feeding, returning the first error found, or null when valid.
 */
package com.bravatec.babyfeeding.domain

import kotlin.time.Instant

fun validateCompletedFeeding(
    start: Instant,
    finish: Instant,
    volumeMl: Int,
): FeedingValidationError? = when {
    // Equal start and finish also fail, and this check runs before the volume check.
    finish <= start -> FeedingValidationError.FINISH_NOT_AFTER_START
    volumeMl <= 0 -> FeedingValidationError.INVALID_VOLUME
    else -> null
}
