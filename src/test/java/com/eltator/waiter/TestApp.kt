package com.eltator.waiter

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * AndroidViewModelFactory keeps the first Application in a static that outlives a Robolectric
 * test; it is cleared before MainActivity starts, so each test's view model gets that test's
 * Application (and its own files and preferences).
 */
fun appRules(compose: AndroidComposeTestRule<*, *>): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}).around(compose)

fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
