/*
 * Declares the client's calls to the sync server. Claiming or joining a child by passcode returns
 * an AuthResponse, and the other calls take a token string.
 */
package com.bravatec.babyfeeding.network

import kotlinx.coroutines.flow.Flow

interface ServerGateway {
    suspend fun claimChild(
        nickname: String,
        passcode: String,
        deviceName: String
    ): AuthResponse

    suspend fun joinChild(passcode: String, deviceName: String): AuthResponse
    suspend fun snapshot(token: String): SyncSnapshot
    /**
     * This is not a suspend function; events arrive through the returned Flow as it is collected.
     */
    fun realtimeEvents(token: String): Flow<SyncEvent>
    suspend fun events(token: String, afterRevision: Long): EventBatch
    suspend fun sendCommand(token: String, command: CommandRequest): CommandResult
    suspend fun logout(token: String)
}
