/*
 * Robolectric tests drive MainActivity through Compose test rules for connecting to a shop, staff
 * sign-in, saved sessions, roles, language choice, back navigation and loading and error feedback,
 * against a server Start.startServer() brings up once per class. Tests reach the activity's
 * WaiterViewModel to call login, refresh or checkout directly and to read its ui state, and they
 * read the "versa_waiter" preferences to see what the app persisted. admin changes shop records
 * through a separate Api instance, so the app sees changes made elsewhere, and tests that create
 * records remove them again. Some tests check androidSessionStore, role flags and backNavigation
 * directly without the UI.
 */
package com.eltator.waiter

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.Socket
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Asking the activity's provider yields the same view model instance the screens use, so calls
     * made here show up on screen.
     */
    private val vm get() = ViewModelProvider(compose.activity)[WaiterViewModel::class.java]
    private val preferences get() = compose.activity.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE)

    @Test
    fun connectsToAShopByItsCodeAndOffersItsAppStaff() {
        connect("no-such shop")
        // The field normalises the typed code, dropping the space and the hyphen, before it is
        // searched.
        compose.onNodeWithText("nosuchshop").assertExists()
        compose.waitForText("Shop not found. Check the shop ID.")
        connect("kitchen_shop")
        compose.waitForText("Shop found, but no active staff accounts exist. Create a staff member first.")
        connect("demo_shop")
        compose.waitForText("Choose your account")
        compose.onNodeWithText("Aye Admin").performClick()
        listOf("Min Manager", "Cho Cashier", "Win Waiter").forEach { compose.onNodeWithText(it).assertExists() }
        // The Kitchen-role and Old Waiter accounts exist in the shop but must not be offered.
        listOf("Kyaw Kitchen", "Old Waiter").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun signsInWithThePinAndLoadsTheShop() {
        compose.signIn("Win Waiter", "0000")
        compose.waitForText("Incorrect PIN.")
        // Kyaw Kitchen (id 5) is not among the offered staff.
        compose.runOnUiThread { vm.login(5, "5555") }
        compose.waitForText("Please choose a staff account.")
        // The wrong PIN is still in the field, so it is cleared before the right one is typed.
        compose.onNodeWithText("PIN").performTextClearance()
        compose.onNodeWithText("PIN").performTextInput("4444")
        compose.onNodeWithText("Login").performClick()
        // A waiter goes to the tables; the back office roles start on management (see the back test).
        compose.waitForText("Table 1")
        // The tax rate is among the shop data loaded after sign-in, so waiting for 5.0 means that
        // loading is done.
        compose.waitUntil { vm.ui.value.taxRate == 5.0 }
        with(vm.ui.value) {
            assertEquals(listOf("Ground", "Rooftop"), floors.map { it.name })
            assertEquals(listOf("Drinks", "Mains"), categories.map { it.name })
            // The menu must have items but must not contain Tea Leaf Salad.
            assertFalse(menu.isEmpty() || menu.any { it.name == "Tea Leaf Salad" })
            assertEquals("en-US", language)
        }
        compose.waitUntil { preferences.getString("language", "") == "en-US" }
    }

    @Test
    fun changesShopAndTurnsBackToTheCloud() {
        connect("demo_shop")
        compose.waitForText("Choose your account")
        compose.onNodeWithText("Change shop").performClick()
        compose.waitForText("Shop code")
        compose.onNodeWithText("Choose your account").assertDoesNotExist()
        // A station paired with the shop's PC starts on that server.
        val local = ServerProfile(serverId = UUID.randomUUID().toString(), shopId = "demo_shop", endpoint = "https://192.168.1.20:8443", fingerprint = "a".repeat(64))
        // commit writes synchronously, so the restarted activity already sees the local server
        // profile.
        preferences.edit().putString("local_server", Gson().toJson(local)).commit()
        compose.restart()
        compose.waitForText("Local PC: https://192.168.1.20:8443")
        compose.onNodeWithText("Use cloud server instead").performClick()
        compose.waitForText("Cloud server")
        // Choosing the cloud removes the saved local profile, so the next start is not paired with
        // the PC.
        assertFalse(preferences.contains("local_server"))
    }

    @Test
    fun remembersTheSessionUntilTheStaffMemberIsDeactivated() {
        val id = JsonParser.parseString(admin("api/staffs", "POST", mapOf("fullName" to "Sam Session", "role" to "Waiter", "isActive" to true, "pinCode" to "7777")))
            .asJsonObject["id"].asInt
        try {
            compose.signIn("Sam Session", "7777")
            compose.waitForText("Table 1")
            // After a restart the session is restored without signing in, which the shop and staff
            // banner shows.
            compose.restart()
            compose.waitForText("demo_shop · Sam Session")
            admin("api/staffs/$id", "PUT", mapOf("isActive" to false))
            compose.restart()
            // The server reports the staff member as inactive, so the restored session is dropped
            // with this message.
            compose.waitForText("This staff account is no longer available. Please sign in again.")
            compose.onNodeWithText("Choose your account").assertExists()
        } finally {
            // The staff member is deleted even when an assertion fails, so other tests see the
            // shop's usual staff.
            admin("api/staffs/$id", "DELETE", null)
        }
    }

    @Test
    fun aSavedSessionIsKeptOnlyForItsServerAndWhileIntact() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val store = androidSessionStore(context)
        val cloud = sessionServerIdentity(null)
        val session = SavedSession(cloud, "demo_shop", Staff(4, "Win Waiter", "Waiter", avatar = "win.png"), "token")
        store.save(session)
        // The avatar is not part of what is saved; everything else comes back as it was.
        assertEquals(session.copy(staff = session.staff.copy(avatar = null)), store.restore(cloud))
        assertNull(store.restore("local:another-server:fingerprint"))
        // The restore for another server discarded the saved session, so even the matching
        // identity now gets null.
        assertNull(store.restore(cloud))
        store.save(session)
        val file = File(context.noBackupFilesDir, "staff-session.enc")
        // Changing the last byte of the stored file is enough to make restore fail; the damaged
        // file is then deleted.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })
        assertNull(store.restore(cloud))
        assertFalse(file.exists())
        // Saving rejects a shop code with a space and a staff member whose role may not use the
        // app.
        assertThrows(IllegalArgumentException::class.java) { store.save(session.copy(shop = "demo shop")) }
        assertThrows(IllegalArgumentException::class.java) { store.save(session.copy(staff = session.staff.copy(role = "Kitchen"))) }
    }

    @Test
    fun rolesDecideWhoUsesTheAppAndWhereBackGoes() {
        val roles = listOf("Admin", "manager", "Cashier", "Waiter", "Kitchen").map { Staff(role = it) }
        // Role names match regardless of case: "manager" is treated like Manager.
        assertEquals(listOf(true, true, false, false, false), roles.map { it.canManage })
        assertEquals(listOf(true, true, true, false, false), roles.map { it.canCashier })
        assertEquals(listOf(true, true, true, true, false), roles.map { it.canUseApp })
        // A waiter's tables are not a management view to leave: back asks to exit.
        assertEquals(BackNavigation.CONFIRM_EXIT, backNavigation(selectedTable = false, canCashier = false, management = true))
    }

    @Test
    @Config(qualifiers = "+my")
    fun languageChipsSaveTheLanguageAndTheNextStartAppliesIt() {
        compose.onNodeWithText(localizeMyanmar("Restaurant management")).assertExists()
        compose.onNodeWithText("Myanmar").performClick()
        compose.waitUntil { preferences.getString("language", "") == "my-MM" }
        assertEquals("my-MM", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The next start applies the saved language again (while this activity lives, as
        // AppCompat on Android 13+ finds the locale service through a living activity).
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        // Launching a fresh activity re-applies the language saved in preferences to the
        // application locales.
        ActivityScenario.launch(MainActivity::class.java).close()
        assertEquals("my-MM", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun logsOutFromTheTablesTheDrawerAndOnAnEndedSession() {
        compose.signIn("Win Waiter", "4444")
        compose.waitForText("Table 1")
        compose.onNodeWithContentDescription("Logout").performClick()
        compose.onNodeWithText("Yes").performClick()
        compose.waitForText("Choose your account")
        // Logging out also deletes the stored session for the cloud server.
        assertNull(androidSessionStore(compose.activity).restore(sessionServerIdentity(null)))
        // The shop field keeps the last shop, so signing in again starts from Change shop.
        signInAgain("Aye Admin", "1111")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Service").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Open management modules").performClick()
        compose.onNodeWithText("LOGOUT").performClick()
        compose.waitForText("Choose your account")
        signInAgain("Win Waiter", "4444")
        compose.waitForText("Table 1")
        // The server no longer knows the token.
        compose.runOnUiThread { vm.api.setAccessToken("ended"); vm.refresh() }
        compose.waitForText("Your session has ended. Please sign in again.")
        compose.onNodeWithText("Choose your account").assertExists()
    }

    @Test
    fun backClosesTheTableLeavesManagementAndAsksBeforeExit() {
        // A cashier starts on management; back leaves it for the tables, back on an open table
        // closes it, and back on the tables asks before exiting.
        compose.signIn("Cho Cashier", "3333")
        compose.waitForText("Service")
        back()
        compose.waitForText("Takeaway (Back office only)")
        compose.onNodeWithText("Table 1").performClick()
        compose.waitForText("Bar")
        back()
        compose.waitForText("Takeaway (Back office only)")
        back()
        compose.onNodeWithText("Do you want to exit the app?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Do you want to exit the app?").assertDoesNotExist()
        // Cancelling the dialog keeps the activity running; only Exit finishes it.
        assertFalse(compose.activity.isFinishing)
        back()
        compose.onNode(hasText("Exit") and hasClickAction()).performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun showsTheLoadingBarAndTheErrorDialog() {
        compose.signIn("Win Waiter", "4444")
        compose.waitForText("Table 1")
        val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        compose.waitUntil(10_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isEmpty() }
        // A request whose body has not come yet holds the stand-in server's one thread, so the
        // app's requests made in block wait for it.
        fun stalled(block: () -> Unit) = Socket("127.0.0.1", URI(System.getProperty("waiter.cloudUrl")).port).use { stall ->
            stall.getOutputStream().apply { write("POST /api HTTP/1.1\r\nHost: stall\r\nContent-Length: 1\r\n\r\n".toByteArray()); flush() }
            // The pause gives the server time to take the stalled request before block runs.
            Thread.sleep(300)
            block()
            stall.getOutputStream().apply { write('x'.code); flush() }
            // Sending the last body byte frees the server, and reading its reply waits until that
            // request is answered.
            stall.getInputStream().read()
        }
        stalled {
            // An order that is no longer on the server.
            compose.runOnUiThread { vm.requestCheckout(0) }
            compose.waitUntil(10_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForText("Order not found.")
        // Once the error is shown, no loading bar may remain.
        compose.onAllNodes(loading).assertCountEquals(0)
        // A quiet refresh keeps the shown error, and one still running when it is dismissed
        // doesn't bring it back.
        val floor = JsonParser.parseString(admin("api/floors", "POST", mapOf("name" to "Roof"))).asJsonObject.text("id")
        stalled {
            compose.runOnUiThread { vm.autoRefresh() }
            compose.onNodeWithText("Order not found.").assertExists()
            compose.onNodeWithText("OK").performClick()
        }
        // Waiting for Roof proves the refresh finished after OK was pressed, and the dismissed
        // error must not reappear.
        compose.waitUntil(10_000) { vm.ui.value.floors.any { it.name == "Roof" } }
        compose.onNodeWithText("Order not found.").assertDoesNotExist()
        admin("api/floors/$floor", "DELETE", null)
    }

    private fun connect(shop: String) {
        compose.onNodeWithText("Shop code").performTextClearance()
        compose.onNodeWithText("Shop code").performTextInput(shop)
        compose.onNodeWithText("Continue").performClick()
    }

    /** After a logout: Change shop, then the whole sign-in again (the shop field keeps the last shop). */
    private fun signInAgain(name: String, pin: String) {
        compose.onNodeWithText("Change shop").performClick()
        compose.onNodeWithText("Shop code").performTextClearance()
        compose.signIn(name, pin)
    }

    /**
     * Back is dispatched on the UI thread, where the activity's back callbacks run.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Changes the shop's records from another device, signed in as Aye Admin. */
    private fun admin(path: String, method: String, body: Any?): String = runBlocking {
        Api(System.getProperty("waiter.cloudUrl")).run {
            // A fresh Api signs in as staff 1 for each call, independently of the app's own
            // session.
            login("demo_shop", 1, "1111")
            call(path, "demo_shop", method, body)
        }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun server() = Start.startServer()
    }
}
