/*
 * Checks the stored session and the feeding reminder of MainActivity, reading the shadows of
 * AlarmManager, NotificationManager and the activity's permission requests to see what the app
 * scheduled, posted or asked for. The tests cover a session surviving recreation, the alarm time
 * matching predictNextFeeding for the feedings now in the database, switching notifications off
 * cancelling that alarm, and a denied POST_NOTIFICATIONS permission keeping the switch off.
 */
package com.bravatec.babyfeeding

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bravatec.babyfeeding.data.AndroidDatabaseDriverFactory
import com.bravatec.babyfeeding.data.BabyFeedingRepository
import com.bravatec.babyfeeding.domain.predictNextFeeding
import kotlin.time.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionAndReminderTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Shadow of the system alarm manager, through which the tests read the next alarm the app set.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Test
    fun storedSessionIsRestoredWhenTheActivityIsRecreated() {
        val scenario = launchSignedIn()
        rule.waitForText("开始喝奶")
        scenario.recreate()
        rule.waitForText("开始喝奶")
        // The join button belongs to the auth screen, so its absence shows the recreated activity
        // went straight back to the signed-in screen.
        assertFalse(rule.hasNode("加入"))
    }

    @Test
    fun reminderStandsAtThePredictionAndFiringPostsIt() {
        launchSignedIn()
        rule.feedOnce()
        val feedings = BabyFeedingRepository(AndroidDatabaseDriverFactory(context).createDatabase()).allFeedings()
        // The expected time comes from the same database rows and a 180-minute interval, so the
        // alarm must match the prediction to the millisecond.
        val expected = predictNextFeeding(feedings, 180, Clock.System.now()).nextAt!!
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(expected.toEpochMilliseconds(), alarm.triggerAtTime)

        // Sending the alarm's PendingIntent fires it as the system would, and idling the main
        // looper lets the receiver run and post its notification before the check.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("该喂奶了"), posted.map { shadowOf(it).contentTitle.toString() })
    }

    @Test
    fun switchingNotificationsOffCancelsTheReminder() {
        launchSignedIn()
        rule.feedOnce()
        rule.onNodeWithText("设置").performClick()
        rule.waitForText("喂奶提醒")
        // This click switches the reminder off, which must also cancel the alarm set after
        // feedOnce.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntilOff()
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun deniedPermissionKeepsNotificationsOffAndSaysSo() {
        val scenario = launchSignedIn()
        rule.waitForText("开始喝奶")
        rule.onNodeWithText("设置").performClick()
        rule.waitForText("喂奶提醒")
        rule.onNode(isToggleable()).performClick()
        rule.waitUntilOff()
        // Switching it back on makes the activity ask for POST_NOTIFICATIONS, which the shadow
        // records instead of showing a dialog.
        rule.onNode(isToggleable()).performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The request is answered with PERMISSION_DENIED through the activity's own callback,
            // as the system dialog would answer it.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.waitForText("通知权限未开启，仍可在应用内查看预计时间")
        rule.onNode(isToggleable()).assertIsOff()
    }

    /**
     * The switch changes state asynchronously, so this polls up to 100 times, each advancing the
     * manual clock 100 ms and sleeping 20 ms, about 10 s of clock in all; the last assertion
     * outside the loop throws the real failure if it never turned off.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.waitUntilOff() {
        repeat(100) {
            if (runCatching { onNode(isToggleable()).assertIsOff() }.isSuccess) return
            mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
        onNode(isToggleable()).assertIsOff()
    }
}
