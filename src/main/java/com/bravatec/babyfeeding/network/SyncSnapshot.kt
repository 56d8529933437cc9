/*
 * Bundles one child's settings, feeding and diaper records, active feeding and latest revision
 * into one serializable value.
 */
package com.bravatec.babyfeeding.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, using each property name as its encoded field
 * name.
 */
@Serializable
data class SyncSnapshot(
    val childId: String,
    val nickname: String,
    val settings: ServerChildSettings,
    val feedings: List<ServerFeedingRecord>,
    val diapers: List<ServerDiaperRecord>,
    val activeFeedingId: String?,
    val latestRevision: Long,
    val serverTimestamp: String,
)
