/*
 * Drives the history and settings screens of MainActivity against the stub server, after
 * pinLocalTimeToNoon has put the device clock near noon so that fixed hours of today and of
 * earlier days are already past. Each test seeds feedings with backfillOnStub, launches signed in
 * and checks what the screens render: day labels built by day(), the milk chart's average and tap
 * selection, the order of history rows, and how the feeding interval moves the predicted next
 * time.
 */
package com.bravatec.babyfeeding

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.bravatec.babyfeeding.ui.displayLabel
import com.bravatec.babyfeeding.ui.localDate
import kotlin.time.Duration.Companion.days
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class HistorySettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun noon() = pinLocalTimeToNoon()

    /**
     * Builds the label the app shows for the date daysAgo days back, counted from today at noon;
     * day(6) is the first day of the seven-day range.
     */
    private fun day(daysAgo: Int) = displayLabel((todayAt(12, 0) - daysAgo.days).localDate())

    // The chart draws on a canvas with no semantics, so its selection is seen in the pixels.
    private fun pixels(scenario: ActivityScenario<MainActivity>): List<Int> {
        val pixels = mutableListOf<Int>()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            IntArray(view.width * view.height).also {
                bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height)
                pixels += it.toList()
            }
        }
        return pixels
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun milkChartSwitchesRangeAndSelectsATappedDay() {
        val auth = claimOnStub()
        backfillOnStub(auth, todayAt(9, 0), todayAt(9, 20), 150)
        backfillOnStub(auth, todayAt(9, 0, daysAgo = 6), todayAt(9, 20, daysAgo = 6), 100)
        // This 200 ml feeding sits seven days back, just outside the seven-day range, so it only
        // counts once the range switches to thirty days.
        backfillOnStub(auth, todayAt(9, 0, daysAgo = 7), todayAt(9, 20, daysAgo = 7), 200)
        val scenario = launchSignedIn(auth)
        rule.waitForText("150 ml")
        rule.tap("历史")
        rule.waitForText("近 7 天奶量")
        rule.waitForText("${day(6)} - ${day(0)}")
        // Seven-day average: 150 + 100 = 250 ml over 7 days is about 35.7, shown as 36.
        rule.waitForText("日均 36 ml")
        // waitForText turned automatic clock advance off, so two seconds are advanced by hand
        // before the baseline frame is captured.
        rule.mainClock.advanceTimeBy(2_000)
        val before = pixels(scenario)
        val range = rule.onNodeWithText("${day(6)} - ${day(0)}").fetchSemanticsNode().boundsInRoot
        repeat(2) {
            // The tap lands at the horizontal centre, 85 dp below the range label, inside the
            // chart's area.
            rule.onRoot().performTouchInput { click(Offset(centerX, range.bottom + 85 * density)) }
            rule.mainClock.advanceTimeBy(500)
            // The first tap selects the middle day; a second tap on it clears the selection.
            assertEquals(it == 1, pixels(scenario) == before)
        }
        rule.tap("最近 30 天")
        rule.waitForText("近 30 天奶量")
        rule.waitForText("${day(29)} - ${day(0)}")
        // Thirty-day average: 150 + 100 + 200 = 450 ml over 30 days gives 15.
        rule.waitForText("日均 15 ml")
    }

    @Test
    fun historyGroupsRecordsByDay() {
        val auth = claimOnStub()
        backfillOnStub(auth, todayAt(9, 0), todayAt(9, 20), 150)
        backfillOnStub(auth, todayAt(9, 0, daysAgo = 1), todayAt(9, 20, daysAgo = 1), 100)
        launchSignedIn(auth)
        rule.waitForText("150 ml")
        rule.tap("历史")
        rule.waitForText(day(1))
        rule.waitForText("100 ml")
        val tops = listOf(day(0), "150 ml", day(1), "100 ml").map(rule::top)
        // Sorted tops mean each day header stands above its own record and today's group above
        // yesterday's.
        assertTrue(tops.toString(), tops == tops.sorted())
    }

    @Test
    fun settingsShowTheChildAndChangeTheFeedingInterval() {
        val passcode = newPasscode()
        val auth = claimOnStub("豆豆", passcode)
        backfillOnStub(auth, todayAt(10, 30), todayAt(11, 0), 120)
        launchSignedIn(auth, passcode)
        // With the 180-minute interval shown below and a feeding that finished at 11:00, 14:00 is
        // three hours after the finish, not after the 10:30 start.
        rule.waitForText("14:00")
        rule.tap("设置")
        rule.waitForText("豆豆")
        rule.waitForText("口令：$passcode")
        rule.waitForText("180")
        rule.onNode(hasSetTextAction()).performTextReplacement("0")
        rule.tap("保存间隔")
        // An interval of 0 is refused with this message instead of being saved.
        rule.waitForText("Interval must be positive")
        rule.onNode(hasSetTextAction()).performTextReplacement("120")
        rule.tap("保存间隔")
        rule.tap("今天")
        // After saving 120 the prediction becomes 11:00 plus two hours, and the old 14:00 must be
        // gone.
        rule.waitForText("13:00")
        assertFalse(rule.hasNode("14:00"))
    }
}
