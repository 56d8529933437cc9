package com.bravatec.babyfeeding

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startAndFinishFeeding() {
        launchSignedIn()
        rule.waitForText("开始喝奶")
        rule.onNodeWithText("开始喝奶").performClick()
        rule.waitForText("结束喝奶")
        rule.onNodeWithText("结束喝奶").performClick()
        rule.waitForText("喝了多少毫升")
        rule.onNode(hasSetTextAction()).performTextReplacement("120")
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("120 ml")
    }
}
