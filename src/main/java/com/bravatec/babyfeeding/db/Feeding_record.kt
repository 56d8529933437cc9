/*
 * Holds one feeding_record row; finish time and volume may be null.
 */
package com.bravatec.babyfeeding.db

data class Feeding_record(
  val id: String,
  val started_at: Long,
  val finished_at: Long?,
  val volume_ml: Long?,
  val created_at: Long,
  val updated_at: Long,
)
