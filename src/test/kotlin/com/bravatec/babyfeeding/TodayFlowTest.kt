/*
 * Drives the signed-in app under Robolectric with Compose test APIs, tapping and waiting on the
 * Chinese texts the screens show. Many tests first put records in place through helpers whose
 * names end in OnStub, then start the app with launchSignedIn and check what the today or history
 * screen shows; pinLocalTimeToNoon runs before each test. The rule is an empty compose rule
 * because the activity is started by those helpers or by ActivityScenario rather than by the rule.
 */
package com.bravatec.babyfeeding

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import com.bravatec.babyfeeding.domain.FeedingRecord
import com.bravatec.babyfeeding.ui.FeedingRecordCard
import com.bravatec.babyfeeding.ui.displayLabel
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import com.bravatec.babyfeeding.ui.localDate
import com.bravatec.babyfeeding.ui.twoDigits
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun noon() = pinLocalTimeToNoon()

    // Taps a row of the time picker, in the hour wheel or the minute wheel to its right, and lets
    // the wheel scroll it into the middle row before confirming.
    private fun pickTime(button: String, value: Int, minuteWheel: Boolean = false) {
        rule.onAllNodes(hasText(button) and hasClickAction()).onLast().performClick()
        rule.waitForText("确定")
        // Both wheels can show the same two-digit number, such as 10 as an hour and as a minute,
        // so the leftmost matching row is taken for the hour wheel and the rightmost for the
        // minute wheel.
        val rows = rule.onAllNodes(hasText(value.twoDigits()) and hasClickAction())
        val lefts = rows.fetchSemanticsNodes().map { it.boundsInRoot.left }
        rows[lefts.indexOf(if (minuteWheel) lefts.max() else lefts.min())].performClick()
        rule.mainClock.advanceTimeBy(2_000)
        rule.tap("确定")
        // Waiting for the confirm button to vanish makes sure the dialog has closed before the
        // caller checks the field.
        rule.waitForText("确定", gone = true)
    }

    // Yesterday 23:20-23:40, then today 03:00-03:20 and 06:40-07:00 (gaps of 200 minutes, so the
    // 180-minute interval holds) and a diaper at 05:00.
    private fun seedDay() = claimOnStub().also {
        // Yesterday's 200 ml is what the today tests expect to be left out of the total and the
        // timeline.
        backfillOnStub(it, todayAt(23, 20, daysAgo = 1), todayAt(23, 40, daysAgo = 1), 200)
        backfillOnStub(it, todayAt(3, 0), todayAt(3, 20), 120)
        diaperOnStub(it, todayAt(5, 0), note = "夜里")
        backfillOnStub(it, todayAt(6, 40), todayAt(7, 0), 150)
    }

    @Test
    fun startAndFinishFeedingWithTheLastVolume() {
        val auth = claimOnStub()
        backfillOnStub(auth, todayAt(9, 0), todayAt(9, 20), 150)
        launchSignedIn(auth)
        rule.waitForText("150 ml")
        rule.tap("开始喝奶")
        rule.waitForText("结束喝奶")
        rule.tap("结束喝奶")
        rule.waitForText("喝了多少毫升")
        // The 09:00 backfill's 150 ml is the latest volume, so the finish dialog is expected to
        // offer 150.
        rule.waitForText("150")
        rule.onNode(hasSetTextAction()).performTextReplacement("120")
        rule.tap("保存")
        rule.waitForText("120 ml")
        // 150 from the backfill plus the 120 just saved, over two feedings.
        rule.waitForText("270 ml · 2 次")
    }

    @Test
    fun badVolumeShowsTheRepositoryMessageOnce() {
        val auth = claimOnStub()
        launchSignedIn(auth)
        rule.waitForText("开始喝奶")
        rule.tap("开始喝奶")
        repeat(2) {
            rule.waitForText("结束喝奶")
            // Waiting for the synced pill first lets the start reach the server before each finish
            // attempt.
            rule.waitForText("已同步")
            rule.tap("结束喝奶")
            rule.waitForText("喝了多少毫升")
            // Zero is expected to be refused with INVALID_VOLUME; the stub server's feeding.finish
            // takes any integer, so the message comes from the app side.
            rule.onNode(hasSetTextAction()).performTextReplacement("0")
            rule.tap("保存")
            // A change from another device refreshes the app before the next frame.
            diaperOnStub(auth, Clock.System.now())
            Thread.sleep(1_500)
            // In each pass the message must appear after the refresh and then go away.
            rule.waitForText("INVALID_VOLUME")
            rule.waitForText("INVALID_VOLUME", gone = true)
        }
        // Two refused finishes leave the feeding running.
        assertTrue(rule.hasNode("正在喝奶"))
    }

    @Test
    fun recordDiaperWithOneTap() {
        launchSignedIn()
        rule.waitForText("今天还没有记录，点击上方按钮开始。")
        rule.tap("换尿不湿")
        // A one-tap diaper is expected to read as changed and without a type.
        rule.waitForText("已更换")
        rule.waitForText("未分类")
    }

    @Test
    fun backfillFeedingWithTimePickerAndVolume() {
        launchSignedIn()
        rule.waitForText("补录")
        rule.tap("补录")
        rule.waitForText("补录喝奶")
        rule.waitForText(displayLabel(Clock.System.now().localDate()))
        // The editor starts 30 minutes before the current minute; the start moves by one minute.
        val start = rule.onAllNodes(hasText(":", substring = true) and hasClickAction())
            .fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
        val minute = start.takeLast(2).toInt()
        // Moving one minute earlier, or to minute 1 when the start sits on minute 0, keeps the
        // hour, so only the minute wheel is used.
        val picked = if (minute == 0) 1 else minute - 1
        pickTime(start, picked, minuteWheel = true)
        rule.waitForText(start.take(3) + picked.twoDigits())
        rule.onNode(hasSetTextAction()).performTextReplacement("90")
        rule.tap("保存")
        rule.waitForText("90 ml")
        // The feeding grows by the minutes moved back: from minute 15, picking 14 gives 31分00秒;
        // from minute 0, picking 1 gives 29分00秒.
        rule.waitForText("${30 + minute - picked}分00秒")
    }

    @Test
    fun backfillOnAnotherDayWithTheDatePicker() {
        launchSignedIn()
        rule.waitForText("补录")
        rule.tap("补录")
        rule.waitForText("补录喝奶")
        val today = Clock.System.now().localDate()
        // A day of the month on screen in the picker: the day before, or after on the 1st.
        val other = if (today.day > 1) today.minus(1, DateTimeUnit.DAY) else today.plus(1, DateTimeUnit.DAY)
        repeat(2) {
            // onFirst takes the first clickable date still labelled today, so the two passes move
            // two such fields, one after the other, to the other day.
            rule.onAllNodes(hasText(displayLabel(today)) and hasClickAction()).onFirst().performClick()
            rule.waitForText("确定")
            // Each day of the picker reads as its whole date, such as "Wednesday, December 16, 2026".
            rule.waitForText(" ${other.day}, ", substring = true)
            rule.onNode(hasText(" ${other.day}, ", substring = true) and hasClickAction()).performClick()
            rule.tap("确定")
            rule.waitForText("确定", gone = true)
        }
        rule.waitForText(displayLabel(other))
        rule.tap("保存")
        // The history tab is expected to list the record under the other day, with its duration.
        rule.tap("历史")
        rule.waitForText(displayLabel(other))
        rule.waitForText("用时")
    }

    // A feeding of 10:30-11:00, 80 ml, opened in the editor by a tap on its card.
    private fun openFeedingEditor() {
        val auth = claimOnStub()
        backfillOnStub(auth, todayAt(10, 30), todayAt(11, 0), 80)
        launchSignedIn(auth)
        rule.waitForText("80 ml")
        rule.tap("80 ml")
        rule.waitForText("编辑喝奶")
    }

    @Test
    fun editFeedingTimesAndVolume() {
        openFeedingEditor()
        // On the hour wheel, 10 moves the 11:00 finish to 10:00, before the 10:30 start.
        pickTime("11:00", 10)
        rule.waitForText("10:00")
        rule.tap("保存")
        rule.waitForText("FINISH_NOT_AFTER_START")
        // The save was refused, so the card keeps its 30-minute duration.
        rule.waitForText("30分00秒")
        rule.tap("80 ml")
        rule.waitForText("编辑喝奶")
        pickTime("10:30", 9)
        rule.waitForText("09:30")
        rule.onNode(hasSetTextAction()).performTextReplacement("95")
        rule.tap("保存")
        rule.waitForText("95 ml")
        // From 09:30 to the unchanged 11:00 finish is 1 hour 30 minutes.
        rule.waitForText("1小时30分")
    }

    @Test
    fun deleteFeedingAfterConfirmation() {
        openFeedingEditor()
        rule.tap("删除")
        rule.waitForText("删除这条记录？")
        // The editor's button also carries 删除, so onLast is expected to hit the confirmation
        // dialog's button.
        rule.onAllNodesWithText("删除").onLast().performClick()
        rule.waitForText("今天还没有记录，点击上方按钮开始。")
    }

    @Test
    fun editDiaperTimeTypeChangedAndNote() {
        val auth = claimOnStub()
        diaperOnStub(auth, todayAt(10, 30), type = "URINE")
        launchSignedIn(auth)
        rule.waitForText("编辑")
        rule.tap("编辑")
        rule.waitForText("尿不湿详情")
        pickTime("10:30", 9)
        rule.waitForText("09:30")
        rule.tap("便")
        // Flips the changed switch, which is expected afterwards to read 未标记更换.
        rule.onNode(isToggleable()).performClick()
        // The padded note is expected back as 有点红, without the spaces.
        rule.onNode(hasSetTextAction()).performTextReplacement("  有点红  ")
        rule.tap("保存")
        rule.waitForText("有点红")
        listOf("09:30", "便", "未标记更换").forEach { assertTrue(it, rule.hasNode(it)) }
    }

    @Test
    fun deleteDiaperAfterConfirmation() {
        val auth = claimOnStub()
        diaperOnStub(auth, todayAt(10, 30))
        launchSignedIn(auth)
        rule.waitForText("编辑")
        rule.tap("编辑")
        rule.waitForText("尿不湿详情")
        rule.tap("删除")
        rule.waitForText("删除这条尿不湿记录？")
        rule.onAllNodesWithText("删除").onLast().performClick()
        rule.waitForText("今天还没有记录，点击上方按钮开始。")
    }

    @Test
    fun statusPanelShowsLastFeedNextTimeAndTodaysTotal() {
        launchSignedIn(seedDay())
        rule.waitForText("270 ml · 2 次")
        // From the seeded day: the last finish was at 07:00, the next feed falls due at 10:00
        // after the 180-minute interval, and 已到时间 shows because that time is behind the clock the
        // test runs at.
        listOf("距上次喂奶", "07:00 结束", "10:00", "已到时间").forEach { rule.waitForText(it) }
        rule.waitForText("5小时", substring = true)
        rule.tap("开始喝奶")
        // Once a feeding starts, the panel counts toward the next time from the new start instead
        // of showing the gap since the last feed.
        rule.waitForText("还有 2小时59分")
        rule.waitForText(" 开始", substring = true)
        assertFalse(rule.hasNode("距上次喂奶"))
    }

    @Test
    fun timelineShowsTodayNewestFirstAndTheSyncPill() {
        launchSignedIn(seedDay())
        rule.waitForText("已同步")
        rule.waitForText("150 ml")
        rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        rule.waitForText("位置区", substring = true)
        // A smaller top means higher on screen: the 06:40 feeding, then the 05:00 diaper noted 夜里,
        // then the 03:00 feeding.
        assertTrue(rule.top("150 ml") < rule.top("夜里") && rule.top("夜里") < rule.top("120 ml"))
        assertFalse(rule.hasNode("200 ml"))
    }

    @Test
    fun finishedFeedingWithoutVolumeShowsItsDuration() {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            // The card is shown on its own, with a finish but no volume; 03:00 to 03:20 should
            // read as 20:00.
            it.setContent { FeedingRecordCard(FeedingRecord("f", todayAt(3, 0), todayAt(3, 20)), onClick = {}) }
        }
        rule.waitForText("20:00")
    }

    @Test
    fun pullToRefreshShowsARecordFromAnotherDevice() {
        val auth = claimOnStub()
        launchSignedIn(auth)
        rule.awaitRealtime()
        moveCursorPastRealtime(auth.child.id)
        // This record goes to the server only after the app is up, dated five minutes back, so the
        // swipe down is what the test expects to bring it in.
        diaperOnStub(auth, Clock.System.now() - 5.minutes, note = "另一台手机")
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        rule.waitForText("另一台手机")
    }
}
