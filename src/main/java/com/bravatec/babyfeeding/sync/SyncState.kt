/*
 * Immutable sync status snapshot whose defaults mean logged out, no session, nothing pending, zero
 * offset and no messages.
 */
package com.bravatec.babyfeeding.sync

import com.bravatec.babyfeeding.session.StoredSession

data class SyncState(
    val connection: ConnectionState = ConnectionState.LOGGED_OUT,
    val session: StoredSession? = null,
    val pendingCount: Int = 0,
    val serverTimeOffsetMs: Long = 0L,
    val lastError: String? = null,
    val conflictMessage: String? = null,
)
