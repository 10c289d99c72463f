package com.eltator.waiter

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * AndroidViewModelFactory keeps the first Application in a static that outlives a Robolectric
 * test; it is cleared before MainActivity starts, so each test's view model gets that test's
 * Application (and its own files and preferences).
 * AndroidUiDispatcher.Main outlives a test too: when Robolectric empties the main looper after a
 * test, a dispatch that it had posted is lost and it never dispatches again, so Compose's global
 * snapshot changes stop being applied. Its callback is posted again before each test.
 */
fun appRules(compose: AndroidComposeTestRule<*, *>): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
            .get(AndroidUiDispatcher.Main[ContinuationInterceptor])
        Handler(Looper.getMainLooper()).post(callback as Runnable)
        Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
    }
}).around(compose)

fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Signs in to the stand-in shop through the login screen: shop code, Continue, staff, PIN, Login. */
fun AndroidComposeTestRule<*, *>.signIn(name: String, pin: String) {
    onNodeWithText("Shop code").performTextInput("demo_shop")
    onNodeWithText("Continue").performClick()
    waitForText("Choose your account")
    // The staff button shows the first account until another is chosen from its menu.
    onNodeWithText("Aye Admin").performClick()
    onAllNodesWithText(name).onLast().performClick()
    onNodeWithText("PIN").performTextInput(pin)
    onNodeWithText("Login").performClick()
}

/** Starts the activity again with a new view model, as after Android ended the app's process. */
fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.restart() {
    activityRule.scenario.onActivity { it.viewModelStore.clear() }
    activityRule.scenario.recreate()
}
