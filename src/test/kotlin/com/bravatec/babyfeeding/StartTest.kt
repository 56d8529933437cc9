package com.bravatec.babyfeeding

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsTheAuthScreen() {
        rule.onNodeWithText("宝贝喂养").assertExists()
        rule.onNodeWithText("口令").assertExists()
        rule.onNodeWithText("加入").assertExists()
    }
}
