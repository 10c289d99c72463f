/*
 * Exercises the notification bell sheet as the cashier, while orders are created and changed over
 * OkHttp as staff 4, with both the sheet and the server checked. Auto-approve is switched off
 * through the API before and after each test, so every test starts with new orders waiting for
 * approval and leaves them that way. The card helpers build on each other: button matches a
 * labelled button whose parent also holds an order line and an optional title, listed scrolls the
 * sheet's list until a line is present, and click chains both with a wait for the button to be
 * enabled. The token api sends is set once in the class setup.
 */
package com.eltator.waiter

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class NotificationBellTest {
    /**
     * Passed to appRules below rather than annotated as a rule itself.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    @Before @After
    fun autoApproveOff() {
        // Runs as both @Before and @After, so a test that turns auto-approve on cannot carry it
        // into the next one.
        api("settings/auto-approve", "PUT", """{"enabled":false}""")
    }

    @Test
    fun bellShowsThePendingCountAndRefreshReloadsTheSheet() {
        // The count is read from the server after this order exists, so the badge is compared with
        // the server's own pending list.
        order(11)
        val count = api("notifications").asJsonArray.size()
        compose.signIn("Cho Cashier", "3333")
        // The poll fills the badge before the bell is opened.
        val badge = hasContentDescription("Notifications, $count pending requests") and hasText("$count") and isEnabled()
        // The badge must show the count in both its description and its visible text, and the bell
        // must be enabled.
        compose.waitUntil(10_000) { compose.onAllNodes(badge).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(badge).performClick()
        waitFor("$count awaiting approval")
        listed("11× Mohinga")
        // After a second order, Refresh must raise the shown count by one.
        order(21)
        // onLast takes the final Refresh in tree order, since more than one node may carry that
        // description.
        compose.onAllNodesWithContentDescription("Refresh").onLast().performClick()
        waitFor("${count + 1} awaiting approval")
    }

    @Test
    fun approveAndApproveAndPrintSendTheOrderToTheKitchen() {
        val approved = order(12)
        val printed = order(22)
        openBell()
        click("Approve", "12× Mohinga")
        // Polls the server until Approve has moved the order to InProgress.
        compose.waitUntil(10_000) { api("orders/$approved").asJsonObject.str("status") == "InProgress" }
        click("Approve & print", "22× Mohinga")
        waitFor("Print kitchen order")
        // Approve & print also moves the order to InProgress, checked once the print dialog shows.
        assertEquals("InProgress", api("orders/$printed").asJsonObject.str("status"))
        compose.onNodeWithText("Close").performClick()
        // Closing the print dialog leaves a kitchen ticket recovery entry for that order in the
        // sheet.
        listed("Recover kitchen ticket · Order #$printed")
    }

    @Test
    fun checkoutRequestIsReviewedCheckedOutAndPrinted() {
        // table = 5 makes this a table order, which the review title shows.
        val id = checkoutRequest(14, table = 5)
        openBell()
        // The title keeps the match on the checkout request card, even if another card lists the
        // same line.
        click("Approve & print", "14× Mohinga", "☑ Checkout Request")
        waitFor("Checkout · Table 5")
        // 150% is out of range, so the error shows and the approve button stays disabled.
        type("Discount %", "150")
        waitFor("Enter non-negative charges and rates from 0 to 100%.")
        compose.onAllNodesWithText("Approve & print").onLast().assertIsNotEnabled()
        type("Discount %", "10")
        type("Table charge", "2")
        type("Service charge", "3")
        type("Tax rate %", "10")
        // 14 × 4.00 = 56, less 10% = 50.40, + 2 + 3 = 55.40, + 10% tax = 60.94.
        waitFor("Grand total: $ 60.94")
        // onLast takes the final Approve & print in tree order, which the test expects to be the
        // review's.
        compose.onAllNodesWithText("Approve & print").onLast().performClick()
        waitFor("Print invoice")
        val order = api("orders/$id").asJsonObject
        assertEquals("Completed", order.str("status"))
        // The total stored on the completed order matches the figure shown, read as a string.
        assertEquals("60.94", order.str("totalAmount"))
    }

    @Test
    fun staleCheckoutIsRejectedAndTheReviewStaysOpen() {
        val id = checkoutRequest(15)
        openBell()
        click("Approve", "15× Mohinga", "☑ Checkout Request")
        // No table was given, so the review is titled as a takeaway.
        waitFor("Takeaway checkout")
        // Adding an expense after the review loaded changes the order on the server, so the
        // approval below is refused.
        api("orders/$id/expenses", "POST", """{"description":"Ice","amount":1}""")
        compose.onNodeWithText("Approve checkout").performClick()
        waitFor("This order was changed on another device. Reload it and try again.")
        compose.onNodeWithText("Takeaway checkout").assertExists()
        // The refused checkout leaves the order's status unchanged.
        assertEquals("CheckoutRequested", api("orders/$id").asJsonObject.str("status"))
    }

    @Test
    fun cancellationIsAcknowledged() {
        val id = order(16)
        // The waiter's DELETE cancels the order, which yields the cancellation card checked below.
        api("orders/$id", "DELETE")
        openBell()
        val cancelled = "🟠 Order Cancelled"
        listed("16× Mohinga")
        // The cancellation card offers only Acknowledge; the order's earlier new-order card still offers approval.
        assertTrue(compose.onAllNodes(button("Approve", "16× Mohinga", cancelled)).fetchSemanticsNodes().isEmpty())
        compose.onNode(button("Approve", "16× Mohinga", "🔔 New Order")).assertExists()
        click("Acknowledge", "16× Mohinga", cancelled)
        // Acknowledging removes the Cancelled notification from the server's list for this order.
        compose.waitUntil(10_000) { notifications(id).none { it.str("type") == "Cancelled" } }
    }

    @Test
    fun cancelledOrderIsNotPrintedForTheKitchen() {
        val id = order(17)
        api("orders/$id", "DELETE")
        openBell()
        click("Approve & print", "17× Mohinga", "🔔 New Order")
        // Approving the earlier new-order card of a cancelled order warns instead of opening the
        // print dialog.
        waitFor("This order was cancelled. Review its saved kitchen ticket before printing.")
        assertTrue(compose.onAllNodesWithText("Print kitchen order").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Recover kitchen ticket · Order #$id").fetchSemanticsNodes().isEmpty())
        // The order's NewOrder notification stays on the server.
        assertTrue(notifications(id).any { it.str("type") == "NewOrder" })
    }

    @Test
    fun autoApproveIsSwitchedOnAndOff() {
        openBell()
        // The switch is the toggleable node whose parent also holds the Auto-approve label.
        val switch = isToggleable() and hasParent(hasAnyChild(hasText("Auto-approve new orders")))
        // The switch is waited on until enabled before each click.
        compose.waitUntil(10_000) { compose.onAllNodes(switch and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(switch).performClick()
        // str returns the boolean as text, so the setting is compared with "true".
        compose.waitUntil(10_000) { api("settings").asJsonObject.str("autoApproveRequests") == "true" }
        compose.waitUntil(10_000) { compose.onAllNodes(switch and isOn()).fetchSemanticsNodes().isNotEmpty() }
        val id = order(18)
        // With auto-approve on, a new order goes straight to InProgress and raises no
        // notification.
        assertEquals("InProgress", api("orders/$id").asJsonObject.str("status"))
        assertTrue(notifications(id).isEmpty())
        compose.waitUntil(10_000) { compose.onAllNodes(switch and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(switch).performClick()
        compose.waitUntil(10_000) { api("settings").asJsonObject.str("autoApproveRequests") == "false" }
    }

    @Test
    fun savedKitchenTicketIsReprintedAndDeleted() {
        val id = order(19)
        openBell()
        click("Approve & print", "19× Mohinga")
        waitFor("Print kitchen order")
        compose.onNodeWithText("Close").performClick()
        listed("Recover kitchen ticket · Order #$id")
        compose.onNodeWithText("Reprint").performClick()
        waitFor("Print kitchen order")
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Delete local recovery data").performClick()
        // Returns the list to its first item before checking that the recovery entry is gone.
        sheetList().performScrollToIndex(0)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Recover kitchen ticket · Order #$id").fetchSemanticsNodes().isEmpty() }
        // The Reprint button goes along with the entry.
        compose.onNodeWithText("Reprint").assertDoesNotExist()
    }

    /** Signs in as the cashier (who lands on management, the bell in its top bar) and opens the bell's sheet. */
    private fun openBell() {
        compose.signIn("Cho Cashier", "3333")
        // The bell is disabled while management loads; it is tapped again until the sheet shows.
        val bell = hasContentDescription("Notifications, ", substring = true) and isEnabled()
        // True once the sheet's toggle label shows; otherwise it tries a click, swallows any
        // failure and returns false so the wait polls again, for up to 20 seconds.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Auto-approve new orders").fetchSemanticsNodes().isNotEmpty() ||
                runCatching { compose.onNode(bell).performClick() }.let { false }
        }
    }

    /**
     * Substring match, so any line containing the text counts.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the sheet's list holds [text], scrolled into view. */
    private fun listed(text: String) = compose.waitUntil(10_000) { runCatching { sheetList().performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * The sheet's list is the scroll container under a node that also holds the Auto-approve
     * label.
     */
    private fun sheetList() = compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasAnyChild(hasText("Auto-approve new orders"))))

    /** The [label] button of the card that lists [line] (and has [title]). */
    private fun button(label: String, line: String, title: String? = null): SemanticsMatcher =
        hasText(label) and hasParent(hasAnyChild(hasText(line)).let { card -> title?.let { card and hasAnyChild(hasText(it)) } ?: card })

    /**
     * The card is made present first, then the button is scrolled into view, since a lazily
     * composed list may not hold it yet.
     */
    private fun click(label: String, line: String, title: String? = null) {
        listed(line)
        sheetList().performScrollToNode(button(label, line, title))
        // The button is matched anew at each step, and the click waits until it is enabled.
        compose.waitUntil(10_000) { compose.onAllNodes(button(label, line, title) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button(label, line, title)).performClick()
    }

    private fun type(field: String, value: String) {
        // Clears, then types, finding the field anew by its label text each time.
        compose.onNodeWithText(field).performTextClearance()
        compose.onNodeWithText(field).performTextInput(value)
    }

    /**
     * orderId is compared as text, since str turns any primitive into a string.
     */
    private fun notifications(order: Int) = api("notifications").asJsonArray.map { it.asJsonObject }.filter { it.str("orderId") == "$order" }

    companion object {
        /**
         * One client shared by every api call in the class.
         */
        private val http = OkHttpClient()
        /**
         * Set once in server(); until then api sends an empty bearer token, which covers the login
         * call itself.
         */
        private lateinit var token: String

        @BeforeClass @JvmStatic
        fun server() {
            Start.startServer()
            // Logs in as staff 4, whose token then authorises every later api call.
            token = api("auth/login", "POST", """{"staffId":4,"pinCode":"4444"}""").asJsonObject.str("accessToken")
        }

        /** Calls the stand-in server as Win Waiter. */
        fun api(path: String, method: String = "GET", body: String? = null): JsonElement {
            // Every request names the demo_shop shop in a header.
            val request = Request.Builder().url("${System.getProperty("waiter.cloudUrl")}/api/$path")
                .header("X-Shop-Id", "demo_shop").header("Authorization", "Bearer ${if (::token.isInitialized) token else ""}")
                .method(method, body?.toRequestBody("application/json".toMediaType()))
            // The body is parsed as JSON, and use closes the response afterwards.
            return http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()) }
        }

        /** Sends an order of [quantity] × Mohinga (takeaway unless a table is given) as the waiter; its id. */
        fun order(quantity: Int, table: Int? = null): Int = api(
            "orders", "POST",
            """{"requestId":"${UUID.randomUUID()}","isTakeaway":${table == null},"tableId":$table,"waiterId":4,"orderItems":[{"menuItemId":3,"quantity":$quantity}]}""",
        ).asJsonObject["id"].asInt

        /** An order the kitchen approved, served and whose bill the waiter requested. */
        fun checkoutRequest(quantity: Int, table: Int? = null): Int = order(quantity, table).also { id ->
            api("notifications").asJsonArray.map { it.asJsonObject }.filter { it.str("orderId") == "$id" }
                .forEach { api("notifications/${it.str("id")}/approve", "POST", "{}") }
            // Sets the status to Served and then to CheckoutRequested, in that order, after every
            // notification for the order has been approved.
            api("orders/$id/status", "PUT", """{"status":"Served"}""")
            api("orders/$id/status", "PUT", """{"status":"CheckoutRequested"}""")
        }

        /**
         * Missing, null and non-primitive values all become an empty string, so the comparisons
         * never throw.
         */
        private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    }
}
