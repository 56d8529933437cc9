/*
 * Defines the database entry point, a Transacter that exposes four query groups. Its companion
 * supplies the schema and a factory that builds an instance from a SqlDriver.
 */
package com.bravatec.babyfeeding.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.bravatec.babyfeeding.db.shared.schema
import com.bravatec.babyfeeding.db.shared.newInstance

public interface BabyFeedingDatabase : Transacter {
  public val diaperQueries: DiaperQueries

  public val feedingQueries: FeedingQueries

  public val settingsQueries: SettingsQueries

  public val syncQueries: SyncQueries

  public companion object {
    /**
     * The schema is looked up on the class through the imported schema extension each time it is
     * read.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = BabyFeedingDatabase::class.schema

    /**
     * Lets callers write BabyFeedingDatabase(driver); the instance comes from the imported
     * newInstance extension.
     */
    public operator fun invoke(driver: SqlDriver): BabyFeedingDatabase =
        BabyFeedingDatabase::class.newInstance(driver)
  }
}
