/*
 * Adds a latestRevision value to the message of a ServerApiException.
 */
package com.bravatec.babyfeeding.network

class SyncConflictException(
    message: String,
    val latestRevision: Long
) : ServerApiException(message)
