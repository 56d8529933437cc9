/*
 * Builds the database object over one SqlDriver and defines its schema at version 2. The same
 * driver is passed to the transaction base and to every query group. Schema.create builds all five
 * tables for a new database. Schema.migrate upgrades an older database by running migrateInternal
 * step by step, and runs each after-version callback once its version is reached. The two
 * extensions on the BabyFeedingDatabase class return the schema and a new instance without naming
 * this internal class.
 */
package com.bravatec.babyfeeding.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.bravatec.babyfeeding.db.BabyFeedingDatabase
import com.bravatec.babyfeeding.db.DiaperQueries
import com.bravatec.babyfeeding.db.FeedingQueries
import com.bravatec.babyfeeding.db.SettingsQueries
import com.bravatec.babyfeeding.db.SyncQueries

import kotlin.Unit
import kotlin.reflect.KClass

internal class BabyFeedingDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), BabyFeedingDatabase {
  public override val diaperQueries: DiaperQueries = DiaperQueries(driver)

  public override val feedingQueries: FeedingQueries = FeedingQueries(driver)

  public override val settingsQueries: SettingsQueries = SettingsQueries(driver)

  public override val syncQueries: SyncQueries = SyncQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // A version 1 database gets sync_cursor and outbox_operation from migrateInternal, so it ends
    // up with the same five tables that create builds.
    public override val version: Long
      get() = 2

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE diaper_record (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    recorded_at INTEGER NOT NULL,
          |    type TEXT NOT NULL,
          |    changed INTEGER NOT NULL,
          |    note TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE feeding_record (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    started_at INTEGER NOT NULL,
          |    finished_at INTEGER,
          |    volume_ml INTEGER,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The CHECK on id = 1 allows at most one settings row.
      driver.execute(null, """
          |CREATE TABLE app_settings (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    feeding_interval_minutes INTEGER NOT NULL,
          |    notifications_enabled INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE sync_cursor (
          |    child_id TEXT NOT NULL PRIMARY KEY,
          |    revision INTEGER NOT NULL,
          |    server_time_offset_ms INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // An insert that omits retry_count stores 0. last_error is the only column here that may be
      // null.
      driver.execute(null, """
          |CREATE TABLE outbox_operation (
          |    operation_id TEXT NOT NULL PRIMARY KEY,
          |    child_id TEXT NOT NULL,
          |    command_type TEXT NOT NULL,
          |    payload TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    retry_count INTEGER NOT NULL DEFAULT 0,
          |    state TEXT NOT NULL,
          |    last_error TEXT
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version reached so far, so each migrateInternal call starts where the previous
      // one stopped.
      var lastVersion = oldVersion
      // Only callbacks whose afterVersion lies in [oldVersion, newVersion) run, in ascending
      // order. For example, with old 1, new 2 and a callback after 1: migrateInternal(1, 2) runs,
      // then the callback runs, and lastVersion becomes 2.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }.sortedBy { it.afterVersion
          }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps left after the last callback, or the whole range when no callback applied.
      // In the example above 2 < 2 is false, so nothing runs twice.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }

      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // The 1-to-2 step runs when version 1 lies in [oldVersion, newVersion). For example,
      // migrateInternal(1, 2) runs it, while migrateInternal(2, 2) does not.
      if (oldVersion <= 1L && 1L < newVersion) {
        driver.execute(null, """
            |CREATE TABLE sync_cursor (
            |    child_id TEXT NOT NULL PRIMARY KEY,
            |    revision INTEGER NOT NULL,
            |    server_time_offset_ms INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE outbox_operation (
            |    operation_id TEXT NOT NULL PRIMARY KEY,
            |    child_id TEXT NOT NULL,
            |    command_type TEXT NOT NULL,
            |    payload TEXT NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    retry_count INTEGER NOT NULL DEFAULT 0,
            |    state TEXT NOT NULL,
            |    last_error TEXT
            |)
            """.trimMargin(), 0)
      }

      return QueryResult.Unit
    }
  }
}

public val KClass<BabyFeedingDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = BabyFeedingDatabaseImpl.Schema

public fun KClass<BabyFeedingDatabase>.newInstance(driver: SqlDriver): BabyFeedingDatabase =
    BabyFeedingDatabaseImpl(driver)
