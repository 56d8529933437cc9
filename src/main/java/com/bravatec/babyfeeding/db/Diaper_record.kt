/*
 * Holds one diaper_record row in the column order the queries read.
 */
package com.bravatec.babyfeeding.db

data class Diaper_record(
    val id: String,
    val recorded_at: Long,
    val type: String,
    val changed: Long,
    val note: String,
    val created_at: Long,
    val updated_at: Long
)
