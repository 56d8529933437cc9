/*
 * Manages per-child sync state in two tables: a cursor row holding the revision and server time
 * offset, and an outbox of queued commands. Commands enter as PENDING through insertOperation and
 * are read oldest first by selectPending. They then either leave through deleteOperation or move
 * to FAILED through markFailed, which drops them from both pending queries. Every write emits its
 * table name after executing, and the private query classes listen on those same names, so live
 * cursor and outbox queries re-run after each change.
 */
package com.bravatec.babyfeeding.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class SyncQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Reads the cursor row for one child, with all four columns asserted non-null. A child with no
     * saved cursor yields no row.
     */
    public fun <T : Any> selectCursor(child_id: String, mapper: (
        child_id: String,
        revision: Long,
        server_time_offset_ms: Long,
        updated_at: Long,
    ) -> T): Query<T> = SelectCursorQuery(child_id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!
        )
    }

    public fun selectCursor(child_id: String): Query<Sync_cursor> = selectCursor(child_id) {
        child_id_, revision, server_time_offset_ms, updated_at ->
      Sync_cursor(
          child_id_,
          revision,
          server_time_offset_ms,
          updated_at
      )
    }

    /**
     * Only rows still in state PENDING for the child come back. last_error is the one column read
     * without a non-null assertion, since it may be NULL.
     */
    public fun <T : Any> selectPending(child_id: String, mapper: (
        operation_id: String,
        child_id: String,
        command_type: String,
        payload: String,
        created_at: Long,
        retry_count: Long,
        state: String,
        last_error: String?,
    ) -> T): Query<T> = SelectPendingQuery(child_id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)
        )
    }

    public fun selectPending(child_id: String): Query<Outbox_operation> = selectPending(child_id) {
        operation_id, child_id_, command_type, payload, created_at, retry_count, state,
        last_error ->
      Outbox_operation(
          operation_id,
          child_id_,
          command_type,
          payload,
          created_at,
          retry_count,
          state,
          last_error
      )
    }

    /**
     * Counts the same rows selectPending returns, so after markFailed on one of three pending
     * operations the count drops from 3 to 2.
     */
    public fun selectPendingCount(child_id: String): Query<Long> = SelectPendingCountQuery(child_id) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Writes all four cursor fields at once. A caller must supply the full new state, because
     * REPLACE removes a conflicting row rather than merging into it.
     */
    public fun upsertCursor(
        child_id: String,
        revision: Long,
        server_time_offset_ms: Long,
        updated_at: Long,
    ): QueryResult<Long> = driver.execute(-916986698, """
    |INSERT OR REPLACE INTO sync_cursor(
    |    child_id,
    |    revision,
    |    server_time_offset_ms,
    |    updated_at
    |)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
          bindString(0, child_id)
          bindLong(1, revision)
          bindLong(2, server_time_offset_ms)
          bindLong(3, updated_at)
        }.also {
          notifyQueries(-916986698) { emit ->
            emit("sync_cursor")
          }
        }

    /**
     * State and last_error are fixed in the SQL rather than bound, so every inserted operation
     * starts as PENDING with no error. If the row conflicts with an existing one under a unique
     * key, REPLACE resets that row to PENDING too.
     */
    public fun insertOperation(
        operation_id: String,
        child_id: String,
        command_type: String,
        payload: String,
        created_at: Long,
        retry_count: Long,
    ): QueryResult<Long> = driver.execute(-891127363, """
    |INSERT OR REPLACE INTO outbox_operation(
    |    operation_id,
    |    child_id,
    |    command_type,
    |    payload,
    |    created_at,
    |    retry_count,
    |    state,
    |    last_error
    |)
    |VALUES (?, ?, ?, ?, ?, ?, 'PENDING', NULL)
    """.trimMargin(), 6) {
          bindString(0, operation_id)
          bindString(1, child_id)
          bindString(2, command_type)
          bindString(3, payload)
          bindLong(4, created_at)
          bindLong(5, retry_count)
        }.also {
          notifyQueries(-891127363) { emit ->
            emit("outbox_operation")
          }
        }

    /**
     * Parameters follow the SQL placeholder order, error text first and then the id. The
     * retry_count increment happens in SQL, so a row at 2 becomes 3 without a prior read.
     */
    public fun markFailed(last_error: String?, operation_id: String): QueryResult<Long> =
            driver.execute(1746650363, """
    |UPDATE outbox_operation
    |SET state = 'FAILED',
    |    retry_count = retry_count + 1,
    |    last_error = ?
    |WHERE operation_id = ?
    """.trimMargin(), 2) {
          bindString(0, last_error)
          bindString(1, operation_id)
        }.also {
          notifyQueries(1746650363) { emit ->
            emit("outbox_operation")
          }
        }

    /**
     * Removes one operation by id, whatever its state. An unknown id deletes nothing but still
     * notifies outbox listeners.
     */
    public fun deleteOperation(operation_id: String): QueryResult<Long> = driver.execute(1823729419, """
    |DELETE FROM outbox_operation
    |WHERE operation_id = ?
    """.trimMargin(), 1) {
          bindString(0, operation_id)
        }.also {
          notifyQueries(1823729419) { emit ->
            emit("outbox_operation")
          }
        }

    /**
     * Has no WHERE clause, so it clears the queued operations of every child, not just one.
     */
    public fun deleteAllOperations(): QueryResult<Long> = driver.execute(1943271441,
            """DELETE FROM outbox_operation""", 0).also {
          notifyQueries(1943271441) { emit ->
            emit("outbox_operation")
          }
        }

    /**
     * Keeps child_id so that each re-execution after a sync_cursor change binds the same child
     * again.
     */
    private inner class SelectCursorQuery<out T : Any>(
        public val child_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("sync_cursor", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("sync_cursor", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1880280381, """
    |SELECT sync_cursor.child_id, sync_cursor.revision, sync_cursor.server_time_offset_ms, sync_cursor.updated_at
    |FROM sync_cursor
    |WHERE child_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, child_id)
    }

        override fun toString(): String = "Sync.sq:selectCursor"
    }

    /**
     * Listens on outbox_operation, the table that insertOperation, markFailed and both delete
     * methods emit, so any outbox change re-runs this query.
     */
    private inner class SelectPendingQuery<out T : Any>(
        public val child_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("outbox_operation", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("outbox_operation", listener = listener)
        }

        /**
         * Ordering by created_at with operation_id as tie-break gives a stable order. For example,
         * two operations both created at 1000 with ids a and b always come back as a then b.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(31283146, """
    |SELECT outbox_operation.operation_id, outbox_operation.child_id, outbox_operation.command_type, outbox_operation.payload, outbox_operation.created_at, outbox_operation.retry_count, outbox_operation.state, outbox_operation.last_error
    |FROM outbox_operation
    |WHERE child_id = ? AND state = 'PENDING'
    |ORDER BY created_at, operation_id
    """.trimMargin(), mapper, 1) {
      bindString(0, child_id)
    }

        override fun toString(): String = "Sync.sq:selectPending"
    }

    /**
     * Uses the same filter as SelectPendingQuery but selects only COUNT(*). That returns one row
     * even when nothing is pending, giving 0.
     */
    private inner class SelectPendingCountQuery<out T : Any>(
        public val child_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("outbox_operation", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("outbox_operation", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1920489317, """
    |SELECT COUNT(*)
    |FROM outbox_operation
    |WHERE child_id = ? AND state = 'PENDING'
    """.trimMargin(), mapper, 1) {
      bindString(0, child_id)
    }

        override fun toString(): String = "Sync.sq:selectPendingCount"
    }
}
