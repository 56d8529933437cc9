package com.bravatec.babyfeeding.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.bravatec.babyfeeding.db.BabyFeedingDatabase

import kotlin.Unit
import kotlin.reflect.KClass

/**
 * These extensions on the interface's KClass give callers the schema and an instance without
 * naming the internal implementation.
 */
public val KClass<BabyFeedingDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = BabyFeedingDatabaseImpl.Schema

public fun KClass<BabyFeedingDatabase>.newInstance(driver: SqlDriver): BabyFeedingDatabase =
    BabyFeedingDatabaseImpl(driver)
