/*
 * Runs SQL against the diaper_record table through a SqlDriver. It offers two reads, all rows or
 * rows within a recorded_at range, both newest first, plus writes that insert, update or delete
 * one row or delete every row. Each read has a generic form that takes a mapper over the seven
 * columns and a short form that builds Diaper_record. Each write executes its statement and then
 * calls notifyQueries with "diaper_record", so Query objects listening on that table re-run. The
 * integer passed to execute and notifyQueries is the statement's identifier for the driver.
 */
package com.bravatec.babyfeeding.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DiaperQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0..6 in SELECT order, and !! turns a NULL column into an
   * exception. The query watches diaper_record, so the write methods below refresh it.
   */
  public fun <T : Any> selectAll(mapper: (
    id: kotlin.String,
    recorded_at: kotlin.Long,
    type: kotlin.String,
    changed: kotlin.Long,
    note: kotlin.String,
    created_at: kotlin.Long,
    updated_at: kotlin.Long,
  ) -> T): Query<T> = Query(2_040_714_382, arrayOf("diaper_record"), driver, "Diaper.sq",
      "selectAll", """
  |SELECT diaper_record.id, diaper_record.recorded_at, diaper_record.type, diaper_record.changed, diaper_record.note, diaper_record.created_at, diaper_record.updated_at
  |FROM diaper_record
  |ORDER BY recorded_at DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * The mapper's parameter order matches the Diaper_record constructor, so values pass straight
   * through.
   */
  public fun selectAll(): Query<Diaper_record> = selectAll { id, recorded_at, type, changed, note,
      created_at, updated_at ->
    Diaper_record(
      id,
      recorded_at,
      type,
      changed,
      note,
      created_at,
      updated_at
    )
  }

  /**
   * The range is half-open: a row with recorded_at equal to endExclusive is excluded. For example,
   * ranges [0,100) and [100,200) never both return a row at 100.
   */
  public fun <T : Any> selectBetween(
    startInclusive: kotlin.Long,
    endExclusive: kotlin.Long,
    mapper: (
      id: kotlin.String,
      recorded_at: kotlin.Long,
      type: kotlin.String,
      changed: kotlin.Long,
      note: kotlin.String,
      created_at: kotlin.Long,
      updated_at: kotlin.Long,
    ) -> T,
  ): Query<T> = SelectBetweenQuery(startInclusive, endExclusive) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectBetween(startInclusive: kotlin.Long, endExclusive: kotlin.Long): Query<Diaper_record> = selectBetween(startInclusive, endExclusive) { id, recorded_at, type, changed,
      note, created_at, updated_at ->
    Diaper_record(
      id,
      recorded_at,
      type,
      changed,
      note,
      created_at,
      updated_at
    )
  }

  public fun insertRecord(
    id: kotlin.String,
    recorded_at: kotlin.Long,
    type: kotlin.String,
    changed: kotlin.Long,
    note: kotlin.String,
    created_at: kotlin.Long,
    updated_at: kotlin.Long,
  ): QueryResult<kotlin.Long> {
    // Values are bound by zero-based index in the order of the column list, and the driver's
    // result is returned unchanged.
    val result = driver.execute(-1_146_611_135, """
        |INSERT INTO diaper_record(
        |    id,
        |    recorded_at,
        |    type,
        |    changed,
        |    note,
        |    created_at,
        |    updated_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindLong(1, recorded_at)
          bindString(2, type)
          bindLong(3, changed)
          bindString(4, note)
          bindLong(5, created_at)
          bindLong(6, updated_at)
        }
    // Listeners are notified only after execute returns, so their re-queries see the new row.
    notifyQueries(-1_146_611_135) { emit ->
      emit("diaper_record")
    }
    return result
  }

  /**
   * Parameter order follows the placeholders, with the five new values first and id last for
   * WHERE; created_at is never changed.
   */
  public fun updateRecord(
    recorded_at: kotlin.Long,
    type: kotlin.String,
    changed: kotlin.Long,
    note: kotlin.String,
    updated_at: kotlin.Long,
    id: kotlin.String,
  ): QueryResult<kotlin.Long> {
    val result = driver.execute(1_454_031_953, """
        |UPDATE diaper_record
        |SET recorded_at = ?,
        |    type = ?,
        |    changed = ?,
        |    note = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          bindLong(0, recorded_at)
          bindString(1, type)
          bindLong(2, changed)
          bindString(3, note)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    // Listeners are notified even when no row had the given id.
    notifyQueries(1_454_031_953) { emit ->
      emit("diaper_record")
    }
    return result
  }

  public fun deleteRecord(id: kotlin.String): QueryResult<kotlin.Long> {
    // Deletes at most the row with this id; an unknown id changes nothing but still notifies
    // listeners.
    val result = driver.execute(1_634_230_195, """
        |DELETE FROM diaper_record
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(1_634_230_195) { emit ->
      emit("diaper_record")
    }
    return result
  }

  public fun deleteAll(): QueryResult<kotlin.Long> {
    // The statement has no placeholders, so the parameter count is 0 and no binder is passed.
    val result = driver.execute(-896_986_753, """DELETE FROM diaper_record""", 0)
    notifyQueries(-896_986_753) { emit ->
      emit("diaper_record")
    }
    return result
  }

  /**
   * A dedicated Query subclass holds the two bounds, so every re-run after a notification binds
   * the same range.
   */
  private inner class SelectBetweenQuery<out T : Any>(
    public val startInclusive: kotlin.Long,
    public val endExclusive: kotlin.Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same table key that the write methods emit.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("diaper_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("diaper_record", listener = listener)
    }

    /**
     * Index 0 binds the lower bound and index 1 binds the upper bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_249_474_443, """
    |SELECT diaper_record.id, diaper_record.recorded_at, diaper_record.type, diaper_record.changed, diaper_record.note, diaper_record.created_at, diaper_record.updated_at
    |FROM diaper_record
    |WHERE recorded_at >= ?
    |  AND recorded_at < ?
    |ORDER BY recorded_at DESC
    """.trimMargin(), mapper, 2) {
      bindLong(0, startInclusive)
      bindLong(1, endExclusive)
    }

    override fun toString(): String = "Diaper.sq:selectBetween"
  }
}
