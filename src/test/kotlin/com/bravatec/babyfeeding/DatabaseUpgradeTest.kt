/*
 * Builds a version-1 database file by hand, with only the feeding, diaper and settings tables and
 * one row in each, then opens it through the app's own driver factory so that the upgrade runs on
 * it. The rows are read back through BabyFeedingRepository, and OutboxStore, which has no table in
 * this schema, is then used, so a pass shows that old rows survive and that the newer tables exist
 * afterwards.
 */
package com.bravatec.babyfeeding

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.bravatec.babyfeeding.data.AndroidDatabaseDriverFactory
import com.bravatec.babyfeeding.data.BabyFeedingRepository
import com.bravatec.babyfeeding.network.CommandRequest
import com.bravatec.babyfeeding.sync.OutboxStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {
    @Test
    fun versionOneDatabaseIsUpgradedWithItsRowsKept() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The file name must be the one the factory opens, or it would create a fresh database and
        // never upgrade; mkdirs is needed because the databases folder may not exist yet on a new
        // test device.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("baby_feeding.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE diaper_record (id TEXT NOT NULL PRIMARY KEY, recorded_at INTEGER NOT NULL, type TEXT NOT NULL, changed INTEGER NOT NULL, note TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE feeding_record (id TEXT NOT NULL PRIMARY KEY, started_at INTEGER NOT NULL, finished_at INTEGER, volume_ml INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE app_settings (id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1), feeding_interval_minutes INTEGER NOT NULL, notifications_enabled INTEGER NOT NULL)")
            // The feeding runs from 1000 to 61000 ms with 90 ml, which is the volume checked after
            // the upgrade.
            it.execSQL("INSERT INTO feeding_record VALUES ('f1', 1000, 61000, 90, 1000, 61000)")
            it.execSQL("INSERT INTO diaper_record VALUES ('d1', 2000, 'STOOL', 1, 'note', 2000, 2000)")
            it.execSQL("INSERT INTO app_settings VALUES (1, 150, 0)")
            // Setting the user version to 1 is what makes the factory treat the file as an old
            // schema and migrate it instead of creating tables.
            it.version = 1
        }

        val database = AndroidDatabaseDriverFactory(context).createDatabase()
        val repository = BabyFeedingRepository(database)
        assertEquals(listOf("f1" to 90), repository.allFeedings().map { it.id to it.volumeMl })
        assertEquals(listOf("d1" to "note"), repository.allDiapers().map { it.id to it.note })
        assertEquals(150, repository.settings().feedingIntervalMinutes)
        val outbox = OutboxStore(database, Json)
        outbox.enqueue("child", CommandRequest("op", "feeding.delete", payload = JsonObject(emptyMap())))
        // Revision 7 must come back from cursor(), showing the upgraded file can also keep sync
        // cursors.
        outbox.updateCursor("child", 7, 0)
        assertEquals(1, outbox.pendingCount("child"))
        assertEquals(7L, outbox.cursor("child")?.revision)
    }
}
