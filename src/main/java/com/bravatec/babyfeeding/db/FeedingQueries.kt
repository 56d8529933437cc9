/*
 * Runs SQL against the feeding_record table through a SqlDriver. Reads come back as Query objects
 * that turn each cursor row into a value through a caller's mapper, while writes run at once and
 * return the driver's QueryResult. Every read listens on the "feeding_record" key, and every write
 * calls notifyQueries with that key after its statement, so listeners on any read are told to
 * re-query after each insert, update or delete. Reads with bound parameters use the private inner
 * query classes, which keep their arguments in fields and bind them each time they run. The column
 * order in each SELECT must match the cursor indices 0 to 5 that the mappers read.
 */
package com.bravatec.babyfeeding.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Wraps the SQL queries declared in `Feeding.sq`.
 */
public class FeedingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every row, newest start first. Columns 0, 1, 4 and 5 are read with !! because the
   * mapper declares them non-null, so a NULL in any of them throws; finished_at and volume_ml pass
   * through as null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    started_at: Long,
    finished_at: Long?,
    volume_ml: Long?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(522_952_219, arrayOf("feeding_record"), driver, "Feeding.sq", "selectAll",
      """
      |SELECT feeding_record.id, feeding_record.started_at, feeding_record.finished_at, feeding_record.volume_ml, feeding_record.created_at, feeding_record.updated_at
      |FROM feeding_record
      |ORDER BY started_at DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Passes the six mapper arguments straight into the Feeding_record constructor in column order.
   */
  public fun selectAll(): Query<Feeding_record> = selectAll { id, started_at, finished_at, volume_ml, created_at, updated_at ->
    Feeding_record(
      id,
      started_at,
      finished_at,
      volume_ml,
      created_at,
      updated_at
    )
  }

  /**
   * Delegates to SelectByIdQuery, which binds id each time the query runs rather than once here.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    started_at: Long,
    finished_at: Long?,
    volume_ml: Long?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * The lambda parameter is named id_ so it does not shadow the outer id argument.
   */
  public fun selectById(id: String): Query<Feeding_record> = selectById(id) { id_, started_at,
      finished_at, volume_ml, created_at, updated_at ->
    Feeding_record(
      id_,
      started_at,
      finished_at,
      volume_ml,
      created_at,
      updated_at
    )
  }

  /**
   * Finds an open session: rows with no finished_at, newest start first, cut to one row. If
   * several are open, only the latest is returned; with none, the result is empty.
   */
  public fun <T : Any> selectActive(mapper: (
    id: String,
    started_at: Long,
    finished_at: Long?,
    volume_ml: Long?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(1_415_204_940, arrayOf("feeding_record"), driver, "Feeding.sq",
      "selectActive",
      """
      |SELECT feeding_record.id, feeding_record.started_at, feeding_record.finished_at, feeding_record.volume_ml, feeding_record.created_at, feeding_record.updated_at
      |FROM feeding_record
      |WHERE finished_at IS NULL
      |ORDER BY started_at DESC
      |LIMIT 1
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectActive(): Query<Feeding_record> = selectActive { id, started_at, finished_at,
      volume_ml, created_at, updated_at ->
    Feeding_record(
      id,
      started_at,
      finished_at,
      volume_ml,
      created_at,
      updated_at
    )
  }

  /**
   * Half-open range on started_at: with startInclusive 1000 and endExclusive 2000, a row started
   * at 1000 is included and one at 2000 is not. If startInclusive is not below endExclusive,
   * nothing matches.
   */
  public fun <T : Any> selectBetween(
    startInclusive: Long,
    endExclusive: Long,
    mapper: (
      id: String,
      started_at: Long,
      finished_at: Long?,
      volume_ml: Long?,
      created_at: Long,
      updated_at: Long,
    ) -> T,
  ): Query<T> = SelectBetweenQuery(startInclusive, endExclusive) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectBetween(startInclusive: Long, endExclusive: Long): Query<Feeding_record> =
      selectBetween(startInclusive, endExclusive) { id, started_at, finished_at, volume_ml,
      created_at, updated_at ->
    Feeding_record(
      id,
      started_at,
      finished_at,
      volume_ml,
      created_at,
      updated_at
    )
  }

  /**
   * Binds the values by position 0 to 5 in the INSERT's column order; a null finished_at or
   * volume_ml is bound as SQL NULL.
   */
  public fun insertRecord(
    id: String,
    started_at: Long,
    finished_at: Long?,
    volume_ml: Long?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(616_483_220,
        """
        |INSERT INTO feeding_record(
        |    id,
        |    started_at,
        |    finished_at,
        |    volume_ml,
        |    created_at,
        |    updated_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindLong(1, started_at)
          bindLong(2, finished_at)
          bindLong(3, volume_ml)
          bindLong(4, created_at)
          bindLong(5, updated_at)
        }
    // Runs after the statement, so listeners re-query only once the new row is written.
    notifyQueries(616_483_220) { emit ->
      emit("feeding_record")
    }
    return result
  }

  /**
   * Rewrites the times and volume of one row and leaves created_at untouched. id comes last in the
   * parameter list because its placeholder is last in the SQL.
   */
  public fun updateRecord(
    started_at: Long,
    finished_at: Long?,
    volume_ml: Long?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_077_840_988,
        """
        |UPDATE feeding_record
        |SET started_at = ?,
        |    finished_at = ?,
        |    volume_ml = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 5) {
          bindLong(0, started_at)
          bindLong(1, finished_at)
          bindLong(2, volume_ml)
          bindLong(3, updated_at)
          bindString(4, id)
        }
    notifyQueries(-1_077_840_988) { emit ->
      emit("feeding_record")
    }
    return result
  }

  /**
   * Works like updateRecord but leaves started_at unchanged. Passing null for finished_at makes
   * the row match selectActive again.
   */
  public fun finishRecord(
    finished_at: Long?,
    volume_ml: Long?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_645_525_010,
        """
        |UPDATE feeding_record
        |SET finished_at = ?,
        |    volume_ml = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 4) {
          bindLong(0, finished_at)
          bindLong(1, volume_ml)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-1_645_525_010) { emit ->
      emit("feeding_record")
    }
    return result
  }

  /**
   * Deletes by id and notifies the table's listeners even when no row matched.
   */
  public fun deleteRecord(id: String): QueryResult<Long> {
    val result = driver.execute(-897_642_746,
        """
        |DELETE FROM feeding_record
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(-897_642_746) { emit ->
      emit("feeding_record")
    }
    return result
  }

  /**
   * Empties the table; with no placeholders the binder block is omitted and the parameter count is
   * 0.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1_880_218_380,
        """DELETE FROM feeding_record""", 0)
    notifyQueries(1_880_218_380) { emit ->
      emit("feeding_record")
    }
    return result
  }

  /**
   * Holds id so that each execute, including a re-run after a listener notification, binds the
   * same value. addListener and removeListener register on the same table key that the write
   * methods notify.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("feeding_record", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("feeding_record", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-968_309_096,
        """
        |SELECT feeding_record.id, feeding_record.started_at, feeding_record.finished_at, feeding_record.volume_ml, feeding_record.created_at, feeding_record.updated_at
        |FROM feeding_record
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "Feeding.sq:selectById"
  }

  /**
   * Follows the same pattern as SelectByIdQuery with two stored longs; bind indices 0 and 1 follow
   * the order of the ? placeholders.
   */
  private inner class SelectBetweenQuery<out T : Any>(
    public val startInclusive: Long,
    public val endExclusive: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("feeding_record", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("feeding_record", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_866_843_010,
        """
        |SELECT feeding_record.id, feeding_record.started_at, feeding_record.finished_at, feeding_record.volume_ml, feeding_record.created_at, feeding_record.updated_at
        |FROM feeding_record
        |WHERE started_at >= ?
        |  AND started_at < ?
        |ORDER BY started_at DESC
        """.trimMargin(), mapper, 2) {
      bindLong(0, startInclusive)
      bindLong(1, endExclusive)
    }

    public override fun toString(): String = "Feeding.sq:selectBetween"
  }
}
