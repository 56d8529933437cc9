package com.bravatec.babyfeeding.session

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Holds the session as JSON in private SharedPreferences. Unreadable data counts as no session.
 */
class AndroidSessionStore(context: Context) : SessionStore {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    override fun load(): StoredSession? =
        preferences.getString(KEY, null)?.let { runCatching { json.decodeFromString(StoredSession.serializer(), it) }.getOrNull() }

    override fun save(session: StoredSession) {
        preferences.edit().putString(KEY, json.encodeToString(StoredSession.serializer(), session)).commit()
    }

    override fun clear() {
        preferences.edit().remove(KEY).commit()
    }

    private companion object {
        const val KEY = "stored_session"
    }
}
