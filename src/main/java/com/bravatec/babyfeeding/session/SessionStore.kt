package com.bravatec.babyfeeding.session

/**
 * Keeps the signed-in session across app starts; null when nobody is signed in.
 */
interface SessionStore {
    fun load(): StoredSession?

    fun save(session: StoredSession)

    fun clear()
}
