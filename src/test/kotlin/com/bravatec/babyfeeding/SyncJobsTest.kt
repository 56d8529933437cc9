/*
 * Drives MainActivity end to end against the stub server: each test prepares server state through
 * the shared helpers acting as a second family device, launches the app, then waits for texts or
 * server-side events proving that joining, creating, uploading, realtime updates, manual sync,
 * session loss and logout behave. The private helpers fill the auth screen: join types a passcode
 * and submits, openCreateMode reveals the create form, fillCreate fills its two fields in order.
 * All waiting goes through waitForText and waitUntilTrue, since the app never lets Compose idle.
 */
package com.bravatec.babyfeeding

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.bravatec.babyfeeding.data.BabyFeedingRepository
import com.bravatec.babyfeeding.domain.DiaperRecord
import com.bravatec.babyfeeding.network.ServerHttpException
import com.bravatec.babyfeeding.sync.newUuidString
import com.bravatec.babyfeeding.ui.formatTime
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun joinByPasscodeShowsTheServersRecords() {
        val passcode = newPasscode()
        val auth = claimOnStub(passcode = passcode)
        sendOnStub(auth.token, "diaper.create", diaper("服务器记录"))
        ActivityScenario.launch(MainActivity::class.java)
        join(passcode)
        rule.waitForText("服务器记录")
        // The stored session must name the child the stub created for this passcode.
        assertEquals(auth.child.id, storedSession()?.childId)
    }

    @Test
    fun createUploadsRecordsKeptBeforeTheFirstLogin() {
        // The diaper is written to the local database before any session exists.
        BabyFeedingRepository(appDatabase()).addDiaper(DiaperRecord(newUuidString(), Clock.System.now(), note = "本机旧记录"))
        ActivityScenario.launch(MainActivity::class.java)
        openCreateMode()
        fillCreate("小米", newPasscode())
        rule.onNodeWithText("创建").performClick()
        // Success is read from the server itself: the stored token's snapshot must carry the new
        // nickname and the pre-login diaper's note.
        rule.waitUntilTrue("uploaded") {
            val token = storedSession()?.token ?: return@waitUntilTrue false
            val snapshot = runBlocking { stub.snapshot(token) }
            snapshot.nickname == "小米" && snapshot.diapers.any { it.note == "本机旧记录" }
        }
        rule.waitForText("本机旧记录")
    }

    @Test
    fun authRefusalsShowTheirMessages() {
        val taken = newPasscode().also { claimOnStub(passcode = it) }
        ActivityScenario.launch(MainActivity::class.java)
        // A fresh random passcode has never been claimed, so joining with it is refused.
        join(newPasscode())
        rule.waitForText("口令不存在")
        // Five characters is one short of the six the message asks for.
        join("12345")
        rule.waitForText("口令需要 6 到 64 个字符")
        openCreateMode()
        // With an empty nickname, the nickname message is the one shown even though the passcode
        // is also taken.
        fillCreate("", taken)
        rule.onNodeWithText("创建").performClick()
        rule.waitForText("请输入宝宝昵称")
        fillCreate("小米", taken)
        rule.onNodeWithText("创建").performClick()
        rule.waitForText("口令已被使用")
        // None of these refusals may leave a session stored.
        assertNull(storedSession())
    }

    @Test
    fun restartReloadsTheSnapshotAndReconnectsRealtime() {
        val auth = claimOnStub()
        // Closing the scenario destroys the activity, so the next record is made while the app is
        // not running and must arrive through the snapshot reload on relaunch; the one after
        // awaitRealtime must arrive through the socket.
        launchSignedIn(auth).also { rule.waitForText("已同步") }.close()
        sendOnStub(auth.token, "diaper.create", diaper("关闭时记录"))
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("关闭时记录")
        rule.awaitRealtime()
        sendOnStub(auth.token, "diaper.create", diaper("重连后记录"))
        rule.waitForText("重连后记录")
    }

    @Test
    fun writesReachTheServerInOrder() {
        val auth = claimOnStub()
        launchSignedIn(auth)
        rule.feedOnce()
        rule.onNodeWithText("换尿不湿").performClick()
        // feedOnce sends a start and a finish, and the diaper tap sends the third event.
        rule.waitUntilTrue("three events") { runBlocking { stub.events(auth.token, 0) }.events.size == 3 }
        val types = runBlocking { stub.events(auth.token, 0) }.events.map { it.eventType }
        assertEquals(listOf("feeding.start", "feeding.finish", "diaper.create"), types)
        rule.waitForText("已同步")
    }

    @Test
    fun unauthorizedLogsOutAndAConflictOnRejoinReloadsTheServersState() {
        val passcode = newPasscode()
        val auth = claimOnStub(passcode = passcode)
        launchSignedIn(auth, passcode)
        rule.waitForText("开始喝奶")
        // Ending the token on the server makes the app's next command fail as unauthorized.
        runBlocking { stub.logout(auth.token) }
        rule.onNodeWithText("开始喝奶").performClick()
        rule.waitForText("登录已失效，请重新输入口令")
        assertNull(storedSession())

        // Meanwhile another device starts a feeding, so the start kept in the outbox is refused.
        val other = runBlocking { stub.joinChild(passcode, "grandma") }
        val startedAt = Clock.System.now() - 2.hours
        sendOnStub(other.token, "feeding.start", buildJsonObject {
            put("id", newUuidString())
            put("startedAt", startedAt.toString())
        })
        join(passcode)
        // The other device's start time on screen shows the state came from the reloaded snapshot.
        rule.waitForText("${startedAt.formatTime()} 开始")
        rule.waitForText("已同步")
        // Only the other device's start is recorded on the server, so the app's refused start from
        // the outbox was never applied.
        assertEquals(1, runBlocking { stub.events(other.token, 0) }.events.size)
    }

    @Test
    fun secondDevicesChangeShowsThroughRealtime() {
        val passcode = newPasscode()
        launchSignedIn(claimOnStub(passcode = passcode), passcode)
        rule.awaitRealtime()
        val other = runBlocking { stub.joinChild(passcode, "grandma") }
        sendOnStub(other.token, "diaper.create", diaper("奶奶记录"))
        rule.waitForText("奶奶记录")
    }

    @Test
    fun syncNowReloadsTheSnapshot() {
        val auth = claimOnStub()
        launchSignedIn(auth)
        rule.awaitRealtime()
        // With the cursor moved past the new event's revision, realtime drops it and only the
        // reload from the sync button can show it.
        moveCursorPastRealtime(auth.child.id)
        sendOnStub(auth.token, "diaper.create", diaper("同步记录"))
        rule.onNodeWithText("设置").performClick()
        rule.waitForText("立即同步")
        rule.onNodeWithText("立即同步").performClick()
        // The reloaded diaper is looked for on the today screen.
        rule.onNodeWithText("今天").performClick()
        rule.waitForText("同步记录")
    }

    @Test
    fun logoutEndsTheTokenAndClearsLocalData() {
        val auth = claimOnStub()
        sendOnStub(auth.token, "diaper.create", diaper("退出前记录"))
        launchSignedIn(auth)
        rule.waitForText("退出前记录")
        rule.onNodeWithText("设置").performClick()
        rule.waitForText("退出登录")
        rule.onNodeWithText("退出登录").performClick()
        rule.waitForText("加入")
        val refused = runCatching { runBlocking { stub.snapshot(auth.token) } }.exceptionOrNull()
        // The old token is refused with 401, showing logout ended it on the server and not only
        // locally.
        assertEquals(401, (refused as ServerHttpException).statusCode)
        assertNull(storedSession())
        assertTrue(BabyFeedingRepository(appDatabase()).allDiapers().isEmpty())
    }

    private fun join(passcode: String) {
        rule.waitForText("加入")
        rule.onNode(hasSetTextAction()).performTextReplacement(passcode)
        rule.onNodeWithText("加入").performClick()
    }

    // Three quick taps on the hidden box at the top-right corner.
    private fun openCreateMode() {
        rule.waitForText("加入")
        // The point sits 52 dp left of the right edge and 70 dp down, clicked three times in one
        // gesture.
        rule.onRoot().performTouchInput { repeat(3) { click(Offset(width - 52.dp.toPx(), 70.dp.toPx())) } }
        rule.waitForText("创建")
    }

    private fun fillCreate(nickname: String, passcode: String) {
        // fields[0] is the nickname and fields[1] the passcode, in the create form's order.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(nickname)
        fields[1].performTextReplacement(passcode)
    }

    // Sync state shows once the snapshot is in; the socket opens right after it.
    private fun diaper(note: String) = buildJsonObject {
        // A random id makes each diaper a new record on the server.
        put("id", newUuidString())
        put("recordedAt", Clock.System.now().toString())
        put("type", "URINE")
        put("changed", true)
        put("note", note)
    }
}
