/*
 * Reasons validateCompletedFeeding rejects a completed feeding's times or volume.
 */
package com.bravatec.babyfeeding.domain

enum class FeedingValidationError { FINISH_NOT_AFTER_START, INVALID_VOLUME }
