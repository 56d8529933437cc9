/*
 * Abstracts how a BabyFeedingDatabase is opened, so each platform supplies its own driver.
 */
package com.bravatec.babyfeeding.data

import com.bravatec.babyfeeding.db.BabyFeedingDatabase

interface DatabaseDriverFactory {
    fun createDatabase(): BabyFeedingDatabase
}
