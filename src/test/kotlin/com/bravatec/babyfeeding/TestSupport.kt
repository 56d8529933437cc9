package com.bravatec.babyfeeding

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bravatec.babyfeeding.data.AndroidDatabaseDriverFactory
import com.bravatec.babyfeeding.network.AuthResponse
import com.bravatec.babyfeeding.network.CommandRequest
import com.bravatec.babyfeeding.network.ServerApi
import com.bravatec.babyfeeding.network.createPlatformHttpClient
import com.bravatec.babyfeeding.session.AndroidSessionStore
import com.bravatec.babyfeeding.session.StoredSession
import com.bravatec.babyfeeding.sync.newUuidString
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

// A second device of the family, talking to the stub server directly.
val stub = ServerApi(createPlatformHttpClient())

fun newPasscode(): String = "code-" + newUuidString().take(8)

fun claimOnStub(nickname: String = "小宝", passcode: String = newPasscode()): AuthResponse =
    runBlocking { stub.claimChild(nickname, passcode, "second phone") }

fun sendOnStub(token: String, type: String, payload: JsonObject) =
    runBlocking { stub.sendCommand(token, CommandRequest(newUuidString(), type, payload = payload)) }

// Stores a session as a join would, then starts the app as the launcher does.
fun launchSignedIn(auth: AuthResponse = claimOnStub(), passcode: String = "unknown"): ActivityScenario<MainActivity> {
    AndroidSessionStore(ApplicationProvider.getApplicationContext()).save(
        StoredSession(auth.token, auth.child.id, auth.child.nickname, auth.deviceId, auth.deviceName, passcode),
    )
    return ActivityScenario.launch(MainActivity::class.java)
}

// The app ticks its clock every second, so Compose never idles on its own: the tests drive its
// clock by hand (autoAdvance off) and poll, giving the network threads time between frames.
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    mainClock.autoAdvance = false
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()) {
        if (System.currentTimeMillis() > deadline) {
            println(onRoot().printToString())
            throw AssertionError("no text \"$text\" after $timeoutMillis ms")
        }
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
}

fun SemanticsNodeInteractionsProvider.hasNode(text: String) =
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

// The app's own database file, as the app opens it.
fun appDatabase() = AndroidDatabaseDriverFactory(ApplicationProvider.getApplicationContext()).createDatabase()

fun storedSession(): StoredSession? = AndroidSessionStore(ApplicationProvider.getApplicationContext()).load()

// Polls any condition the way waitForText polls for text.
fun ComposeTestRule.waitUntilTrue(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    mainClock.autoAdvance = false
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("not $what after $timeoutMillis ms")
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
}
