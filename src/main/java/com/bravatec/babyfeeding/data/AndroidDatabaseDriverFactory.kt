package com.bravatec.babyfeeding.data

import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.bravatec.babyfeeding.db.BabyFeedingDatabase

class AndroidDatabaseDriverFactory(private val context: Context) : DatabaseDriverFactory {
    override fun createDatabase(): BabyFeedingDatabase {
        // Every call opens a new driver on the same "baby_feeding.db" file; nothing here caches or
        // closes it.
        val driver = AndroidSqliteDriver(BabyFeedingDatabase.Schema, context, "baby_feeding.db")
        return BabyFeedingDatabase(driver)
    }
}
