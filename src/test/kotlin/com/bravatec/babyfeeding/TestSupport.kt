package com.bravatec.babyfeeding

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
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
import com.bravatec.babyfeeding.sync.OutboxStore
import com.bravatec.babyfeeding.sync.newUuidString
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// A second device of the family, talking to the stub server directly.
val stub = ServerApi(createPlatformHttpClient())

fun newPasscode(): String = "code-" + newUuidString().take(8)

fun claimOnStub(nickname: String = "小宝", passcode: String = newPasscode()): AuthResponse =
    runBlocking { stub.claimChild(nickname, passcode, "second phone") }

fun sendOnStub(token: String, type: String, payload: JsonObject) =
    runBlocking { stub.sendCommand(token, CommandRequest(newUuidString(), type, payload = payload)) }

fun backfillOnStub(auth: AuthResponse, start: Instant, finish: Instant, volumeMl: Int) =
    sendOnStub(auth.token, "feeding.createBackfill", buildJsonObject {
        put("id", newUuidString())
        put("startedAt", start.toString())
        put("finishedAt", finish.toString())
        put("volumeMl", volumeMl)
    })

fun diaperOnStub(auth: AuthResponse, at: Instant, type: String = "UNKNOWN", note: String = "") =
    sendOnStub(auth.token, "diaper.create", buildJsonObject {
        put("id", newUuidString())
        put("recordedAt", at.toString())
        put("type", type)
        put("changed", true)
        put("note", note)
    })

// Puts the device in the time zone where it is now 12:xx, so that fixed hours of today are in the
// past and no test runs across midnight.
fun pinLocalTimeToNoon() {
    val utcHour = Clock.System.now().toLocalDateTime(TimeZone.UTC).hour
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT%+03d:00".format(12 - utcHour)))
}

fun todayAt(hour: Int, minute: Int, daysAgo: Int = 0): Instant {
    val zone = TimeZone.currentSystemDefault()
    return Clock.System.todayIn(zone).atTime(LocalTime(hour, minute)).toInstant(zone) - daysAgo.days
}

// Stores a session as a join would, then starts the app as the launcher does.
fun launchSignedIn(auth: AuthResponse = claimOnStub(), passcode: String = "unknown"): ActivityScenario<MainActivity> {
    AndroidSessionStore(ApplicationProvider.getApplicationContext()).save(
        StoredSession(auth.token, auth.child.id, auth.child.nickname, auth.deviceId, auth.deviceName, passcode),
    )
    return ActivityScenario.launch(MainActivity::class.java)
}

// The app ticks its clock every second, so Compose never idles on its own: the tests drive its
// clock by hand (autoAdvance off) and poll, giving the network threads time between frames.
// With gone = true it waits until no node shows the text.
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000, gone: Boolean = false) {
    mainClock.autoAdvance = false
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() != gone) {
        if (System.currentTimeMillis() > deadline) {
            println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            throw AssertionError((if (gone) "still text" else "no text") + " \"$text\" after $timeoutMillis ms")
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

// Synced, with a moment for the realtime socket to open.
fun ComposeTestRule.awaitRealtime() {
    waitForText("已同步")
    Thread.sleep(2_000)
}

// Realtime skips events at or below the sync cursor: past this, only a reload brings a change.
fun moveCursorPastRealtime(childId: String) = OutboxStore(appDatabase(), Json).updateCursor(childId, 1_000, 0)

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()

fun ComposeTestRule.top(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

// Starts a feeding on Today and finishes it with 90 ml.
fun ComposeTestRule.feedOnce() {
    waitForText("开始喝奶")
    onNodeWithText("开始喝奶").performClick()
    waitForText("结束喝奶")
    onNodeWithText("结束喝奶").performClick()
    waitForText("喝了多少毫升")
    onNode(hasSetTextAction()).performTextReplacement("90")
    onNodeWithText("保存").performClick()
    waitForText("90 ml")
}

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
