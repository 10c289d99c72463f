/*
 * Checks under Robolectric that MainActivity opens on the login screen, with the stub server
 * started once for the class before any test.
 */
package com.eltator.waiter

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This is not a rule on its own; appRules wraps it so the statics are reset before the
     * activity launches.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    @Test
    fun startsOnTheLoginScreen() {
        compose.onNodeWithText("Shop code").assertExists()
        compose.onNodeWithText("Continue").assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic
        fun server() = Start.startServer()
    }
}
