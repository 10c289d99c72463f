package com.eltator.waiter

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsOnTheLoginScreen() {
        compose.onNodeWithText("Shop code").assertExists()
        compose.onNodeWithText("Continue").assertExists()
    }

    @Test
    fun waiterSignsInThroughTheAppAndSeesTheTables() {
        compose.onNodeWithText("Shop code").performTextInput("demo_shop")
        compose.onNodeWithText("Continue").performClick()
        waitForText("Choose your account")
        compose.onNodeWithText("Aye Admin").performClick()
        compose.onNodeWithText("Win Waiter").performClick()
        compose.onNodeWithText("PIN").performTextInput("4444")
        compose.onNodeWithText("Login").performClick()
        waitForText("Table 1")
    }

    companion object {
        @BeforeClass @JvmStatic
        fun server() = Start.startServer()
    }
}
