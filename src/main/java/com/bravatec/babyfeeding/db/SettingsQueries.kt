/*
 * Reads and writes a single settings row, always at id 1, in the app_settings table. Each write
 * notifies listeners on that table, so a live selectSettings query re-runs with the new values.
 */
package com.bravatec.babyfeeding.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class SettingsQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Maps the three columns of the id 1 row through the caller's mapper. If upsertSettings has
     * never run there is no row, and the query yields nothing.
     */
    public fun <T : Any> selectSettings(mapper: (
        id: Long,
        feeding_interval_minutes: Long,
        notifications_enabled: Long,
    ) -> T): Query<T> = Query(1117339608, arrayOf("app_settings"), driver, "Settings.sq",
            "selectSettings",
            "SELECT app_settings.id, app_settings.feeding_interval_minutes, app_settings.notifications_enabled${"\n"}" +
            "FROM app_settings${"\n"}" +
            "WHERE id = 1") { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
        )
    }

    public fun selectSettings(): Query<App_settings> = selectSettings { id, feeding_interval_minutes,
            notifications_enabled ->
        App_settings(
            id,
            feeding_interval_minutes,
            notifications_enabled
        )
    }

    /**
     * INSERT OR REPLACE with a fixed id of 1 keeps the table at one row, so a second call
     * overwrites the first rather than adding another.
     */
    public fun upsertSettings(feeding_interval_minutes: Long, notifications_enabled: Long): QueryResult<Long> =
            driver.execute(-870366965, """
    |INSERT OR REPLACE INTO app_settings(
    |    id,
    |    feeding_interval_minutes,
    |    notifications_enabled
    |)
    |VALUES (1, ?, ?)
    """.trimMargin(), 2) {
          bindLong(0, feeding_interval_minutes)
          bindLong(1, notifications_enabled)
        }.also {
          notifyQueries(-870366965) { emit ->
            emit("app_settings")
          }
        }
}
